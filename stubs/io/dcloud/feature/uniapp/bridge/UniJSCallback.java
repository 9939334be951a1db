// Stand-in for the uni-app runtime's JS callback: the host hands the value on to the JS caller.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
