/*
 * Drives the FaceX plug-in through FaceXHost as the H5+ host would. Before each test the
 * FaceEngine singleton is disposed and a fresh plug-in is started; after each test the engine is
 * disposed again, so no test inherits another's engine. Each action answers through the page
 * lambda, which records its callbacks in order. The tests check what start sets up, that stop
 * exits, the fields FaceDetect answers against the engine's own detection on the same photo, the
 * error codes for no face and a bad path, and CallBack's empty answer.
 */
package com.lannelix.hairstyle.H5PlusPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalralio.sdk.JalralioImageData;
import com.jalralio.sdk.JalralioPointF;
import com.jalralio.sdk.JalralioRect;
import com.lannelix.faceengine.Photos;
import com.lannelix.faceengine.bean.FaceDetail;
import com.lannelix.faceengine.core.FaceEngine;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The FaceX plug-in as the H5+ host runs it: found by its registration, started, then called by a page. */
@RunWith(RobolectricTestRunner.class)
public class PGPluginFaceXTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is {callbackId, message, status, keepCallback} as the page received it.
     */
    private final List<Object[]> callbacks = new ArrayList<>();
    private final IWebview page = (id, message, status, keep) -> callbacks.add(new Object[]{id, message, status, keep});
    private StandardFeature plugin;

    @Before
    public void start() throws Exception {
        FaceEngine.getInstance().Dispose();
        plugin = FaceXHost.start(context);
    }

    @After
    public void stop() {
        FaceEngine.getInstance().Dispose();
    }

    /** Calls FaceDetect as a page does and returns the one FaceResult it answers. */
    private JSONObject faceDetect(String path) throws Exception {
        // Cleared so the size check below counts only this call's answers.
        callbacks.clear();
        FaceXHost.call(plugin, "FaceDetect", page, new JSONArray().put("cb7").put(path));
        assertEquals(1, callbacks.size());
        // The message slot is copied from the actual callback, so only the id, the OK status and
        // keepCallback false are compared here.
        assertArrayEquals(new Object[]{"cb7", callbacks.get(0)[1], JSUtil.OK, false}, callbacks.get(0));
        return new JSONObject((String) callbacks.get(0)[1]);
    }

    private String blankPhoto(int size) throws Exception {
        Bitmap blank = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // An even opaque grey with no edges, so there is nothing for the detector to find.
        blank.eraseColor(0xff808080);
        File file = new File(context.getCacheDir(), "blank.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void startRunsThe68PointEngineOnModelsCopiedFromTheAssets() {
        for (String model : new String[]{"face_detector.csta", "face_landmarker_pts68.csta", "gender_predictor.csta"})
            assertTrue(model, new File(context.getCacheDir(), model).exists());
        // Start sets up the 68-point landmarker and leaves the other one null, with a min face
        // size of 80.
        assertNotNull(FaceEngine.faceLandmarker68);
        assertNull(FaceEngine.faceLandmarker);
        assertEquals(80, FaceEngine.getInstance().GetMinFaceSize(), 0);
    }

    @Test
    public void stopDisposesTheEngineAndExits() {
        // The host's security manager is saved so the finally block restores it whatever happens.
        SecurityManager host = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception that carries its status, so the test sees
                // onStop exit with 0 instead of the test JVM ending.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            plugin.onStop();
            fail("onStop returned");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(host);
        }
        // The engine's landmarker must already be cleared by the time onStop exits.
        assertNull(FaceEngine.faceLandmarker68);
    }

    @Test
    public void faceDetectAnswersTheFirstFaceOfAPhoto() throws Exception {
        JSONObject result = faceDetect(Photos.path("group.jpg"));
        assertEquals(0, result.getInt("Code"));

        // Runs the detection again with the engine the plug-in left running, on the same photo, so
        // each answered field can be checked against its source.
        FaceEngine engine = FaceEngine.getInstance();
        JalralioImageData image = new JalralioImageData(Photos.load("group.jpg"));
        JalralioRect face = engine.Detect(image)[0];
        FaceDetail detail = engine.GetFaceDetail(image, face);
        JalralioPointF[] points = detail.points;
        // Engine gender 0 is answered as 1 and any other value as 2.
        assertEquals(detail.gender == 0 ? 1 : 2, result.getInt("Gender"));
        assertEquals(face.x, result.getInt("FaceX"));
        // the width is narrowed by the roll
        assertEquals((int) (face.width * Math.cos(Math.toRadians(detail.facePose.roll))), result.getInt("FaceWidth"));
        assertEquals(detail.facePose.roll, result.getDouble("Roll"), 0);
        assertEquals(detail.facePose.yaw, result.getDouble("Yaw"), 0);
        // Pitch is answered as 0, whatever the pose.
        assertEquals(0, result.getDouble("Pitch"), 0);
        // Points 19 and 24 of the 68-point set are the brows, answered truncated to int.
        assertEquals((int) points[19].x, result.getInt("LeftEyeBrowX"));
        assertEquals((int) points[19].y, result.getInt("LeftEyeBrowY"));
        assertEquals((int) points[24].x, result.getInt("RightEyeBrowX"));
        assertEquals((int) points[24].y, result.getInt("RightEyeBrowY"));
        // brows closer to the box's top than a third of their height over the chin: the box grows upwards to there
        double browY = (points[19].y + points[24].y) / 2, third = (points[8].y - browY) / 3;
        assertTrue(browY - face.y < third);
        // FaceY is the brows' midpoint minus a third of the brow-to-chin distance: brows at 60 and
        // chin (point 8) at 150 give a third of 30, so FaceY is 30, and FaceHeight below is 150 -
        // 30 = 120.
        assertEquals((int) (browY - third), result.getInt("FaceY"));
        assertEquals((int) (points[8].y - result.getInt("FaceY")), result.getInt("FaceHeight"));
        int type = result.getInt("FaceType");
        // Only the range of FaceType is checked.
        assertTrue(type >= 1 && type <= 7);
        // the top-left face of the photo, brows inside it
        assertTrue(face.x < 50 && face.y < 50 && face.width > 40);
        assertTrue(points[19].x > face.x && points[24].x < face.x + face.width && points[19].x < points[24].x);
    }

    @Test
    public void faceDetectAnswersCode1WhenThePhotoHasNoFace() throws Exception {
        // A 1500-pixel grey square has no face, which FaceDetect answers with Code 1.
        JSONObject result = faceDetect(blankPhoto(1500));
        assertEquals(1, result.getInt("Code"));
        // the min face size follows the photo's smaller side
        assertEquals(100, FaceEngine.getInstance().GetMinFaceSize(), 0);
    }

    @Test
    public void faceDetectAnswersCodeMinus1ForABadPathThenWorksOnARestartedEngine() throws Exception {
        FaceEngine before = FaceEngine.getInstance();
        // An empty path answers Code -1 and leaves a new engine instance in place of the old one,
        // with its 68-point landmarker set again, so the next FaceDetect on a real photo succeeds.
        assertEquals(-1, faceDetect("").getInt("Code"));
        assertNotEquals(before, FaceEngine.getInstance());
        assertNotNull(FaceEngine.faceLandmarker68);
        assertEquals(0, faceDetect(Photos.path("face.jpg")).getInt("Code"));
    }

    @Test
    public void callBackAnswersAnEmptyOk() throws Exception {
        FaceXHost.call(plugin, "CallBack", page, new JSONArray().put("cb8").put("anything"));
        assertEquals(1, callbacks.size());
        // CallBack ignores its argument and answers an empty message with OK, keepCallback false.
        assertArrayEquals(new Object[]{"cb8", "", JSUtil.OK, false}, callbacks.get(0));
    }
}
