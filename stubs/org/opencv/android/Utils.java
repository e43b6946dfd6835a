// Stand-in for OpenCV's Android-only Utils class, whose natives exist only in Android builds of
// OpenCV: copies pixels between a Bitmap and a Mat through the Bitmap's ARGB pixel array.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** Fills mat with the bitmap's pixels as RGBA, CV_8UC4, rows x cols = height x width. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes a 1-channel (grey), 3-channel (RGB) or 4-channel (RGBA) Mat of the bitmap's size into it. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        Mat rgbaMat = new Mat();
        if (mat.channels() == 1)
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
        else if (mat.channels() == 3)
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_RGB2RGBA);
        else
            mat.copyTo(rgbaMat);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (rgbaMat.cols() != width || rgbaMat.rows() != height)
            throw new IllegalArgumentException("Mat and Bitmap sizes differ");
        byte[] rgba = new byte[width * height * 4];
        rgbaMat.get(0, 0, rgba);
        rgbaMat.release();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
                    | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
