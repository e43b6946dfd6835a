package com.lannelix.faceengine.util;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * 相机帧转位图
 */
public class BitmapUtils {

    /**
     * Decodes an NV21 camera frame into a width x height ARGB bitmap, in the frame's own
     * coordinates, so the face rectangles found in the same frame apply to it as they are.
     */
    public static Bitmap fromData(byte[] nv21, int width, int height) {
        return fromData(nv21, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Same frame and coordinates, in the lighter RGB_565 format used for thumbnails.
     */
    public static Bitmap fromDataThumb(byte[] nv21, int width, int height) {
        return fromData(nv21, width, height, Bitmap.Config.RGB_565);
    }

    private static Bitmap fromData(byte[] nv21, int width, int height, Bitmap.Config config) {
        Mat yuvMat = new Mat(height + height / 2, width, CvType.CV_8UC1);
        yuvMat.put(0, 0, nv21);
        Mat rgbaMat = new Mat();
        Imgproc.cvtColor(yuvMat, rgbaMat, Imgproc.COLOR_YUV2RGBA_NV21);
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Utils.matToBitmap(rgbaMat, bitmap);
        rgbaMat.release();
        yuvMat.release();
        return bitmap;
    }
}
