package com.lannelix.faceengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/** Test photos (src/test/data) and the camera frames a phone would give of them. */
public class Photos {

    public static String path(String name) {
        return "src/test/data/" + name;
    }

    public static Bitmap load(String path) {
        return BitmapFactory.decodeFile(path.contains("/") ? path : path(path));
    }

    /** The NV21 frame (Y plane, then interleaved V and U at half size) of a bitmap of even size. */
    public static byte[] nv21(Bitmap bitmap) {
        Mat rgba = new Mat();
        Mat i420 = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Imgproc.cvtColor(rgba, i420, Imgproc.COLOR_RGBA2YUV_I420);
        byte[] planes = new byte[(int) i420.total()];
        i420.get(0, 0, planes);
        int luma = bitmap.getWidth() * bitmap.getHeight();
        byte[] frame = new byte[planes.length];
        System.arraycopy(planes, 0, frame, 0, luma);
        for (int i = 0; i < luma / 4; i++) {
            frame[luma + 2 * i] = planes[luma + luma / 4 + i];
            frame[luma + 2 * i + 1] = planes[luma + i];
        }
        return frame;
    }
}
