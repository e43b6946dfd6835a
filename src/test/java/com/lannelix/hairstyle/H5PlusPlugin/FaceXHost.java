package com.lannelix.hairstyle.H5PlusPlugin;

import android.content.Context;
import android.os.Bundle;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does the H5+ host's part for the FaceX plug-in: finds it in the app's registration, starts it,
 * and calls an action as a page would, printing each callback the page gets:
 * mvn -q test -Dtest=FaceXHost -Daction=FaceDetect -Dimage=/path/photo.jpg[,/path/other.jpg...]
 */
@RunWith(RobolectricTestRunner.class)
public class FaceXHost {

    /** Creates the plug-in registered as feature FaceX in assets/data/dcloud_properties.xml and starts it. */
    public static StandardFeature start(Context context) throws Exception {
        try (InputStream in = context.getAssets().open("data/dcloud_properties.xml")) {
            NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("feature");
            for (int i = 0; i < features.getLength(); i++) {
                Element feature = (Element) features.item(i);
                if (feature.getAttribute("name").equals("FaceX")) {
                    StandardFeature plugin = (StandardFeature) Class.forName(feature.getAttribute("value")).getDeclaredConstructor().newInstance();
                    plugin.onStart(context.getApplicationContext(), new Bundle(), new String[0]);
                    return plugin;
                }
            }
        }
        throw new IllegalStateException("FaceX is not registered");
    }

    /** Calls the action with the page's JSON arguments. */
    public static void call(StandardFeature plugin, String action, IWebview webview, JSONArray args) throws Exception {
        plugin.getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(plugin, webview, args);
    }

    @Test
    public void run() throws Exception {
        StandardFeature plugin = start(RuntimeEnvironment.getApplication());
        IWebview webview = (callbackId, message, status, keep) ->
                System.out.println("callback " + callbackId + " status " + status + " keep " + keep + ": " + message);
        String[] images = System.getProperty("image", "").split(",", -1);
        for (int i = 0; i < images.length; i++)
            call(plugin, System.getProperty("action", "FaceDetect"), webview, new JSONArray().put("cb" + i).put(images[i]));
    }
}
