package com.jalralio.sdk;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * 图像数据结构<br>
 * 该结构体用于保存待检测图像的数据，图像通道的排列顺序为BGR，按行排列<br>
 * 例如：<br>
 * <ol>
 * <li> 单通道图像大小为(w, h)，则data的大小为w * h，且:</li>
 * <ul>
 * <li>data[0]为第0行第0列的像素值。</li>
 * <li>data[w + 1]为第1行第1列的像素值。</li>
 * </ul>
 * <li> 三通道图像大小为(w, h)，则data的大小为w * h * 3，且：</li>
 * <ul>
 * <li>data[0], data[1], data[2]为第0行第0列的像素值，分别对应B、G和R通道。</li>
 * <li>data[(w + 1) * 3 + 0], data[(w + 1) * 3 + 1], data[(w + 1) * 3 + 2]为第1行第1列的像素值，分别对应B、G和R通道。</li>
 * </ul>
 * </ol>
 */
public class JalralioImageData {
    /**
     * 图像数据
     */
    public byte[] data;

    public int width;    // 图像宽度
    public int height;    // 图像高度
    public int channels;    // 图像通道数

    /**
     * 创建图片大小
     *
     * @param width    图片宽度
     * @param height   图片高度
     * @param channels 通道数
     */

    public JalralioImageData(int width, int height, int channels) {
        // The buffer holds width*height*channels bytes; 640x480x3 gives 921600. The int product
        // can overflow for huge sizes.
        data = new byte[width * height * channels];
        this.width = width;
        this.height = height;
        this.channels = channels;
    }

    public JalralioImageData(int width, int height) {
        // Single channel, so a 640x480 image gets 307200 bytes.
        this(width, height, 1);
    }

    /**
     * 从yuv数据中创建图片
     *
     * @param data     yuv图片源数据
     * @param width    图片宽度
     * @param height   图片高度
     * @param channels 图片通道数
     */

    public JalralioImageData(byte[] data, int width, int height, int channels) {
        // The output is sized from channels, while the conversion below always yields 3 bytes per
        // pixel.
        this.data = new byte[width * height * channels];
        this.width = width;
        this.height = height;
        this.channels = channels;
        Mat yuvMat = new Mat(height / 2 + height, width, CvType.CV_8UC1);
        // NV21 input carries width*height*3/2 bytes; 640x480 gives 460800.
        yuvMat.put(0, 0, data);
        Mat sourceMat = new Mat(width, height, CvType.CV_8UC3);
        Imgproc.cvtColor(yuvMat, sourceMat, Imgproc.COLOR_YUV2BGR_NV21);
        sourceMat.get(0, 0, this.data);
        // Releasing frees native Mat memory now instead of waiting for the garbage collector.
        sourceMat.release();
        yuvMat.release();
    }

    /**
     * Reuses the existing data buffer and width/height, so the input must be NV21 at the size
     * given at construction.
     */
    public void setData(byte[] image) {
        Mat yuvMat = new Mat(this.height + this.height / 2, this.width, CvType.CV_8UC1);
        yuvMat.put(0, 0, image);
        Mat sourceMat = new Mat(this.width, this.height, CvType.CV_8UC3);
        Imgproc.cvtColor(yuvMat, sourceMat, Imgproc.COLOR_YUV2BGR_NV21);
        sourceMat.get(0, 0, this.data);
        sourceMat.release();
        yuvMat.release();
    }

    /**
     * 创建位图对象
     *
     * @param bitmap 位图对象
     */
    public JalralioImageData(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Mat rgbaMat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC1);
        // bitmapToMat yields a 4-channel RGBA Mat whatever type was allocated above.
        Utils.bitmapToMat(bitmap, rgbaMat);
        // Always 3 channels, since alpha is dropped below.
        data = new byte[width * height * 3];
        this.width = width;
        this.height = height;
        this.channels = 3;
        Mat sourceMat = new Mat(width, height, CvType.CV_8UC3);
        Imgproc.cvtColor(rgbaMat, sourceMat, Imgproc.COLOR_RGBA2BGR);
        sourceMat.get(0, 0, this.data);
        sourceMat.release();
        rgbaMat.release();
    }

}
