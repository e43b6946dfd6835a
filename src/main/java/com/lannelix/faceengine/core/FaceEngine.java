/*
 * Runs on-device face detection, landmarking, quality checks and recognition through native
 * models, and keeps enrolled face features both in an SQLite table and in an in-memory list used
 * for matching. Init copies model files from the app assets into the cache directory, builds the
 * native objects, opens the database and loads its features. Init68 does the same for the 68-point
 * landmarker and gender predictor but opens no database. Detection, extraction and database
 * methods all depend on these objects, so one of the Init methods must run first. Enroll, Update,
 * Delete and Clear write the table first and change the in-memory list only when that write
 * succeeds; Identify compares a feature against that list, and Verify compares two features
 * directly. Models, the feature list and the first-match flag are static, so all instances share
 * them, and Dispose releases them and resets the singleton.
 */
package com.lannelix.faceengine.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.jalralio.sdk.FaceDetector;
import com.jalralio.sdk.FaceLandmarker;
import com.jalralio.sdk.FaceRecognizer;
import com.jalralio.sdk.GenderPredictor;
import com.jalralio.sdk.QualityAssessor;
import com.jalralio.sdk.QualityAttribute;
import com.jalralio.sdk.QualityOfPoseEx;
import com.jalralio.sdk.JalralioDevice;
import com.jalralio.sdk.JalralioImageData;
import com.jalralio.sdk.JalralioModelSetting;
import com.jalralio.sdk.JalralioPointF;
import com.jalralio.sdk.JalralioRect;
import com.lannelix.faceengine.bean.DetectMode;
import com.lannelix.faceengine.bean.FaceDetail;
import com.lannelix.faceengine.bean.FaceFeatureQuality;
import com.lannelix.faceengine.bean.FacePose;
import com.lannelix.faceengine.bean.FaceQuality;
import com.lannelix.faceengine.bean.FeatureSize;
import com.lannelix.faceengine.bean.MatchObject;
import com.lannelix.faceengine.util.BitmapUtils;
import com.lannelix.faceengine.util.FaceUtil;
import com.lannelix.faceengine.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

@SuppressWarnings("ALL")
public class FaceEngine {
    static {
        // Loads OpenCV's native library when the class is first used, before Detect creates any
        // Mat; if the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("opencv_java3");
    }

    private static final String TAG = "FaceEngine";
    /**
     * Shared instance handed out by getInstance and cleared by Dispose.
     */
    private static FaceEngine sInstance;

    /**
     * Match threshold as a fraction, so 0.55 means 55%. Identify compares raw similarities against
     * it, while SetMatchThreshold takes a percentage and divides it by 100.
     */
    private float thresh = 0.55f;
    /**
     * In OneFace mode, both Detect overloads reduce their result to the widest face.
     */
    private DetectMode detectMode = DetectMode.Normal;
    /**
     * Upper bound on the number of distinct ids Identify returns when it is not in first-match
     * mode; the scan stops once this many ids have matched.
     */
    private int matchMaxResultCount = 5;

    /**
     * The native models are static, so every FaceEngine object shares them. They are null until
     * Init or Init68 builds them, and null again after Dispose.
     */
    private static FaceDetector faceDetector = null;
    public static FaceLandmarker faceLandmarker = null;
    public static FaceLandmarker faceLandmarker68 = null;
    public static FaceRecognizer faceRecognizer = null;
    /**
     * Quality assessor, rebuilt on each Init with five rules. Feed must be called before Query can
     * read its levels.
     */
    public static  QualityAssessor qa = null;
    private static GenderPredictor genderPredictor = null;

    /**
     * Pose model that backs qa's POSE_EX rule; it is created once and reused across Init calls
     * until Dispose.
     */
    private static QualityOfPoseEx posex = null;

    private static final String ID = "id";
    private static final String FEATURE = "feature";
    public static final String FEATURE_TABLE = "t_features";
    private SQLiteDatabase mDb;

    private static int WIDTH = FaceUtil.IMAGE_WIDTH;
    private static int HEIGHT = FaceUtil.IMAGE_HEIGHT;

    /**
     * Static, so setting it through one instance changes Identify for every instance.
     */
    private static boolean matchingFirstResultOnly = false;

    /**
     * Selects which recognizer model Init and SetFeatureSize load; Light keeps the default
     * frModel.
     */
    private FeatureSize featureSize = FeatureSize.Light;

    /**
     * Selects the recognizer model for the given feature size and reloads the recognizer.
     *
     * @param featureSize
     */
    public void SetFeatureSize(FeatureSize featureSize) {
        // rootPath must already be set by Init or Init68, because the new recognizer is built from
        // rootPath + frModel. The old recognizer is disposed first, so its native memory is
        // released before the replacement is created.
        this.featureSize = featureSize;
        if (this.featureSize == FeatureSize.Normal)
            frModel = frModelNormal;
        else if (this.featureSize == FeatureSize.Mask)
            frModel = frModelMask;
        else if (this.featureSize == FeatureSize.Light)
            frModel = frModelLight;
        if (faceRecognizer != null)
            faceRecognizer.dispose();
        faceRecognizer = new FaceRecognizer(new JalralioModelSetting(0, new String[]{rootPath + frModel}, JalralioDevice.JALRALIO_DEVICE_AUTO));
    }

    /**
     * In-memory copy of the stored features that Identify scans. It holds one entry per feature
     * group, so one id can own several entries. Init, Enroll and Update fill it, and Update,
     * Delete and Clear remove from it.
     */
    private static List<FaceFeature> faceFeats = new ArrayList<>();

    /**
     * Pairs one feature group with the id it was enrolled under.
     */
    private class FaceFeature {
        public String id;
        public float[] feats;

        private FaceFeature(String id, float[] feats) {
            this.feats = feats;
            this.id = id;
        }

        private FaceFeature() {
        }
    }

    public FaceEngine() {
    }

    /**
     * Creates the shared instance lazily under the class lock, so concurrent callers get the same
     * object. The public constructor can still make other objects, and those share all static
     * state.
     */
    public static FaceEngine getInstance() {
        synchronized (FaceEngine.class) {
            if (sInstance == null)
                sInstance = new FaceEngine();
            return sInstance;
        }
    }

    /**
     * Shared by Init and Init68; either one sets it at its end, even after a caught model error,
     * and Dispose clears it.
     */
    private static boolean initEngine = false;
    private String rootPath;

    // Under the app's private files dir, set by Init: other apps can't read or change the features
    private String DATABASE_PATH;
    private String DATABASE_PATH_PARENT;
    private final String FEATURE_DB_FILENAME = "face_engine.db";

    /**
     * Asset names of the three recognizer variants; frModel holds the one in use and starts with
     * the light model.
     */
    private String frModelLight = "face_recognizer_light.csta";
    private String frModelNormal = "face_recognizer.csta";
    private String frModelMask = "face_recognizer_mask.csta";
    private String frModel = frModelLight;

    /**
     * Initializes the engine with the 5-point landmarker, the recognizer and the quality assessor,
     * then loads the enrolled features from the database.
     * @param context
     */
    public void Init(Context context) {
        // Returns at once if called again after the 5-point landmarker exists. Dispose resets both
        // the flag and the landmarker, so a later call rebuilds everything.
        if (initEngine && faceLandmarker != null)
            return;
        FacePosePnp.Init();
        // With a null type, getInternalCacheDirectory returns the app cache dir, which is where
        // the models are copied.
        File file = getInternalCacheDirectory(context, null);
        String cacheDir = file.getAbsolutePath();
        Log.d("cacheDir", "" + cacheDir);
        // Each model is copied from assets only when its file is missing, so later starts reuse
        // the cached copies.
        if (!isExists(cacheDir, "face_detector.csta"))
            FileUtils.copyFromAsset(context, "face_detector.csta", new File(file + "/" + "face_detector.csta"), false);
        if (!isExists(cacheDir, "face_landmarker_pts5.csta"))
            FileUtils.copyFromAsset(context, "face_landmarker_pts5.csta", new File(file + "/" + "face_landmarker_pts5.csta"), false);

        // All three recognizer variants are copied here, so SetFeatureSize can switch models later
        // without copying again.
        if (!isExists(cacheDir, frModelLight)) {
            File modelFile = new File(file + "/" + frModelLight);
            FileUtils.copyFromAsset(context, frModelLight, modelFile, false);
        }
        if (!isExists(cacheDir, frModelNormal)) {
            File modelFile = new File(file + "/" + frModelNormal);
            FileUtils.copyFromAsset(context, frModelNormal, modelFile, false);
        }
        if (!isExists(cacheDir, frModelMask)) {
            File modelFile = new File(file + "/" + frModelMask);
            FileUtils.copyFromAsset(context, frModelMask, modelFile, false);
        }

        if (!isExists(cacheDir, "pose_estimation.csta"))
            FileUtils.copyFromAsset(context, "pose_estimation.csta", new File(file + "/" + "pose_estimation.csta"), false);


        // rootPath ends with a slash so model names can be appended directly; SetFeatureSize
        // builds its path the same way.
        rootPath = file + "/";
        try {
            // The three core models are rebuilt only when at least one of them is missing; if all
            // three exist, they are reused as they are.
            if (faceDetector == null || faceLandmarker == null || faceRecognizer == null) {
                faceDetector = new FaceDetector(new JalralioModelSetting(0, new String[]{rootPath + "face_detector.csta"}, JalralioDevice.JALRALIO_DEVICE_AUTO));
                faceLandmarker = new FaceLandmarker(new JalralioModelSetting(0, new String[]{rootPath + "face_landmarker_pts5.csta"}, JalralioDevice.JALRALIO_DEVICE_AUTO));
                // Light needs no branch because frModel already starts as frModelLight.
                if (featureSize == FeatureSize.Normal)
                    frModel = frModelNormal;
                else if (featureSize == FeatureSize.Mask)
                    frModel = frModelMask;
                faceRecognizer = new FaceRecognizer(new JalralioModelSetting(0, new String[]{rootPath + frModel}, JalralioDevice.JALRALIO_DEVICE_AUTO));
            }

            if (posex == null) {
                posex = new QualityOfPoseEx(new JalralioModelSetting(0, new String[]{rootPath + "pose_estimation.csta"}, JalralioDevice.JALRALIO_DEVICE_AUTO));
            }

            // A new assessor is built on every pass. The four base rules are added first, then
            // POSE_EX, which is backed by posex.
            qa = new QualityAssessor();
            qa.AddRule(QualityAttribute.CLARITY.getValue(), false);
            qa.AddRule(QualityAttribute.INTEGRITY.getValue(), false);
            qa.AddRule(QualityAttribute.BRIGHTNESS.getValue(), false);
            qa.AddRule(QualityAttribute.POSE.getValue(), false);
            qa.AddRulePosex(QualityAttribute.POSE_EX.getValue(), posex, true);

            // Faces smaller than 40 are ignored until SetMinFaceSize changes this; Init68 sets
            // FaceUtil.MIN_FACE_SIZE instead.
            faceDetector.set(FaceDetector.Property.PROPERTY_MIN_FACE_SIZE, 40);
        } catch (Exception ex) {
            Log.e(TAG, "init exception:" + ex.toString());
        }

        // The database lives in a LanneLix/DB folder under the app files dir, and DBInit must run
        // after both of these paths are set.
        DATABASE_PATH_PARENT = context.getFilesDir().getAbsolutePath() + "/LanneLix";
        DATABASE_PATH = DATABASE_PATH_PARENT + "/DB";
        DBInit();
        // A stored record may hold several 512-value features separated by a ',' (44) value
        List<FaceFeature> faceFeatFromDB = getFaceFeats();
        for (FaceFeature faceFeat : faceFeatFromDB) {
            float[] feat = faceFeat.feats;
            // len counts how many full MIN_FEATURE_LENGTH blocks fit. Each step checks the slot
            // right after block i, shifted by the number of separators seen so far. For two
            // features of length L joined into 2L+1 values, len is 2. At i=1, index L holds ',',
            // so values 0 to L-1 become one group and start moves to L+1. At i=2, 2L+1 reaches the
            // end, so the last L values form the second group. A record shorter than
            // MIN_FEATURE_LENGTH gives len 0 and adds no entry.
            int len = feat.length / FaceUtil.MIN_FEATURE_LENGTH;
            int comma_index = 0, start = 0;
            for (int i = 1; i <= len; i++) {
                // Reaching the end of the array flushes everything from start onward as the last
                // group.
                if (FaceUtil.MIN_FEATURE_LENGTH * i + comma_index >= feat.length) {
                    int size = feat.length - start;
                    float[] faceFeatGroup = new float[size];
                    System.arraycopy(feat, start, faceFeatGroup, 0, size);
                    FaceFeature face = new FaceFeature();
                    face.id = faceFeat.id;
                    face.feats = faceFeatGroup;
                    faceFeats.add(face);
                } else if (feat[FaceUtil.MIN_FEATURE_LENGTH * i + comma_index] == ',') {
                    comma_index++;
                    int size = ((FaceUtil.MIN_FEATURE_LENGTH * i) + comma_index) - 1 - start;
                    float[] faceFeatGroup = new float[size];
                    System.arraycopy(feat, start, faceFeatGroup, 0, size);
                    FaceFeature face = new FaceFeature();
                    face.id = faceFeat.id;
                    face.feats = faceFeatGroup;
                    faceFeats.add(face);
                    start = (FaceUtil.MIN_FEATURE_LENGTH * i) + comma_index;
                }
            }
        }

        // Set even when building a model threw, because the catch above only logs.
        initEngine = true;
    }

    /**
     * Initializes the engine with the 68-point landmarker and the gender predictor.
     * @param context
     */
    public void Init68(Context context) {
        // Shares initEngine with Init, so it returns early only once the 68-point landmarker
        // exists; after Init alone it still goes on.
        if (initEngine && faceLandmarker68 != null)
            return;
        File file = getInternalCacheDirectory(context, null);
        String cacheDir = file.getAbsolutePath();
        Log.d("cacheDir", "" + cacheDir);
        if (!isExists(cacheDir, "face_detector.csta"))
            FileUtils.copyFromAsset(context, "face_detector.csta", new File(file + "/" + "face_detector.csta"), false);
        if (!isExists(cacheDir, "face_landmarker_pts68.csta"))
            FileUtils.copyFromAsset(context, "face_landmarker_pts68.csta", new File(file + "/" + "face_landmarker_pts68.csta"), false);

        if (!isExists(cacheDir, "gender_predictor.csta"))
            FileUtils.copyFromAsset(context, "gender_predictor.csta", new File(file + "/" + "gender_predictor.csta"), false);

        // Init68 does not open the database, so enrollment and lookup methods still need Init.
        rootPath = file + "/";
        try {
            // Rebuilds the detector, the 68-point landmarker and the gender predictor when any one
            // of them is missing.
            if (faceDetector == null || faceLandmarker68 == null || genderPredictor == null) {
                faceDetector = new FaceDetector(new JalralioModelSetting(0, new String[]{rootPath + "face_detector.csta"}, JalralioDevice.JALRALIO_DEVICE_AUTO));
                faceLandmarker68 = new FaceLandmarker(new JalralioModelSetting(0, new String[]{rootPath + "face_landmarker_pts68.csta"}, JalralioDevice.JALRALIO_DEVICE_AUTO));
                genderPredictor = new GenderPredictor(new JalralioModelSetting(0, new String[]{rootPath + "gender_predictor.csta"}, JalralioDevice.JALRALIO_DEVICE_AUTO));
            }

            // Uses FaceUtil.MIN_FACE_SIZE rather than the 40 that Init sets, so whichever Init
            // runs last decides the minimum.
            faceDetector.set(FaceDetector.Property.PROPERTY_MIN_FACE_SIZE, FaceUtil.MIN_FACE_SIZE);
        } catch (Exception ex) {
            Log.e(TAG, "init exception:" + ex.toString());
        }
        initEngine = true;
    }

    private boolean isExists(String cacheDir, String modelName) {
        File file = new File(cacheDir + "/" + modelName);
        if (file.exists())
            return true;
        else
            return false;
    }

    /**
     * An empty or null type returns the cache dir; any other type returns a named folder under the
     * files dir. A failed mkdirs is only logged, and the File is returned anyway.
     */
    private static File getInternalCacheDirectory(Context context, String type) {
        File appCacheDir;
        if (TextUtils.isEmpty(type)) {
            appCacheDir = context.getCacheDir();
        } else {
            appCacheDir = new File(context.getFilesDir(), type);
        }

        if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
            Log.e("getInternalDirectory", "getInternalDirectory fail ,the reason is make directory fail !");
        }

        return appCacheDir;
    }

    /**
     * Detects faces in an NV21 frame.
     * @param frame NV21 data
     * @param width
     * @param height
     * @return
     */
    public JalralioRect[] Detect(byte[] frame, final int width, final int height) {
        // NV21 holds a full-size Y plane plus a half-height interleaved VU plane, so the
        // single-channel Mat has height*3/2 rows. A 640x480 frame gives 720 rows of 640 bytes, and
        // frame is expected to hold that many bytes.
        Mat NV21 = new Mat(height + height / 2, width, CvType.CV_8UC1);
        NV21.put(0, 0, frame);
        Mat BGR = new Mat(width, height, CvType.CV_8UC3);
        // cvtColor writes a 3-channel BGR image of width by height pixels, whose packed bytes are
        // copied into the SDK image below.
        Imgproc.cvtColor(NV21, BGR, Imgproc.COLOR_YUV2BGR_NV21);

        JalralioImageData image = new JalralioImageData(width, height, 3);
        BGR.get(0, 0, image.data);

        JalralioRect[] rects = faceDetector.Detect(image);
        // Ties keep the earlier rect because the comparison is strict; for widths 80, 120 and 120,
        // index 1 is chosen.
        if (detectMode == DetectMode.OneFace && rects.length != 0) {// keep only the widest face
            int index = 0;
            double faceWidth = 0;
            for (int i = 0; i < rects.length; i++) {
                if (faceWidth < rects[i].width) {
                    index = i;
                    faceWidth = rects[i].width;
                }
            }
            rects = new JalralioRect[]{rects[index]};
        }

        // The Mats hold native memory, so they are released here rather than left to garbage
        // collection.
        NV21.release();
        BGR.release();

        return rects;

    }

    /**
     * Same OneFace reduction as the NV21 overload, for an image that is already in SDK form.
     */
    public JalralioRect[] Detect(JalralioImageData image) {
        JalralioRect[] rects = faceDetector.Detect(image);
        if (detectMode == DetectMode.OneFace && rects.length != 0) {// keep only the widest face
            int index = 0;
            double faceWidth = 0;
            for (int i = 0; i < rects.length; i++) {
                if (faceWidth < rects[i].width) {
                    index = i;
                    faceWidth = rects[i].width;
                }
            }
            rects = new JalralioRect[]{rects[index]};
        }

        return rects;
    }

    /**
     * Needs Init, because the 5-point landmarker supplies the points passed to the recognizer. The
     * buffer size comes from the loaded recognizer, so it follows the model chosen by
     * SetFeatureSize. Returns null when extraction fails.
     */
    public float[] Extract(JalralioImageData image, JalralioRect face) {

        float[] feature = new float[faceRecognizer.GetExtractFeatureSize()];
        JalralioPointF[] points = new JalralioPointF[5];
        faceLandmarker.mark(image, face, points);

        if (!faceRecognizer.Extract(image, points, feature))
            return null;
        return feature;
    }

    public FaceFeatureQuality ExtractQuality(JalralioImageData image, JalralioRect face) {
        FaceFeatureQuality faceFeatureQuality = new FaceFeatureQuality();
        float[] feature = new float[faceRecognizer.GetExtractFeatureSize()];
        JalralioPointF[] points = new JalralioPointF[5];
        faceLandmarker.mark(image, face, points);

        // Feed must come before the Query calls, which read the levels for the face just fed. The
        // five attributes queried match the rules added in Init.
        qa.Feed(image, face, points);

        faceFeatureQuality.face_quality = new FaceQuality();
        faceFeatureQuality.face_quality.clearity_level = qa.Query(QualityAttribute.CLARITY.getValue()).level;
        faceFeatureQuality.face_quality.integrity_level = qa.Query(QualityAttribute.INTEGRITY.getValue()).level;
        faceFeatureQuality.face_quality.brightness_level = qa.Query(QualityAttribute.BRIGHTNESS.getValue()).level;
        faceFeatureQuality.face_quality.pose_level = qa.Query(QualityAttribute.POSE.getValue()).level;
        faceFeatureQuality.face_quality.poseex_level = qa.Query(QualityAttribute.POSE_EX.getValue()).level;

        // The quality levels are already filled, so they are returned even when extraction fails
        // and feature is left null.
        if (!faceRecognizer.Extract(image, points, feature)) {
            faceFeatureQuality.feature = null;
        } else {
            faceFeatureQuality.feature = feature;
        }
        return faceFeatureQuality;
    }


    /**
     * Unlike the overload that takes a rect, this one detects faces itself and takes the widest,
     * whatever detectMode is set to. On a null bitmap, or when no face is found, it returns the
     * object without setting face_quality or feature.
     */
    public FaceFeatureQuality ExtractQuality(Bitmap bitmap) {
        FaceFeatureQuality faceFeatureQuality = new FaceFeatureQuality();
        if (bitmap == null) {
            faceFeatureQuality.feature = null;
            return faceFeatureQuality;
        }
        JalralioImageData image = new JalralioImageData(bitmap);
        JalralioRect face = new JalralioRect();
        JalralioRect[] rects = faceDetector.Detect(image);
        if (rects.length != 0) {// use the widest face
            int index = 0;
            double faceWidth = 0;
            for (int i = 0; i < rects.length; i++) {
                if (faceWidth < rects[i].width) {
                    index = i;
                    faceWidth = rects[i].width;
                }
            }
            face = rects[index];
        } else
            return faceFeatureQuality;

        float[] feature = new float[faceRecognizer.GetExtractFeatureSize()];
        JalralioPointF[] points = new JalralioPointF[5];
        faceLandmarker.mark(image, face, points);
        qa.Feed(image, face, points);

        faceFeatureQuality.face_quality = new FaceQuality();
        faceFeatureQuality.face_quality.clearity_level = qa.Query(QualityAttribute.CLARITY.getValue()).level;
        faceFeatureQuality.face_quality.integrity_level = qa.Query(QualityAttribute.INTEGRITY.getValue()).level;
        faceFeatureQuality.face_quality.brightness_level = qa.Query(QualityAttribute.BRIGHTNESS.getValue()).level;
        faceFeatureQuality.face_quality.pose_level = qa.Query(QualityAttribute.POSE.getValue()).level;
        faceFeatureQuality.face_quality.poseex_level = qa.Query(QualityAttribute.POSE_EX.getValue()).level;

        if (faceRecognizer.Extract(image, points, feature))
            faceFeatureQuality.feature = feature;
        return faceFeatureQuality;
    }



    /**
     * Returns null for a null bitmap, when no face is found, or when extraction fails; otherwise
     * it returns the feature of the widest face, whatever detectMode is set to.
     */
    public float[] Extract(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        JalralioImageData image = new JalralioImageData(bitmap);
        JalralioRect face = new JalralioRect();
        JalralioRect[] rects = faceDetector.Detect(image);
        if (rects.length != 0) {// use the widest face
            int index = 0;
            double faceWidth = 0;
            for (int i = 0; i < rects.length; i++) {
                if (faceWidth < rects[i].width) {
                    index = i;
                    faceWidth = rects[i].width;
                }
            }
            face = rects[index];
        } else
            return null;

        float[] feature = new float[faceRecognizer.GetExtractFeatureSize()];
        JalralioPointF[] points = new JalralioPointF[5];
        faceLandmarker.mark(image, face, points);

        if (!faceRecognizer.Extract(image, points, feature))
            return null;
        return feature;
    }

    /**
     * Shared evaluator that GetFacePose uses to turn 5 landmarks into a pose.
     */
    public static FacePoseUtil facePose = new FacePoseUtil();

    /**
     * Uses the 5-point landmarker, so it needs Init.
     */
    public FacePose GetFacePose(JalralioImageData image, JalralioRect faceRect) {
        JalralioPointF[] points = new JalralioPointF[5];
        faceLandmarker.mark(image, faceRect, points);
        return facePose.evaluatePose(points);
    }

    /**
     * Needs Init68, because it marks 68 points with faceLandmarker68.
     */
    public FacePose GetFacePosePnp(JalralioImageData image, JalralioRect faceRect) {
        JalralioPointF[] points = new JalralioPointF[68];
        faceLandmarker68.mark(image, faceRect, points);
        return FacePosePnp.evaluatePose(points);
    }

    /**
     * Marks the same 68 points as GetFacePosePnp, but the HeadPosePnp singleton evaluates them and
     * also receives the image.
     */
    public FacePose GetHeadPosePnp(JalralioImageData image, JalralioRect faceRect) {
        JalralioPointF[] points = new JalralioPointF[68];
        faceLandmarker68.mark(image, faceRect, points);
        return HeadPosePnp.getInstance().evaluatePose(image, points, 68);
    }

    /**
     * Needs Init68. One 68-point marking feeds both the head pose and the gender prediction, and
     * the points are also returned in the detail.
     */
    public FaceDetail GetFaceDetail(JalralioImageData image, JalralioRect faceRect) {
        FaceDetail faceDetail = new FaceDetail();

        JalralioPointF[] points = new JalralioPointF[68];
        faceLandmarker68.mark(image, faceRect, points);

        FacePose pose = HeadPosePnp.getInstance().evaluatePose(image, points, 68);
        faceDetail.facePose = pose;

        faceDetail.faceRect = faceRect;

        // 5 points (eye centers, nose tip, mouth corners) derived from the 68 landmarks
        JalralioPointF[] gender_points=new JalralioPointF[5];
        // Each eye center is the midpoint of its two corner points; corners at x 100 and 140 give
        // x 120.
        gender_points[0] = new JalralioPointF((points[36].x + points[39].x) / 2, (points[36].y + points[39].y) / 2);
        gender_points[1] = new JalralioPointF((points[42].x + points[45].x) / 2, (points[42].y + points[45].y) / 2);
        gender_points[2] = new JalralioPointF(points[30].x, points[30].y);
        gender_points[3] = new JalralioPointF(points[48].x, points[48].y);
        gender_points[4] = new JalralioPointF(points[54].x, points[54].y);

        faceDetail.gender = genderPredictor.PredictWithCrop(image, gender_points);
        faceDetail.points = points;
        return faceDetail;
    }

    /**
     * id must be non-null; an empty id returns false without touching the table. A null feature
     * inserts a row with an empty feature, but the method still returns false and adds nothing to
     * faceFeats. Because id is the primary key, enrolling an existing id makes the insert fail, so
     * the method returns false and leaves memory unchanged.
     */
    public boolean Enroll(String id, float[] feature) {
        boolean result = false;
        if (id.isEmpty()) {
            return result;
        }
        boolean inserted;
        if (feature != null)
            inserted = InsertFeature(id, FloatArrayToByteArray(feature));
        else
            inserted = InsertFeature(id, null);

        if (inserted && feature != null) {
            // A feature may hold several 512-value features separated by a ',' (44) value
            int len = feature.length / FaceUtil.MIN_FEATURE_LENGTH;
            int comma_index = 0, start = 0;
            for (int i = 1; i <= len; i++) {
                if (FaceUtil.MIN_FEATURE_LENGTH * i + comma_index >= feature.length) {
                    int size = feature.length - start;
                    float[] faceFeatGroup = new float[size];
                    System.arraycopy(feature, start, faceFeatGroup, 0, size);
                    FaceFeature face = new FaceFeature();
                    face.id = id;
                    face.feats = faceFeatGroup;
                    faceFeats.add(face);
                } else if (feature[FaceUtil.MIN_FEATURE_LENGTH * i + comma_index] == ',') {
                    comma_index++;
                    int size = ((FaceUtil.MIN_FEATURE_LENGTH * i) + comma_index) - 1 - start;
                    float[] faceFeatGroup = new float[size];
                    System.arraycopy(feature, start, faceFeatGroup, 0, size);
                    FaceFeature face = new FaceFeature();
                    face.id = id;
                    face.feats = faceFeatGroup;
                    faceFeats.add(face);
                    start = (FaceUtil.MIN_FEATURE_LENGTH * i) + comma_index;
                }
            }

            result = true;
        }
        return result;
    }

    /**
     * Returns false for an id that is not in the table, because UpdateFeature counts the changed
     * rows. With a null feature, the row keeps an empty feature and the id's in-memory entries are
     * removed, but the method still returns false.
     */
    public boolean Update(String id, float[] feature) {
        boolean result = false;
        if (id.isEmpty()) {
            return result;
        }

        boolean updated;
        if (feature != null)
            updated = UpdateFeature(id, FloatArrayToByteArray(feature));
        else
            updated = UpdateFeature(id, null);

        if (updated) {
            // Matches are collected first and removed in a second loop, because removing from
            // faceFeats inside its own for-each would throw ConcurrentModificationException.
            List<FaceFeature> list = new ArrayList<>();
            for (FaceFeature faceFeat : faceFeats)
                if (faceFeat.id.equals(id))
                    list.add(faceFeat);
            for (FaceFeature faceFeat : list)
                faceFeats.remove(faceFeat);

            if(feature!=null) {
                // A feature may hold several 512-value features separated by a ',' (44) value
                int len = feature.length / FaceUtil.MIN_FEATURE_LENGTH;
                int comma_index = 0, start = 0;
                for (int i = 1; i <= len; i++) {
                    if (FaceUtil.MIN_FEATURE_LENGTH * i + comma_index >= feature.length) {
                        int size = feature.length - start;
                        float[] faceFeatGroup = new float[size];
                        System.arraycopy(feature, start, faceFeatGroup, 0, size);
                        FaceFeature face = new FaceFeature();
                        face.id = id;
                        face.feats = faceFeatGroup;
                        faceFeats.add(face);
                    } else if (feature[FaceUtil.MIN_FEATURE_LENGTH * i + comma_index] == ',') {
                        comma_index++;
                        int size = ((FaceUtil.MIN_FEATURE_LENGTH * i) + comma_index) - 1 - start;
                        float[] faceFeatGroup = new float[size];
                        System.arraycopy(feature, start, faceFeatGroup, 0, size);
                        FaceFeature face = new FaceFeature();
                        face.id = id;
                        face.feats = faceFeatGroup;
                        faceFeats.add(face);
                        start = (FaceUtil.MIN_FEATURE_LENGTH * i) + comma_index;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    public boolean Delete(String id) {
        boolean result = false;
        if (id == "")
            return result;

        // mDb is opened only by Init, so every database method needs Init to have run. In-memory
        // entries are removed only when a row was deleted.
        int count = mDb.delete(FEATURE_TABLE, ID + "=?", new String[]{id});
        if (count > 0) {
            List<FaceFeature> list = new ArrayList<>();
            for (FaceFeature faceFeat : faceFeats)
                if (faceFeat.id.equals(id))
                    list.add(faceFeat);
            for (FaceFeature faceFeat : list)
                faceFeats.remove(faceFeat);
            result = true;
        }
        return result;
    }

    public int GetCount() {
        int count = 0;
        // Counts every row, including ids enrolled with a null feature that faceFeats does not
        // hold, so the result can differ from the number of matchable entries. count(*) is aliased
        // cnt so its column can be found by name.
        Cursor cursor = mDb.query(FEATURE_TABLE, new String[]{"count(*) cnt"},
                null, null, null, null, null);

        if (cursor.moveToFirst())
            count = cursor.getInt(cursor.getColumnIndex("cnt"));

        if (cursor != null)
            cursor.close();

        return count;
    }

    public boolean Clear() {
        boolean result = false;
        // On an empty table, delete returns 0, so the method returns false and leaves faceFeats
        // untouched.
        int count = mDb.delete(FEATURE_TABLE, null, null);
        if (count > 0) {
            faceFeats.clear();
            result = true;
        }
        return result;
    }

    /**
     * Extracts a feature for the given rect with the 5-point landmarker, then scans every stored
     * entry. Returns an empty list when extraction fails.
     */
    public List<MatchObject> Identify(JalralioImageData image, JalralioRect faceRect) {

        List<MatchObject> matchObjects = new ArrayList<>();
        float[] extractFeature = new float[faceRecognizer.GetExtractFeatureSize()];
        JalralioPointF[] points = new JalralioPointF[5];
        faceLandmarker.mark(image, faceRect, points);
        if (faceRecognizer.Extract(image, points, extractFeature)) {
            for (FaceFeature faceFeat : faceFeats) {
                float similarity = faceRecognizer.CalculateSimilarity(extractFeature, faceFeat.feats);
                // thresh is a fraction, so the raw similarity is compared here, before the results
                // are scaled to percentages.
                if (similarity >= thresh) {
                    // First-match mode returns the first entry in faceFeats order that passes the
                    // threshold, not the highest-scoring one.
                    if (matchingFirstResultOnly) {
                        matchObjects.add(new MatchObject(faceFeat.id, similarity));
                        break;
                    } else {
                        // keep one result per id, with its best similarity
                        boolean isExist = false;
                        for (MatchObject matchObject : matchObjects) {
                            if (matchObject.Id.equals(faceFeat.id)) {
                                if (matchObject.Similarity < similarity)
                                    matchObject.Similarity = similarity;
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            matchObjects.add(new MatchObject(faceFeat.id, similarity));
                            // The cap is checked only when a new id is added. Once
                            // matchMaxResultCount distinct ids have matched, later entries are not
                            // examined even if they score higher. For ids A, B, A with scores 0.6,
                            // 0.7 and 0.8, the list holds A at 0.8 and B at 0.7, in first-seen
                            // order.
                            if (matchObjects.size() >= matchMaxResultCount)
                                break;
                        }
                    }

                }
            }

            // report similarity as a percentage
            for (MatchObject matchObject : matchObjects)
                matchObject.Similarity *= 100;
        }

        return matchObjects;
    }

    /**
     * Same matching as the image overload, but on a feature the caller already extracted; a null
     * feature gives an empty list.
     */
    public List<MatchObject> Identify(float[] extractFeature) {

        List<MatchObject> matchObjects = new ArrayList<>();
        if (extractFeature == null)
            return matchObjects;

        for (FaceFeature faceFeat : faceFeats) {
            float similarity = faceRecognizer.CalculateSimilarity(extractFeature, faceFeat.feats);
            if (similarity >= thresh) {
                if (matchingFirstResultOnly) {
                    matchObjects.add(new MatchObject(faceFeat.id, similarity));
                    break;
                } else {
                    // keep one result per id, with its best similarity
                    boolean isExist = false;
                    for (MatchObject matchObject : matchObjects) {
                        if (matchObject.Id.equals(faceFeat.id)) {
                            if (matchObject.Similarity < similarity)
                                matchObject.Similarity = similarity;
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        matchObjects.add(new MatchObject(faceFeat.id, similarity));
                        if (matchObjects.size() >= matchMaxResultCount)
                            break;
                    }
                }
            }
        }

        // report similarity as a percentage
        for (MatchObject matchObject : matchObjects)
            matchObject.Similarity *= 100;

        return matchObjects;
    }

    /**
     * Returns the similarity as a percentage, or 0 when either feature is null; unlike Identify,
     * it applies no threshold.
     */
    public float Verify(float[] featureA, float[] featureB) {
        if (featureA != null && featureB != null) {
            float sim = faceRecognizer.CalculateSimilarity(featureA, featureB);
            return sim * 100;
        } else
            return 0;
    }



    /**
     * Joins several features into one array, separated by a ',' (44) value.
     */
    public float[] GeneralFeature(List<float[]> feats) {
        // A null list gives null, and a one-element list returns that element's own array rather
        // than a copy.
        float[] result = null;
        if(feats==null)
            return result;

        if (feats.size() == 1)
            result = feats.get(0);
        else {
            // length starts at one separator per gap between features; for lengths a and b it ends
            // at 1 + a + b. An empty list makes it -1, so the allocation throws
            // NegativeArraySizeException.
            int length = feats.size() - 1;
            for (float[] feat : feats) {
                length += feat.length;
            }
            result = new float[length];
            int temp = 0;
            for (int i = 0; i < feats.size(); i++) {
                if (i == 0) {
                    for (int i1 = 0; i1 < feats.get(0).length; i1++) {
                        result[i1] = feats.get(0)[i1];
                    }
                    // temp points at the last index written. Each later feature first writes ','
                    // at temp+1, which as a float is 44.0. For a=3 and b=2, the layout is x x x 44
                    // y y.
                    temp = feats.get(0).length - 1;
                    continue;
                }
                temp++;
                result[temp] = ',';
                for (int i1 = 0; i1 < feats.get(i).length; i1++) {
                    temp++;
                    result[temp] = feats.get(i)[i1];
                }
            }
        }
        return result;
    }

    public Bitmap GetCropFace(byte[] data, int width, int height, Rect faceRect) {
        Bitmap bitmap = BitmapUtils.fromData(data,width,height);

        // Width and height are shortened so the crop stops at the bitmap's right and bottom edges;
        // a rect from 600 to 700 on a 640-wide bitmap gives width 40. left and top are not
        // clamped, so they must lie inside the bitmap or createBitmap throws
        // IllegalArgumentException.
        int r_width = faceRect.right - faceRect.left;
        if (faceRect.left + r_width > bitmap.getWidth())
            r_width = bitmap.getWidth() - faceRect.left;
        int b_height = faceRect.bottom - faceRect.top;
        if (faceRect.top + b_height > bitmap.getHeight())
            b_height = bitmap.getHeight() - faceRect.top;
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, faceRect.left, faceRect.top, r_width, b_height);

        // The decoded frame is needed only for the crop, so its pixels are freed right away.
        if (bitmap != null)
            bitmap.recycle();

        return croppedBitmap;
    }

    /**
     * Same clamping as the byte overload. The caller keeps ownership of bitmap, which is not
     * recycled here.
     */
    public Bitmap GetCropFace(Bitmap bitmap, Rect faceRect) {
        int r_width = faceRect.right - faceRect.left;
        if (faceRect.left + r_width > bitmap.getWidth())
            r_width = bitmap.getWidth() - faceRect.left;
        int b_height = faceRect.bottom - faceRect.top;
        if (faceRect.top + b_height > bitmap.getHeight())
            b_height = bitmap.getHeight() - faceRect.top;
        return Bitmap.createBitmap(bitmap, faceRect.left, faceRect.top, r_width, b_height);
    }

    /**
     * Crops the face from the frame and scales it to half size.
     * @param data
     * @param preview_width
     * @param preview_height
     * @param faceRect
     * @return
     */
    public Bitmap GetFaceThumb(byte[] data, int preview_width, int preview_height, Rect faceRect) {
        Bitmap bitmap = BitmapUtils.fromDataThumb(data,preview_width,preview_height);

        int r_width = faceRect.right - faceRect.left;
        if (faceRect.left + r_width > bitmap.getWidth())
            r_width = bitmap.getWidth() - faceRect.left;
        int b_height = faceRect.bottom - faceRect.top;
        if (faceRect.top + b_height > bitmap.getHeight())
            b_height = bitmap.getHeight() - faceRect.top;

        // The matrix halves the cropped region, so a 200x200 crop gives a 100x100 bitmap;
        // filtering is off.
        Matrix matrix = new Matrix();
        matrix.setScale(0.5f, 0.5f);
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, faceRect.left, faceRect.top, r_width, b_height, matrix, false);

        if (bitmap != null)
            bitmap.recycle();

        return croppedBitmap;
    }

    /**
     * @param threshold match threshold as a percentage
     */
    public void SetMatchThreshold(float threshold) {
        // SetMatchThreshold(70) stores 0.7.
        this.thresh = threshold / 100;
    }

    /**
     * Writes a static field, so it affects every instance.
     */
    public void SetMatchingFirstResultOnly(boolean enable) {
        matchingFirstResultOnly = enable;
    }

    public void SetDetectModel(DetectMode mode) {
        detectMode = mode;
    }

    /**
     * Needs the detector built by Init or Init68; a later Init pass that builds models sets its
     * own minimum again.
     */
    public void SetMinFaceSize(double size) {
        faceDetector.set(FaceDetector.Property.PROPERTY_MIN_FACE_SIZE, size);
    }

    public double GetMinFaceSize() {
        return faceDetector.get(FaceDetector.Property.PROPERTY_MIN_FACE_SIZE);
    }

    /**
     * Passed straight to the detector's threshold property; GetDetectThreshold reads it back.
     */
    public void SetDetectThreshold(double threshold) {
        faceDetector.set(FaceDetector.Property.PROPERTY_THRESHOLD, threshold);
    }

    public double GetDetectThreshold() {
        return faceDetector.get(FaceDetector.Property.PROPERTY_THRESHOLD);
    }



    /**
     * A null feature is stored as an empty string, which getFaceFeats skips when loading. insert
     * returns -1 on failure, for example on a duplicate primary key, and that gives false.
     */
    private boolean InsertFeature(String id, byte[] feature) {
        ContentValues values = new ContentValues();
        values.put(ID, id);
        if (feature == null)
            values.put(FEATURE, "");
        else
            values.put(FEATURE, feature);

        long ret = mDb.insert(FEATURE_TABLE, null, values);
        return (ret >= 0);
    }

    /**
     * update returns the number of changed rows, so an id that does not exist gives 0 and
     * therefore false. ID is written again with its own value.
     */
    private boolean UpdateFeature(String id, byte[] feature) {
        ContentValues values = new ContentValues();
        values.put(ID, id);

        if (feature == null)
            values.put(FEATURE, "");
        else
            values.put(FEATURE, feature);

        long ret = mDb.update(FEATURE_TABLE, values, ID + "=?", new String[]{id});

        return (ret > 0);
    }

    /**
     * Builds a fresh local list, not the static faceFeats; Init splits each entry before adding it
     * to the shared list. Rows whose feature is an empty string are skipped by the query, and any
     * null or empty blob is skipped by the check below.
     */
    private List<FaceFeature> getFaceFeats() {
        List<FaceFeature> faceFeats = new ArrayList<>();
        Cursor cursor = mDb.query(FEATURE_TABLE, new String[]{ID, FEATURE}, FEATURE + " != \"\"",
                null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex(ID));
                byte[] feature = cursor.getBlob(cursor.getColumnIndex(FEATURE));
                if (feature != null && feature.length != 0)
                    faceFeats.add(new FaceFeature(id, ByteArrayToFloatArray(feature)));
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return faceFeats;
    }

    /**
     * Lists every id in the table, including ids enrolled without a feature.
     */
    public List<String> GetAllPerson() {
        List<String> ids = new ArrayList<>();
        Cursor cursor = mDb.query(FEATURE_TABLE, new String[]{ID},
                null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex(ID));
                ids.add(id);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return ids;
    }

    /**
     * mkdir creates only one level, so the parent folder is made before DB. The table is created
     * only when the database file is new; an existing file is opened as it is and is expected to
     * hold the table already.
     */
    private void DBInit() {
        File parent = new File(DATABASE_PATH_PARENT);
        if (!parent.exists())
            parent.mkdir();
        File mPath = new File(DATABASE_PATH);
        if (!mPath.exists())
            mPath.mkdir();

        String dbPath = DATABASE_PATH + "/" + FEATURE_DB_FILENAME;
        File mFile = new File(dbPath);
        if (!mFile.exists()) {
            mDb = SQLiteDatabase.openOrCreateDatabase(mFile, null);
            CreateFeatureTable(mDb, FEATURE_TABLE);
        } else
            mDb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

    }

    /**
     * id is a text primary key, which is why inserting the same id twice fails.
     */
    private void CreateFeatureTable(SQLiteDatabase db, String tableName) {
        final String FEATURE_TABLE_CREATE = "create table %s ( \"%s\" text  primary key,  \"%s\" blob);";
        db.execSQL(String.format(FEATURE_TABLE_CREATE, tableName, ID, FEATURE));
    }

    /**
     * Converts a float array to little-endian bytes.
     * @param f
     * @return
     */
    public static byte[] FloatArrayToByteArray(float[] f) {
        // intToBytes returns big-endian bytes, and reversing them gives the order that
        // ByteArrayToFloatArray reads. For example, 1.0f has bits 0x3F800000 and is stored as 00
        // 00 80 3F. Each float adds 4 bytes, so n floats give 4n bytes.
        byte[] ret = new byte[0];
        for (int i = 0; i < f.length; ++i) {
            byte[] temp = intToBytes(Float.floatToIntBits(f[i]));
            byte[] temp2 = new byte[]{temp[3], temp[2], temp[1], temp[0]};// reverse byte order
            ret = concat(ret, temp2);
        }
        return ret;
    }

    /**
     * Converts an int to big-endian bytes.
     * @param n
     * @return
     */
    private static byte[] intToBytes(int n) {
        // Each step shifts the wanted byte down to the bottom, and the cast keeps its low 8 bits.
        // For 0x3F800000, shifts of 24, 16, 8 and 0 give 3F, 80, 00 and 00.
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (n >> (24 - i * 8));
        }
        return b;
    }

    private static int bytesToInt(byte[] b) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            value = (b[i] << shift) + value;
        }
        return value;
    }

    /**
     * Returns a new array holding a's bytes followed by b's; neither input is changed.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Converts little-endian bytes to a float array.
     * @param data
     * @return
     */
    public static float[] ByteArrayToFloatArray(byte[] data) {
        // Each group of 4 bytes becomes one float, lowest byte first. The lower three bytes are
        // masked with 0xff so the sign extension of negative bytes does not spill into higher
        // bits. The top byte needs no mask because shifting it by 24 drops the extended bits.
        // data's length is expected to be a multiple of 4.
        float[] result = new float[data.length / 4];
        for (int i = 0; i < data.length; i += 4) {
            int intBits = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | data[i + 3] << 24;
            result[i / 4] = Float.intBitsToFloat(intBits);
        }
        return result;
    }

    /**
     * Each model is disposed and then nulled, so the null checks in Init and Init68 see it as
     * missing and rebuild it. Clearing sInstance and initEngine at the end makes the next
     * getInstance and Init start from scratch.
     */
    public void Dispose() {
        if (faceDetector != null) {
            faceDetector.dispose();
            faceDetector = null;
        }
        if (posex != null) {
            posex.dispose();
            posex = null;
        }
        if (faceLandmarker != null) {
            faceLandmarker.dispose();
            faceLandmarker = null;
        }
        if (faceLandmarker68 != null) {
            faceLandmarker68.dispose();
            faceLandmarker68 = null;
        }
        if (faceRecognizer != null) {
            faceRecognizer.dispose();
            faceRecognizer = null;
        }
        if (qa != null) {
            qa.dispose();
            qa = null;
        }
        if (genderPredictor != null) {
            genderPredictor.dispose();
            genderPredictor = null;
        }
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
        sInstance = null;

        initEngine = false;
    }
}
