// Stand-in for the Facebook SDK's Graph API requests. No network: the stand-in server is the map of
// the signed-in users below, and a request is answered on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {
    /** The server's side: the profile of the user that each token was handed out to. */
    public static final Map<String, JSONObject> users = new HashMap<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
            response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Only posts the answer to the main looper, so it arrives when the looper idles; the Facebook
     * SDK sends the request over the network on a background task and returns that task.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer()));
    }

    private GraphResponse answer() {
        JSONObject user = accessToken == null || accessToken.isExpired() ? null : users.get(accessToken.getToken());
        if (user == null) {
            return new GraphResponse(null, "Invalid OAuth access token");
        }
        String path = graphPath.replaceAll("^/+|/+$", "");
        try {
            if (httpMethod == HttpMethod.DELETE && path.equals("me/permissions")) {
                users.remove(accessToken.getToken());
                return new GraphResponse(new JSONObject(), null);
            }
            if (httpMethod == HttpMethod.GET && path.equals("me")) {
                JSONObject me = new JSONObject().put("id", user.get("id"));
                String fields = parameters == null ? null : parameters.getString("fields");
                for (String field : fields == null ? new String[0] : fields.split(",")) {
                    me.putOpt(field.trim(), user.opt(field.trim()));
                }
                return new GraphResponse(me, null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(null, "Unsupported request " + httpMethod + " " + graphPath);
    }
}
