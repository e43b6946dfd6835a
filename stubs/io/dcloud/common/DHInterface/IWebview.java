// Stand-in for the DCloud H5+ host's webview: the page that receives a plug-in's callbacks.
package io.dcloud.common.DHInterface;

public interface IWebview {

    void callback(String callbackId, String message, int status, boolean keepCallback);
}
