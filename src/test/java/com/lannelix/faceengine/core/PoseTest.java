package com.lannelix.faceengine.core;

import static org.junit.Assert.assertEquals;

import com.jalralio.sdk.JalralioImageData;
import com.jalralio.sdk.JalralioPointF;
import com.lannelix.faceengine.bean.FacePose;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.robolectric.RobolectricTestRunner;

/** Head pose from landmarks: a frontal face, then the same face turned in the image plane. */
@RunWith(RobolectricTestRunner.class)
public class PoseTest {

    private static final JalralioImageData IMAGE = new JalralioImageData(400, 400, 3);

    @BeforeClass
    public static void loadOpenCv() {
        System.loadLibrary("opencv_java3");
    }

    /** 68 frontal landmarks (the mean shape of the 68-point model) in a 200-pixel box, turned by degrees about its centre. */
    private static JalralioPointF[] face68(double degrees) throws Exception {
        List<JalralioPointF> points = new ArrayList<>();
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        for (String line : Files.readAllLines(Paths.get("src/main/assets/face_landmarker_pts68.csta"))) {
            if (!line.startsWith("point "))
                continue;
            String[] xy = line.split(" ");
            double x = 200 * Double.parseDouble(xy[1]) - 100, y = 200 * Double.parseDouble(xy[2]) - 100;
            points.add(new JalralioPointF(200 + x * cos - y * sin, 200 + x * sin + y * cos));
        }
        return points.toArray(new JalralioPointF[0]);
    }

    private static JalralioPointF[] face5(double degrees) throws Exception {
        JalralioPointF[] p = face68(degrees);
        return new JalralioPointF[]{new JalralioPointF((p[36].x + p[39].x) / 2, (p[36].y + p[39].y) / 2),
                new JalralioPointF((p[42].x + p[45].x) / 2, (p[42].y + p[45].y) / 2), p[30], p[48], p[54]};
    }

    /** How far the roll turned from one pose to the other, in degrees within (-180, 180]. */
    private static double turn(FacePose from, FacePose to) {
        double turn = (to.roll - from.roll) % 360;
        return turn > 180 ? turn - 360 : turn <= -180 ? turn + 360 : turn;
    }

    @Test
    public void facePoseUtilRollIsTheEyeLineTiltInDegreesEitherWay() throws Exception {
        FacePose frontal = new FacePoseUtil().evaluatePose(face5(0));
        FacePose turned = new FacePoseUtil().evaluatePose(face5(10));
        FacePose turnedBack = new FacePoseUtil().evaluatePose(face5(-10));
        assertEquals(0, frontal.roll, 1);
        assertEquals(10, turned.roll, 1);
        assertEquals(10, turnedBack.roll, 1);
        assertEquals(frontal.yaw, turned.yaw, 1);
    }

    @Test
    public void pnpEstimatorsFollowAnInPlaneTurn() throws Exception {
        FacePosePnp.Init();
        assertEquals(10, turn(FacePosePnp.evaluatePose(face68(0)), FacePosePnp.evaluatePose(face68(10))), 1);
        assertEquals(-10, turn(FacePosePnp.evaluatePose(face68(0)), FacePosePnp.evaluatePose(face68(-10))), 1);
        HeadPosePnp head = HeadPosePnp.getInstance();
        for (int points : new int[]{68, 14, 6}) {
            assertEquals(10, turn(head.evaluatePose(IMAGE, face68(0), points), head.evaluatePose(IMAGE, face68(10), points)), 2);
            assertEquals(10, turn(head.evaluatePose2(IMAGE, face68(0), points), head.evaluatePose2(IMAGE, face68(10), points)), 2);
            assertEquals(10, turn(head.evaluatePose3(IMAGE, face68(0), points), head.evaluatePose3(IMAGE, face68(10), points)), 2);
        }
        FacePose frontal = head.evaluatePose(IMAGE, face68(0), 68);
        assertEquals(0, frontal.roll, 1);
        assertEquals(0, frontal.yaw, 2);
        // evaluatePose3's camera looks at the image centre too: a face there looks straight at it
        FacePose frontal3 = head.evaluatePose3(IMAGE, face68(0), 68);
        assertEquals(frontal.yaw, frontal3.yaw, 2);
        assertEquals(frontal.pitch, frontal3.pitch, 5);
        // Any other number of points solves nothing: the starting pose comes back whatever the points.
        assertEquals(0, turn(head.evaluatePose3(IMAGE, face68(0), 5), head.evaluatePose3(IMAGE, face68(10), 5)), 0);
    }

    @Test
    public void headPosePnpInitUndistortsTheLandmarksWithAllFiveCoefficients() throws Exception {
        // a small face in the lower right corner of IMAGE, where the lens bends the most
        JalralioPointF[] face = face68(0);
        Point3[] rays = new Point3[face.length];
        for (int i = 0; i < face.length; i++) {
            face[i] = new JalralioPointF(330 + 0.6 * (face[i].x - 200), 330 + 0.6 * (face[i].y - 200));
            rays[i] = new Point3((face[i].x - 200) / 400, (face[i].y - 200) / 400, 1);
        }
        HeadPosePnp head = HeadPosePnp.getInstance();
        // until Init, the landmarks are taken as seen through a perfect lens
        FacePose perfectLens = head.evaluatePose(IMAGE, face, 68);
        // the same face through the calibrated lens that Init sets, on the camera evaluatePose builds for IMAGE
        Mat camera = new Mat(3, 3, CvType.CV_64FC1);
        camera.put(0, 0, 400, 0, 200, 0, 400, 200, 0, 0, 1);
        MatOfPoint2f seen = new MatOfPoint2f();
        Calib3d.projectPoints(new MatOfPoint3f(rays), Mat.zeros(3, 1, CvType.CV_64FC1), Mat.zeros(3, 1, CvType.CV_64FC1), camera,
                new MatOfDouble(7.0834633684407095e-002, 6.9140193737175351e-002, 0, 0, -1.3073460323689292e+000), seen);
        Point[] bent = seen.toArray();
        for (int i = 0; i < face.length; i++)
            face[i] = new JalralioPointF(bent[i].x, bent[i].y);
        HeadPosePnp.Init();
        FacePose calibrated = head.evaluatePose(IMAGE, face, 68);
        assertEquals(perfectLens.yaw, calibrated.yaw, 1);
        assertEquals(perfectLens.pitch, calibrated.pitch, 1);
    }
}
