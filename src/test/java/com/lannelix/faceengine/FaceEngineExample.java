/*
 * Drives the FaceEngine singleton through its jobs on real photos and prints each result instead
 * of asserting it. For every photo with a face, the widest face is detected, extracted, rated,
 * posed, cropped from an even-sized NV21 frame and enrolled as person plus the photo's index. The
 * first features then feed Verify, GeneralFeature, Update and Identify at several thresholds. A
 * Dispose and Init then shows the saved people coming back, and a restart through FacePosePnp.Init
 * and Init68 runs the 68-point jobs.
 */
package com.lannelix.faceengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.jalralio.sdk.JalralioImageData;
import com.jalralio.sdk.JalralioRect;
import com.lannelix.faceengine.bean.DetectMode;
import com.lannelix.faceengine.bean.FaceDetail;
import com.lannelix.faceengine.bean.FaceFeatureQuality;
import com.lannelix.faceengine.bean.FacePose;
import com.lannelix.faceengine.bean.FeatureSize;
import com.lannelix.faceengine.bean.MatchObject;
import com.lannelix.faceengine.core.FaceEngine;
import com.lannelix.faceengine.core.FacePosePnp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the face engine's jobs in order on two or more face photos, as the app's code calls them:
 * mvn -q test -Dtest=FaceEngineExample -Dphotos=a.jpg,b.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineExample {

    private static String describe(JalralioRect r) {
        return r.width + "x" + r.height + " at (" + r.x + ", " + r.y + ")";
    }

    private static String describe(List<MatchObject> matches) {
        StringBuilder text = new StringBuilder("[");
        for (MatchObject match : matches)
            text.append(" ").append(match.Id).append(String.format(" %.1f%%", match.Similarity));
        return text.append(" ]").toString();
    }

    @Test
    public void run() {
        // Without the photos property the two test photos are used; names without a slash resolve
        // under the test data folder in Photos.load.
        String[] photos = System.getProperty("photos", Photos.path("face.jpg") + "," + Photos.path("other.jpg")).split(",");
        Context context = RuntimeEnvironment.getApplication();
        FaceEngine engine = FaceEngine.getInstance();
        engine.Init(context);
        System.out.println("Init: models in " + context.getCacheDir() + ": " + Arrays.toString(context.getCacheDir().list())
                + ", saved people " + engine.GetAllPerson());
        System.out.println("min face size " + engine.GetMinFaceSize() + ", detect threshold " + engine.GetDetectThreshold());
        List<float[]> firstFeatures = new ArrayList<>();
        for (int i = 0; i < photos.length; i++) {
            String id = "person" + i;
            Bitmap bitmap = Photos.load(photos[i]);
            JalralioImageData image = new JalralioImageData(bitmap);
            // Detect mode is engine state: Normal returns every face and OneFace only the widest.
            // OneFace stays set for the rest of this loop and for the threshold loop below.
            engine.SetDetectModel(DetectMode.Normal);
            JalralioRect[] faces = engine.Detect(image);
            engine.SetDetectModel(DetectMode.OneFace);
            JalralioRect[] widest = engine.Detect(image);
            System.out.println(photos[i] + ": Detect found " + faces.length + ", OneFace keeps " + (widest.length == 0 ? "none" : describe(widest[0])));
            // A photo without a face is skipped, which leaves no person under its index and
            // firstFeatures shorter than photos.
            if (widest.length == 0)
                continue;
            JalralioRect face = widest[0];
            // & ~1 rounds width and height down to even numbers, since NV21 shares one chroma pair
            // across each 2x2 block; a 641x481 photo becomes 640x480.
            Bitmap even = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() & ~1, bitmap.getHeight() & ~1);
            byte[] frame = Photos.nv21(even);
            JalralioRect[] inFrame = engine.Detect(frame, even.getWidth(), even.getHeight());
            System.out.println("  Detect(nv21): " + (inFrame.length == 0 ? "none" : describe(inFrame[0])));
            // The rectangle found in the image is reused here. Verify against Extract(bitmap),
            // which finds the face by itself, prints in percent how far the two paths agree.
            float[] feature = engine.Extract(image, face);
            System.out.println("  Extract(image, rect): " + feature.length + " values; Extract(bitmap) same face: "
                    + engine.Verify(feature, engine.Extract(bitmap)) + "%");
            FaceFeatureQuality quality = engine.ExtractQuality(bitmap);
            System.out.println("  ExtractQuality: clarity " + quality.face_quality.clearity_level + ", integrity " + quality.face_quality.integrity_level
                    + ", brightness " + quality.face_quality.brightness_level + ", pose " + quality.face_quality.pose_level
                    + ", pose-ex " + quality.face_quality.poseex_level + ", feature " + (quality.feature == null ? "none" : quality.feature.length));
            FacePose pose = engine.GetFacePose(image, face);
            System.out.println("  GetFacePose: roll " + pose.roll + ", yaw " + pose.yaw + ", pitch " + pose.pitch);
            // android Rect takes left, top, right and bottom, so right is x + width and bottom is
            // y + height.
            Rect box = new Rect(face.x, face.y, face.x + face.width, face.y + face.height);
            Bitmap crop = engine.GetCropFace(frame, even.getWidth(), even.getHeight(), box);
            Bitmap thumb = engine.GetFaceThumb(frame, even.getWidth(), even.getHeight(), box);
            System.out.println("  GetCropFace(nv21) " + crop.getWidth() + "x" + crop.getHeight() + ", GetCropFace(bitmap) "
                    + engine.GetCropFace(bitmap, box).getWidth() + ", GetFaceThumb " + thumb.getWidth() + "x" + thumb.getHeight());
            // Enroll prints false for an id that is already taken; the feature is kept for the
            // comparisons between people below.
            System.out.println("  Enroll " + id + ": " + engine.Enroll(id, feature));
            firstFeatures.add(feature);
        }
        System.out.println("GetCount " + engine.GetCount() + ", GetAllPerson " + engine.GetAllPerson());
        if (firstFeatures.size() >= 2) {
            System.out.println("Verify person0 ~ person1: " + engine.Verify(firstFeatures.get(0), firstFeatures.get(1)) + "%");
            // GeneralFeature puts the two features in one array with a ',' value between them,
            // giving 1025 values for two of 512. Update stores that so person0 matches either
            // face, and a later line restores its single feature.
            float[] joined = engine.GeneralFeature(Arrays.asList(firstFeatures.get(0), firstFeatures.get(1)));
            System.out.println("GeneralFeature of both: " + joined.length + " values; Update person0: " + engine.Update("person0", joined));
            System.out.println("Identify(person1's feature): " + describe(engine.Identify(firstFeatures.get(1))));
            System.out.println("Update person0 back: " + engine.Update("person0", firstFeatures.get(0)));
        }
        // Each photo is identified at a loose 55% and a strict 90% threshold; Detect here still
        // runs in the OneFace mode left by the first loop.
        for (int threshold : new int[]{55, 90}) {
            engine.SetMatchThreshold(threshold);
            for (int i = 0; i < photos.length; i++) {
                JalralioImageData image = new JalralioImageData(Photos.load(photos[i]));
                JalralioRect[] faces = engine.Detect(image);
                if (faces.length != 0)
                    System.out.println("Identify(" + photos[i] + ") at " + threshold + "%: " + describe(engine.Identify(image, faces[0])));
            }
        }
        // With first-result-only on and a threshold of 0, Identify returns a single match. The
        // flag is switched off again because it stays on the engine.
        engine.SetMatchingFirstResultOnly(true);
        engine.SetMatchThreshold(0);
        System.out.println("Identify first only at 0%: " + describe(engine.Identify(firstFeatures.get(0))));
        engine.SetMatchingFirstResultOnly(false);

        // A fresh Init reads the people back from the database, so Identify of person0's restored
        // feature can find them at 90%.
        engine.Dispose();
        engine = FaceEngine.getInstance();
        engine.Init(context);
        engine.SetMatchThreshold(90);
        System.out.println("Dispose, Init: saved " + engine.GetAllPerson() + "; Identify(person0's feature): " + describe(engine.Identify(firstFeatures.get(0))));
        // Each FeatureSize reloads the recognizer with its own model, which changes the feature
        // length that Extract gives.
        for (FeatureSize size : FeatureSize.values()) {
            engine.SetFeatureSize(size);
            System.out.println("SetFeatureSize(" + size + "): Extract gives " + engine.Extract(Photos.load(photos[0])).length + " values");
        }
        System.out.println("Delete person0: " + engine.Delete("person0") + ", GetCount " + engine.GetCount()
                + "; Clear: " + engine.Clear() + ", GetCount " + engine.GetCount());
        engine.Dispose();

        // FacePosePnp.Init runs before Init68, the same order the tests use, to start the 68-point
        // engine for the PnP poses and GetFaceDetail.
        FacePosePnp.Init();
        engine = FaceEngine.getInstance();
        engine.Init68(context);
        for (String photo : photos) {
            JalralioImageData image = new JalralioImageData(Photos.load(photo));
            JalralioRect[] faces = engine.Detect(image);
            if (faces.length == 0)
                continue;
            FacePose pnp = engine.GetFacePosePnp(image, faces[0]);
            FacePose head = engine.GetHeadPosePnp(image, faces[0]);
            FaceDetail detail = engine.GetFaceDetail(image, faces[0]);
            System.out.println(photo + ": GetFacePosePnp roll/yaw/pitch " + pnp.roll + "/" + pnp.yaw + "/" + pnp.pitch
                    + ", GetHeadPosePnp " + head.roll + "/" + head.yaw + "/" + head.pitch
                    + "; GetFaceDetail " + detail.points.length + " points, gender " + detail.gender
                    + ", chin at (" + Math.round(detail.points[8].x) + ", " + Math.round(detail.points[8].y) + ")");
        }
        engine.Dispose();
    }
}
