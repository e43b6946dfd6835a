/*
 * Estimates pitch, yaw and roll in whole degrees by fitting fourteen of 68 image landmarks to a
 * fixed 3D face model with OpenCV's solvePnP. Init fills the static camera matrix, distortion
 * coefficients and model points. It must run before evaluatePose, because object_pts and
 * dist_coeffs stay null until then. evaluatePose solves for the rotation, converts it to Euler
 * angles and rounds each one.
 */
package com.lannelix.faceengine.core;

import com.jalralio.sdk.JalralioPointF;
import com.lannelix.faceengine.bean.FacePose;

import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;

public class FacePosePnp {

    private static MatOfDouble dist_coeffs;        // Distortion coefficients
    /**
     * Row-major layout [fx 0 cx; 0 fy cy; 0 0 1]: both focal lengths are about 653.08 and the
     * principal point is (319.5, 239.5).
     */
    private static double[] K = {6.5308391993466671e+002, 0.0, 3.1950000000000000e+002,
            0.0, 6.5308391993466671e+002, 2.3950000000000000e+002,
            0.0, 0.0, 1.0};//内参
    /**
     * Coefficients in OpenCV's k1, k2, p1, p2, k3 order; both tangential terms are zero.
     */
    private static double[] D = {7.0834633684407095e-002, 6.9140193737175351e-002, 0.0, 0.0, -1.3073460323689292e+000};//畸变系数

    /**
     * Reassigned by each evaluatePose call, so it holds only the latest image points.
     */
    private static MatOfPoint2f image_pts;
    private static MatOfPoint3f object_pts;
    private static Mat cam_matrix = new Mat(3, 3, CvType.CV_64FC1);
    private static Mat dist_coeffs_mat = new Mat(5, 1, CvType.CV_64FC1);

    //初始化内参和畸变系数
    public static void Init() {
        cam_matrix.put(0, 0, K);
        dist_coeffs_mat.put(0, 0, D);
        dist_coeffs = new MatOfDouble(dist_coeffs_mat);

        //预设三维模型坐标系
        Point3[] modelPoints = {
                new Point3(6.825897, 6.760612, 4.402142),
                new Point3(1.330353, 7.122144, 6.903745),
                new Point3(-1.330353, 7.122144, 6.903745),
                new Point3(-6.825897, 6.760612, 4.402142),
                new Point3(5.311432, 5.485328, 3.987654),
                new Point3(1.789930, 5.393625, 4.413414),
                new Point3(-1.789930, 5.393625, 4.413414),
                new Point3(-5.311432, 5.485328, 3.987654),
                new Point3(2.005628, 1.409845, 6.165652),
                new Point3(-2.005628, 1.409845, 6.165652),
                new Point3(2.774015, -2.080775, 5.048531),
                new Point3(-2.774015, -2.080775, 5.048531),
                new Point3(0.000000, -3.116408, 6.097667),
                new Point3(0.000000, -7.415691, 4.070434)
        };
        // solvePnP pairs model and image points by index, so this order must match mImgPoints.
        object_pts = new MatOfPoint3f(modelPoints);
    }

    //根据给出的人脸68点坐标，估算姿态角
    public static FacePose evaluatePose(JalralioPointF[] points) {
        //根据人脸68点检测定位结果中提取14个角点对应的二维坐标
        Point[] mImgPoints = {
                new Point(points[17].x, points[17].y),
                new Point(points[21].x, points[21].y),
                new Point(points[22].x, points[22].y),
                new Point(points[26].x, points[26].y),
                new Point(points[36].x, points[36].y),
                new Point(points[39].x, points[39].y),
                new Point(points[42].x, points[42].y),
                new Point(points[45].x, points[45].y),
                new Point(points[31].x, points[31].y),
                new Point(points[35].x, points[35].y),
                new Point(points[48].x, points[48].y),
                new Point(points[54].x, points[54].y),
                new Point(points[57].x, points[57].y),
                new Point(points[8].x, points[8].y)
        };
        // The indices reach 57, so points needs at least 58 entries or an
        // ArrayIndexOutOfBoundsException is thrown.
        image_pts = new MatOfPoint2f(mImgPoints);

        //调用opencv库函数solvePnP，计算姿态角
        Mat rvec = new Mat(3, 1, CvType.CV_64FC1);
        Mat rmat = new Mat(3, 3, CvType.CV_64FC1);
        Mat tvec = new Mat(3, 1, CvType.CV_64FC1);
        Mat proj_matrix = new Mat(3, 4, CvType.CV_64FC1);
        Mat euler_angles = new Mat(3, 1, CvType.CV_64FC1);
        Mat cameraMatrix = new Mat(3, 3, CvType.CV_64FC1);
        Mat rotmat = new Mat(3, 3, CvType.CV_64FC1);
        Mat transvect = new Mat(3, 1, CvType.CV_64FC1);

        // rvec comes back as a Rodrigues rotation vector, and Rodrigues expands it into the 3x3
        // matrix rmat.
        Calib3d.solvePnP(object_pts, image_pts, cam_matrix, dist_coeffs, rvec, tvec);
        Calib3d.Rodrigues(rvec, rmat);
        List<Mat> list = new ArrayList<>();
        list.add(rmat);
        list.add(tvec);
        // Joining them as [R | t] forms the 3x4 matrix that decomposeProjectionMatrix takes; only
        // its euler_angles output, in degrees, is read.
        Core.hconcat(list, proj_matrix);
        Calib3d.decomposeProjectionMatrix(proj_matrix, cameraMatrix, rotmat, transvect, new Mat(), new Mat(), new Mat(), euler_angles);

        //返回计算结果
        FacePose pose = new FacePose();
        // The rows hold rotations about the x, y and z axes, taken here as pitch, yaw and roll.
        double pitch = euler_angles.get(0, 0)[0];
        double yaw = euler_angles.get(1, 0)[0];
        double roll = euler_angles.get(2, 0)[0];
        // Math.round gives whole degrees, e.g. 12.6 becomes 13.0 and -2.5 becomes -2.0.
        pose.roll = Math.round(roll);
        pose.yaw = Math.round(yaw);
        pose.pitch = Math.round(pitch);
        return pose;
    }

}
