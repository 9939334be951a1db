/*
 * Checks the share method for links (type 0), local images (type 1) and local videos (type 2).
 * Each test runs share lines through the host and compares the screen opened and its extras, or
 * the error text of the share callback.
 */
package com.jallavel.snplugin.facebook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ShareTest extends StartedPlugin {
    /**
     * Runs one share and returns its errMsg, for inputs refused before any screen opens.
     */
    private String shareError(String data) throws Exception {
        exec("share " + data);
        return answer("share").getString("errMsg");
    }

    @Test
    public void linkShareAnswersEachOutcome() throws Exception {
        exec("share {\"type\":0,\"url\":\"https://a.b\",\"quote\":\"Hi\"}", "result -1");
        // 64257 is 0xFB00 plus the Share offset 1; the extras are printed sorted by key.
        assertEquals(1, printed("opened com.facebook.SHARE for 64257 {\"quote\":\"Hi\",\"url\":\"https://a.b\"}"));
        assertEquals(JSON.parseObject("{\"result\":true}"), answer("share"));
        exec("share {\"type\":0,\"url\":\"https://a.b\"}", "result 0");
        // Result code 0 gives a cancel with "user cancel".
        assertEquals("user cancel", answer("share").getString("errMsg"));
        exec("share {\"type\":0,\"url\":\"https://a.b\"}", "result -1 {\"error\":\"offline\"}");
        // An error extra's text is passed on as errMsg.
        assertEquals("offline", answer("share").getString("errMsg"));
        assertEquals("缺少url", shareError("{\"type\":0}"));
        assertEquals("不支持type=3", shareError("{\"type\":3}"));
    }

    @Test
    public void imageShareTakesOnlyAnExistingLocalFile() throws Exception {
        // The image is copied into the Activity's files directory, where the relative path
        // photo.png is looked for.
        Files.copy(Paths.get("example/photo.png"), new File(host.activity.getFilesDir(), "photo.png").toPath());
        exec("share {\"type\":1,\"image\":\"photo.png\"}");
        assertEquals(1, printed("opened com.facebook.SHARE for 64257 {\"photos\":\"1\"}"));
        assertEquals("仅支持本地图片", shareError("{\"type\":1,\"image\":\"https://a.b/c.png\"}"));
        assertEquals("图片路径不存在", shareError("{\"type\":1,\"image\":\"/no/such.png\"}"));
        assertEquals("缺少image", shareError("{\"type\":1}"));
    }

    @Test
    public void videoShareTakesOnlyALocalUri() throws Exception {
        exec("share {\"type\":2,\"video\":\"/videos/a.mp4\"}");
        assertEquals(1, printed("opened com.facebook.SHARE for 64257 {\"video\":\"file:///videos/a.mp4\"}"));
        assertEquals("仅支持本地视频", shareError("{\"type\":2,\"video\":\"https://a.b/a.mp4\"}"));
        assertEquals("缺少video", shareError("{\"type\":2}"));
    }

    @Test
    public void onePendingShareTakesOneResultOfAnotherRequestCode() throws Exception {
        exec("share {\"type\":0,\"url\":\"https://a.b\"}");
        // Request code 7 is not one of Facebook's. The first result still answers the pending
        // share, and the second finds none left, so only one answer is printed.
        module.onActivityResult(7, Activity.RESULT_OK, new Intent());
        module.onActivityResult(7, Activity.RESULT_CANCELED, new Intent());
        assertEquals(1, printed("share -> "));
        assertEquals(JSON.parseObject("{\"result\":true}"), answer("share"));
    }
}
