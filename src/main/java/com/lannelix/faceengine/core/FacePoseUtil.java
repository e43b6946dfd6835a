/*
 * Estimates a rough pose from at least five 2D points using plane geometry alone. Points 0 and 1,
 * and points 3 and 4, are averaged into two centres joined by a Line. Point 2's distance from that
 * line gives yaw, the offset of its foot from the centres' midpoint gives pitch, and the direction
 * from point 0 to point 1 gives roll.
 */
package com.lannelix.faceengine.core;

import com.jalralio.sdk.JalralioPointF;
import com.lannelix.faceengine.bean.FacePose;

/**
 * 人脸姿态估算工具类
 */
public class FacePoseUtil {

    private final double DBL_EPSILON = 2.2204460492503131e-016;

    /**
     * Represents the line a*x + b*y + c = 0 through p1 and p2; substituting p1 gives zero. As a
     * non-static inner class it reads DBL_EPSILON from its enclosing instance.
     */
    class Line {
        double a = 0;
        double b = 0;
        double c = 0;

        public Line(JalralioPointF p1, JalralioPointF p2) {
            a = p2.y - p1.y;
            b = p1.x - p2.x;
            c = p1.y * (p2.x - p1.x) - p1.x * (p2.y - p1.y);
        }

        /**
         * 计算直线与点的距离
         *
         * @param p
         * @return
         */
        double distance(JalralioPointF p) {
            // If p1 and p2 coincided, a and b are both zero and the result is NaN or infinite.
            return Math.abs(a * p.x + b * p.y + c) / Math.sqrt(a * a + b * b);
        }

        /**
         * 计算直线的垂点坐标
         *
         * @param p
         * @return
         */
        JalralioPointF projection(JalralioPointF p) {
            JalralioPointF result = new JalralioPointF();
            // A near-zero a means a horizontal line y = -c/b, so the foot keeps p.x; a near-zero b
            // means a vertical line x = -c/a, so it keeps p.y.
            if (near_zero(a)) {
                result.x = p.x;
                result.y = -c / b;
                return result;
            } else if (near_zero(b)) {
                result.x = -c / a;
                result.y = p.y;
                return result;
            } else {
                // Otherwise the line y = k*x + y0 (k = -a/b, y0 = -c/b) is intersected with the
                // perpendicular through p. For y = x and p = (2, 0), x = 2 / 2 = 1 and y = -(1 -
                // 2) = 1.
                double kLine1 = -a / b;
                JalralioPointF pLine1 = new JalralioPointF();
                pLine1.x = 0;
                pLine1.y = -c / b;
                JalralioPointF Proj = new JalralioPointF();
                Proj.x = 0;
                Proj.y = 0;
                Proj.x = (float) ((p.x / kLine1 + p.y - pLine1.y) / (1.0 / kLine1 + kLine1));
                Proj.y = (float) (-1.0 / kLine1 * (Proj.x - p.x) + p.y);
                return Proj;
            }
        }

        boolean near_zero(double val) {
            // Compares |val| against double machine epsilon, about 2.2e-16.
            return val <= DBL_EPSILON && -val <= DBL_EPSILON;
        }
    }

    /**
     * 加法
     *
     * @param p1
     * @param p2
     * @return
     */
    private static JalralioPointF PointAdd(JalralioPointF p1, JalralioPointF p2) {
        JalralioPointF p = new JalralioPointF();
        p.x = p1.x + p2.x;
        p.y = p1.y + p2.y;
        return p;
    }

    /**
     * 差法
     *
     * @param p1
     * @param p2
     * @return
     */
    private static JalralioPointF PointMinus(JalralioPointF p1, JalralioPointF p2) {
        JalralioPointF p = new JalralioPointF();
        p.x = p1.x - p2.x;
        p.y = p1.y - p2.y;
        return p;
    }

    /**
     * 点除数
     *
     * @param p1
     * @param divisor
     * @return
     */
    private static JalralioPointF PointDivide(JalralioPointF p1, double divisor) {
        JalralioPointF p = new JalralioPointF();
        p.x = p1.x / divisor;
        p.y = p1.y / divisor;
        return p;
    }


    /**
     * 点乘数
     *
     * @param p1
     * @param multiplier
     * @return
     */
    private static JalralioPointF PointMultiply(JalralioPointF p1, double multiplier) {
        JalralioPointF p = new JalralioPointF();
        p.x = p1.x * multiplier;
        p.y = p1.y * multiplier;
        return p;
    }

    /**
     * 计算两点的距离
     *
     * @param p1
     * @param p2
     * @return
     */
    private static double PointDistance(JalralioPointF p1, JalralioPointF p2) {
        double result = 0;
        double x = p1.x - p2.x;
        double y = p1.y - p2.y;
        result = Math.sqrt(x * x + y * y);
        return result;
    }

    public FacePose evaluatePose(JalralioPointF[] points) {
        FacePose pose_face = null;
        JalralioPointF leftEyeCenter = PointDivide(PointAdd(points[0], points[1]), 2);
        JalralioPointF rightEyeCenter = PointDivide(PointAdd(points[3], points[4]), 2);
        Line eyes_line = new Line(leftEyeCenter, rightEyeCenter);

        //计算roll
        JalralioPointF tmp_pts = PointMinus(points[1], points[0]);
        // Multiplying by 180 here and dividing by 180 below cancel out, leaving the absolute angle
        // in radians, from 0 to π.
        double roll = Math.atan2(tmp_pts.y, tmp_pts.x) * 180;
        roll = Math.abs(roll);
        roll /= 180;

        //计算yaw
        double tmp_p1 = eyes_line.distance(points[2]);
        // The yaw ratio is the distance of points[2] from the centre line over the length from
        // points[0] to points[1].
        double tmp_p2 = PointDistance(points[0], points[1]);
        double yaw = tmp_p1 / tmp_p2;
        //计算pitch
        tmp_p1 = PointDistance(eyes_line.projection(points[2]), PointAdd(PointMultiply(leftEyeCenter, 0.5F), PointMultiply(rightEyeCenter, 0.5F)));
        tmp_p2 = PointDistance(leftEyeCenter, rightEyeCenter);

        double pitch = tmp_p1 / tmp_p2;
        pose_face = new FacePose();
        // The ratios are read as radians: a pitch ratio of 10/60 ≈ 0.1667 gives 9.55 degrees,
        // which rounds to 10.
        pose_face.roll = Math.round(roll * 180 / Math.PI);
        pose_face.yaw = Math.round(yaw * 180 / Math.PI);
        pose_face.pitch = Math.round(pitch * 180 / Math.PI);
        return pose_face;
    }

}
