/*
 * Robolectric tests of FaceEngine's public jobs against real photos and synthetic features. Each
 * test initialises the singleton, empties the shared feature store, and takes the single face of
 * face.jpg. After each test, first-result-only is reset and the engine is disposed. Features from
 * unit(angle) make similarities exactly predictable, since two of them score the cosine of their
 * angle difference, so the database and Identify tests can name every expected match and score.
 */
package com.lannelix.faceengine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;

import com.jalralio.sdk.JalralioImageData;
import com.jalralio.sdk.JalralioRect;
import com.lannelix.faceengine.Photos;
import com.lannelix.faceengine.bean.DetectMode;
import com.lannelix.faceengine.bean.FaceDetail;
import com.lannelix.faceengine.bean.FaceFeatureQuality;
import com.lannelix.faceengine.bean.FacePose;
import com.lannelix.faceengine.bean.FeatureSize;
import com.lannelix.faceengine.bean.MatchObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The face engine's jobs as the app's code calls them, on the 5-point engine unless said otherwise. */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private FaceEngine engine;
    private Bitmap photo;
    private JalralioImageData image;
    private JalralioRect face;

    @Before
    public void start() {
        // Any engine left over from an earlier test is disposed before this one is taken and
        // initialised.
        FaceEngine.getInstance().Dispose();
        engine = FaceEngine.getInstance();
        engine.Init(context);
        // The enrolled features are shared by all engines of the process; Clear empties them when it deletes a row.
        engine.Enroll("earlier", unit(0));
        engine.Clear();
        photo = Photos.load("face.jpg");
        image = new JalralioImageData(photo);
        // The first rectangle is the one face in face.jpg, which detectFindsTheFace checks; most
        // tests reuse it.
        face = engine.Detect(image)[0];
    }

    @After
    public void stop() {
        // Switched off here so that a test which sets it cannot leave it on.
        engine.SetMatchingFirstResultOnly(false);
        engine.Dispose();
    }

    /** A unit feature at the given angle in a plane of features: its similarity to unit(a) is cos(b - a). */
    private static float[] unit(double degrees) {
        // 512 values, the same length as the light recognizer's features, so these can be stored
        // and compared beside real ones.
        float[] feature = new float[512];
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        // Element i is (±cos ± sin)/√512: the cos sign flips on every element and the sin sign
        // every two. The two sign patterns are orthogonal and each has squared length 512/512 = 1,
        // so unit(a)·unit(b) = cos a cos b + sin a sin b = cos(b - a). For example, unit(0) and
        // unit(60) give 0.5.
        for (int i = 0; i < feature.length; i++)
            feature[i] = (float) ((cos * (i % 2 == 0 ? 1 : -1) + sin * (i / 2 % 2 == 0 ? 1 : -1)) / Math.sqrt(512));
        return feature;
    }

    private List<String> identify(float[] feature) {
        List<String> ids = new ArrayList<>();
        for (MatchObject match : engine.Identify(feature))
            ids.add(match.Id);
        return ids;
    }

    /**
     * Width of the widest rectangle, or 0 for none; used to check which face OneFace keeps.
     */
    private static int widest(JalralioRect[] faces) {
        int widest = 0;
        for (JalralioRect rect : faces)
            widest = Math.max(widest, rect.width);
        return widest;
    }

    @Test
    public void initCopiesModelsOpensTheDatabaseAndLoadsSavedFeaturesSplitAtCommas() {
        // Each model file Init is expected to place in the app cache.
        for (String model : new String[]{"face_detector.csta", "face_landmarker_pts5.csta", "face_recognizer_light.csta",
                "face_recognizer.csta", "face_recognizer_mask.csta", "pose_estimation.csta"})
            assertTrue(model, new File(context.getCacheDir(), model).exists());
        // The feature database is kept in the app's private files directory.
        File db = new File(context.getFilesDir(), "LanneLix/DB/face_engine.db");
        assertTrue(db.exists());
        // nothing in shared storage, where other apps could read or change the features
        assertFalse(new File(Environment.getExternalStorageDirectory(), "LanneLix").exists());
        // a person saved by an earlier run, with two features joined by ','
        SQLiteDatabase saved = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues row = new ContentValues();
        row.put("id", "saved");
        // The row is written straight into the table in the engine's stored form: a joined feature
        // as little-endian float bytes.
        row.put("feature", FaceEngine.FloatArrayToByteArray(engine.GeneralFeature(Arrays.asList(unit(0), unit(90)))));
        saved.insert(FaceEngine.FEATURE_TABLE, null, row);
        saved.close();

        // A new Init must read the row back. At 99%, unit(0) and unit(90) each match one half of
        // the joined feature, while unit(45) scores cos 45° ≈ 70.7% against both and matches
        // nothing.
        engine.Dispose();
        engine = FaceEngine.getInstance();
        engine.Init(context);
        engine.SetMatchThreshold(99);
        assertEquals(Collections.singletonList("saved"), engine.GetAllPerson());
        assertEquals(Collections.singletonList("saved"), identify(unit(0)));
        assertEquals(Collections.singletonList("saved"), identify(unit(90)));
        assertEquals(Collections.emptyList(), identify(unit(45)));
    }

    @Test
    public void detectFindsTheFaceInThePhotoAndInItsCameraFrame() {
        assertEquals(1, engine.Detect(image).length);
        assertEquals(96, face.x + face.width / 2, 10);
        assertEquals(85, face.y + face.height / 2, 10);
        // The NV21 frame of the same photo must give the same box within 3 pixels, so frame and
        // bitmap coordinates agree.
        JalralioRect[] inFrame = engine.Detect(Photos.nv21(photo), photo.getWidth(), photo.getHeight());
        assertEquals(1, inFrame.length);
        assertEquals(face.x, inFrame[0].x, 3);
        assertEquals(face.y, inFrame[0].y, 3);
        assertEquals(face.width, inFrame[0].width, 3);
    }

    @Test
    public void oneFaceModeKeepsOnlyTheWidestFace() {
        Bitmap group = Photos.load("group.jpg");
        JalralioImageData groupImage = new JalralioImageData(group);
        JalralioRect[] all = engine.Detect(groupImage);
        assertEquals(4, all.length);
        engine.SetDetectModel(DetectMode.OneFace);
        JalralioRect[] one = engine.Detect(groupImage);
        assertEquals(1, one.length);
        // The single face kept has the width of the widest of all four, and the frame path keeps
        // the same face within 3 pixels.
        assertEquals(widest(all), one[0].width);
        JalralioRect[] oneInFrame = engine.Detect(Photos.nv21(group), group.getWidth(), group.getHeight());
        assertEquals(1, oneInFrame.length);
        assertEquals(widest(all), oneInFrame[0].width, 3);
    }

    @Test
    public void minFaceSizeAndThresholdTakeEffectOnTheNextDetect() {
        // Both defaults are checked first. A minimum of 100 then leaves this face out, a threshold
        // of 50 rejects it and a threshold of 1 finds it again, each on the very next Detect with
        // no new Init.
        assertEquals(40, engine.GetMinFaceSize(), 0);
        engine.SetMinFaceSize(100);
        assertEquals(100, engine.GetMinFaceSize(), 0);
        assertEquals(0, engine.Detect(image).length);
        engine.SetMinFaceSize(40);
        engine.SetDetectThreshold(50);
        assertEquals(50, engine.GetDetectThreshold(), 0);
        assertEquals(0, engine.Detect(image).length);
        engine.SetDetectThreshold(1);
        assertEquals(1, engine.Detect(image).length);
    }

    @Test
    public void extractGivesAUnitFeatureOfTheFaceOrOfTheWidestFace() {
        float[] feature = engine.Extract(image, face);
        assertEquals(512, feature.length);
        double length = 0;
        for (float value : feature)
            length += value * value;
        // The feature has unit length, like the unit() features, so Verify of two features reads
        // as 100 times their dot product.
        assertEquals(1, length, 1e-3);
        Bitmap group = Photos.load("group.jpg");
        engine.SetDetectModel(DetectMode.OneFace);
        JalralioImageData groupImage = new JalralioImageData(group);
        // In OneFace mode, Extract(bitmap) picks the same face as Detect followed by
        // Extract(image, rect), giving 100%. The face.jpg feature scores under 90% against it.
        assertEquals(100, engine.Verify(engine.Extract(groupImage, engine.Detect(groupImage)[0]), engine.Extract(group)), 1e-3);
        assertTrue(engine.Verify(feature, engine.Extract(group)) < 90);
        // A blank bitmap has no face, so Extract returns null rather than an empty array.
        assertNull(engine.Extract(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void extractQualityRatesEachAttributeBesideTheFeature() {
        // Same feature as Extract, plus five levels that are each 2 for this face.
        FaceFeatureQuality good = engine.ExtractQuality(image, face);
        assertEquals(100, engine.Verify(engine.Extract(image, face), good.feature), 1e-3);
        int[] levels = {good.face_quality.clearity_level, good.face_quality.integrity_level, good.face_quality.brightness_level,
                good.face_quality.pose_level, good.face_quality.poseex_level};
        assertArrayEquals(new int[]{2, 2, 2, 2, 2}, levels);

        JalralioImageData dark = new JalralioImageData(photo);
        for (int i = 0; i < dark.data.length; i++)
            dark.data[i] = (byte) ((dark.data[i] & 0xff) / 5);
        FaceFeatureQuality darkQuality = engine.ExtractQuality(dark, face);
        assertEquals(0, darkQuality.face_quality.brightness_level);
        assertEquals(2, darkQuality.face_quality.integrity_level);

        JalralioRect halfOut = new JalralioRect();
        // Half of the box lies left of x = 0, which rates integrity 0.
        halfOut.x = -face.width / 2;
        halfOut.y = face.y;
        halfOut.width = face.width;
        halfOut.height = face.height;
        assertEquals(0, engine.ExtractQuality(image, halfOut).face_quality.integrity_level);

        // The bitmap overload finds the face by itself and gives the same feature and brightness;
        // with no face, both feature and face_quality are null.
        FaceFeatureQuality fromBitmap = engine.ExtractQuality(photo);
        assertEquals(100, engine.Verify(good.feature, fromBitmap.feature), 1e-3);
        assertEquals(good.face_quality.brightness_level, fromBitmap.face_quality.brightness_level);
        FaceFeatureQuality noFace = engine.ExtractQuality(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888));
        assertNull(noFace.feature);
        assertNull(noFace.face_quality);
    }

    @Test
    public void featureDatabaseEnrollsUpdatesDeletesAndClears() {
        assertTrue(engine.Enroll("ann", unit(0)));
        assertTrue(engine.Enroll("bob", unit(90)));
        // A second ann is refused, as is an empty id for Enroll, Update and Delete.
        assertFalse(engine.Enroll("ann", unit(90)));
        assertFalse(engine.Enroll("", unit(0)));
        assertFalse(engine.Update("", unit(0)));
        assertFalse(engine.Delete(""));
        assertEquals(2, engine.GetCount());
        assertEquals(Arrays.asList("ann", "bob"), engine.GetAllPerson());

        engine.SetMatchThreshold(99);
        // At 99%, ann now holds unit(90): unit(0) matches no one, and unit(90) matches bob, then
        // ann, both at 100%.
        assertTrue(engine.Update("ann", unit(90)));
        assertEquals(Collections.emptyList(), identify(unit(0)));
        assertEquals(Arrays.asList("bob", "ann"), identify(unit(90)));

        assertTrue(engine.Delete("bob"));
        // Delete succeeds only while the id exists; Clear below likewise fails once the store is
        // empty.
        assertFalse(engine.Delete("bob"));
        assertEquals(1, engine.GetCount());
        assertEquals(Collections.singletonList("ann"), identify(unit(90)));

        assertTrue(engine.Clear());
        assertEquals(0, engine.GetCount());
        assertEquals(Collections.emptyList(), identify(unit(90)));
        assertFalse(engine.Clear());
    }

    @Test
    public void generalFeatureJoinsFeaturesThatEnrollAndUpdateSplitAgain() {
        // Two 512-value features join into 512 + 1 + 512 = 1025 values, with the float ',' (44.0)
        // at index 512 as the separator. A single feature comes back as the same array, and null
        // gives null.
        float[] joined = engine.GeneralFeature(Arrays.asList(unit(0), unit(90)));
        assertEquals(1025, joined.length);
        assertEquals(',', joined[512], 0);
        assertArrayEquals(unit(90), Arrays.copyOfRange(joined, 513, 1025), 0);
        float[] one = unit(0);
        assertSame(one, engine.GeneralFeature(Collections.singletonList(one)));
        assertNull(engine.GeneralFeature(null));

        engine.SetMatchThreshold(99);
        // Enroll and Update split the joined array again, so either part matches at 99%. After the
        // Update to 180° and 270°, unit(0) scores cos 180° = -1 and cos 270° = 0 and matches
        // nothing, while unit(270) matches.
        assertTrue(engine.Enroll("pair", joined));
        assertEquals(Collections.singletonList("pair"), identify(unit(0)));
        assertEquals(Collections.singletonList("pair"), identify(unit(90)));
        assertTrue(engine.Update("pair", engine.GeneralFeature(Arrays.asList(unit(180), unit(270)))));
        assertEquals(Collections.emptyList(), identify(unit(0)));
        assertEquals(Collections.singletonList("pair"), identify(unit(270)));
        assertEquals(Collections.singletonList("pair"), engine.GetAllPerson());
    }

    @Test
    public void identifyKeepsMatchesOverTheThresholdAtMostFiveInPercent() {
        for (int k = 0; k < 7; k++)
            engine.Enroll("p" + k, unit(5 + 5 * k));
        engine.Enroll("twice", engine.GeneralFeature(Arrays.asList(unit(40), unit(2))));
        engine.SetMatchThreshold(80);
        List<MatchObject> matches = engine.Identify(unit(0));
        assertEquals(5, matches.size());
        assertEquals("p0", matches.get(0).Id);
        assertEquals(100 * Math.cos(Math.toRadians(5)), matches.get(0).Similarity, 0.01);

        // At 95% p3 drops out, since cos 20° ≈ 94.0%. twice appears once, scored by its 2° half (≈
        // 99.94%) rather than its 40° half (≈ 76.6%), and is listed after p0 to p2.
        engine.SetMatchThreshold(95);
        assertEquals(Arrays.asList("p0", "p1", "p2", "twice"), identify(unit(0)));
        // one match an id, with its best similarity
        assertEquals(100 * Math.cos(Math.toRadians(2)), engine.Identify(unit(0)).get(3).Similarity, 0.01);
        engine.SetMatchingFirstResultOnly(true);
        // Only p0 is returned with first-result-only on; a null feature gives an empty list, not
        // null.
        assertEquals(Collections.singletonList("p0"), identify(unit(0)));
        assertEquals(Collections.emptyList(), engine.Identify(null));

        engine.SetMatchingFirstResultOnly(false);
        // A real feature enrolled and then identified through image and rectangle matches itself
        // at 100%, the only row that clears 95%.
        engine.Enroll("photo", engine.Extract(image, face));
        List<MatchObject> byImage = engine.Identify(image, face);
        assertEquals(1, byImage.size());
        assertEquals("photo", byImage.get(0).Id);
        assertEquals(100, byImage.get(0).Similarity, 1e-3);

        // 100·cos 60° = 50 for these unit features, and 0 when either feature is null.
        assertEquals(50, engine.Verify(unit(0), unit(60)), 0.01);
        assertEquals(0, engine.Verify(null, unit(0)), 0);
    }

    @Test
    public void setFeatureSizeReloadsTheRecognizerWithThatModel() {
        // Light is the starting size. Normal gives 1024 values and Mask 512 from another model,
        // which scores under 95% against Light. Returning to Light reproduces the first feature
        // exactly.
        float[] light = engine.Extract(photo);
        engine.SetFeatureSize(FeatureSize.Normal);
        assertEquals(1024, engine.Extract(photo).length);
        engine.SetFeatureSize(FeatureSize.Mask);
        float[] mask = engine.Extract(photo);
        assertEquals(512, mask.length);
        assertTrue(engine.Verify(light, mask) < 95);
        engine.SetFeatureSize(FeatureSize.Light);
        assertEquals(100, engine.Verify(light, engine.Extract(photo)), 1e-3);
    }

    @Test
    public void poseAndDetailOfAnUprightFace() {
        FacePose pose = engine.GetFacePose(image, face);
        // The 5-point pose of this upright face is within 5° of zero roll and yaw.
        assertEquals(0, pose.roll, 5);
        assertEquals(0, pose.yaw, 5);

        // The 68-point jobs run after a dispose, with FacePosePnp.Init before Init68.
        engine.Dispose();
        FacePosePnp.Init();
        engine = FaceEngine.getInstance();
        engine.Init68(context);
        FacePose pnp = engine.GetFacePosePnp(image, face);
        assertEquals(0, pnp.roll, 5);
        FacePose head = engine.GetHeadPosePnp(image, face);
        assertEquals(0, head.roll, 5);
        assertEquals(0, head.yaw, 10);
        FaceDetail detail = engine.GetFaceDetail(image, face);
        // The detail keeps the given rectangle object, 68 points, the pose GetHeadPosePnp gives
        // and a gender of 0 or 1.
        assertSame(face, detail.faceRect);
        assertEquals(68, detail.points.length);
        assertEquals(head.roll, detail.facePose.roll, 0);
        assertEquals(head.yaw, detail.facePose.yaw, 0);
        assertTrue(detail.gender == 0 || detail.gender == 1);
        // brow, eye, nose tip, lip and chin, top to bottom
        for (int[] pair : new int[][]{{19, 37}, {37, 30}, {30, 51}, {51, 8}})
            assertTrue(detail.points[pair[0]].y < detail.points[pair[1]].y);
        // The chin point stays inside the photo's height.
        assertTrue(detail.points[8].y < photo.getHeight());

        // the 5-point engine started after the 68-point one: both work
        engine.Init(context);
        assertEquals(512, engine.Extract(photo).length);
        assertEquals(68, engine.GetFaceDetail(image, face).points.length);
    }

    @Test
    public void cropsCutTheFaceFromTheFrameOrBitmapAndTheThumbIsHalfSize() {
        int width = photo.getWidth(), height = photo.getHeight();
        byte[] frame = Photos.nv21(photo);
        // right is x + width and bottom is y + height.
        Rect box = new Rect(face.x, face.y, face.x + face.width, face.y + face.height);
        Bitmap fromFrame = engine.GetCropFace(frame, width, height, box);
        Bitmap fromPhoto = engine.GetCropFace(photo, box);
        Bitmap thumb = engine.GetFaceThumb(frame, width, height, box);
        // Both crops have the box's size and the thumb is half of it within a pixel. Centre pixels
        // agree with the bitmap crop within 16 levels for the frame crop and 24 for the thumb.
        assertEquals(face.width, fromFrame.getWidth());
        assertEquals(face.height, fromFrame.getHeight());
        assertEquals(face.width, fromPhoto.getWidth());
        assertEquals(face.width / 2.0, thumb.getWidth(), 1);
        assertEquals(face.height / 2.0, thumb.getHeight(), 1);
        int[] frameCentre = rgb(fromFrame.getPixel(face.width / 2, face.height / 2));
        int[] thumbCentre = rgb(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
        int[] photoCentre = rgb(fromPhoto.getPixel(face.width / 2, face.height / 2));
        for (int c = 0; c < 3; c++) {
            assertEquals(photoCentre[c], frameCentre[c], 16);
            assertEquals(photoCentre[c], thumbCentre[c], 24);
        }
        // a box past the right and bottom edges is cut there
        Rect past = new Rect(width - 20, height - 10, width + 30, height + 30);
        // The box starts 20 pixels from the right edge and 10 from the bottom, so the cut keeps 20
        // columns and 10 rows.
        assertEquals(20, engine.GetCropFace(frame, width, height, past).getWidth());
        assertEquals(10, engine.GetCropFace(photo, past).getHeight());
    }

    private static int[] rgb(int color) {
        // Splits an ARGB colour into its R, G and B bytes, dropping alpha.
        return new int[]{color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff};
    }

    @Test
    public void storedFeaturesRoundTripAsLittleEndianFloats() {
        float[] values = {1f, -0.5f, 44f, Float.MIN_VALUE, -3.4e38f, 1e-20f};
        byte[] bytes = FaceEngine.FloatArrayToByteArray(values);
        // Six floats give 6 × 4 = 24 bytes. 1.0f is 0x3f800000, stored least significant byte
        // first as 00 00 80 3f. Every value, including the smallest subnormal and -3.4e38,
        // survives the round trip exactly.
        assertEquals(24, bytes.length);
        assertArrayEquals(new byte[]{0, 0, (byte) 0x80, 0x3f}, Arrays.copyOf(bytes, 4));
        assertArrayEquals(values, FaceEngine.ByteArrayToFloatArray(bytes), 0);
    }
}
