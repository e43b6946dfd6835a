// Stand-in for the DCloud H5+ host's callback helper: hands a plug-in's answer to the page.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

public class JSUtil {

    public static final int OK = 1;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.callback(callbackId, message, status, keepCallback);
    }
}
