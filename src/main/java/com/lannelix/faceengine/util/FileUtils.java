/*
 * Copies assets or streams into files and saves OpenCV images as PNG files. copyFromAsset opens an
 * asset and passes it to copyInStreamToFile. That method runs the private chunked copy loop and
 * closes both streams. saveImgage converts a Mat to a Bitmap before compressing it to disk.
 */
package com.lannelix.faceengine.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * 文件操作类
 */
public class FileUtils {

    public static void copyFromAsset(Context context, String assetPath, File targetFile, boolean isMandatory) {
        // An existing target is kept unless isMandatory forces the copy.
        if (!targetFile.exists() || isMandatory) {
            try {
                // createNewFile returns false without error for an existing file; the later
                // FileOutputStream truncates it anyway.
                targetFile.createNewFile();
                InputStream inStream = context.getAssets().open(assetPath);
                copyInStreamToFile(inStream, targetFile);
            } catch (IOException e) {
                // Failures are only logged; the partial target is removed, so the next call copies again.
                e.printStackTrace();
                targetFile.delete();
            }
        }
    }

    public static void copyInStreamToFile(InputStream inStream, File targetFile) throws IOException {
        FileOutputStream outStream = new FileOutputStream(targetFile);
        try {
            copyFile(inStream, outStream);
            outStream.flush();
        } finally {
            // Both streams are closed even when the copy throws, so the caller's input stream is
            // consumed here.
            inStream.close();
            outStream.close();
        }
    }

    private static void copyFile(InputStream inStream, OutputStream outStream) throws IOException {
        byte[] buffer = new byte[1024];

        while (true) {
            int byteRead;
            // read returns -1 at end of stream and may return fewer than 1024 bytes, so only
            // byteRead bytes are written.
            if ((byteRead = inStream.read(buffer)) == -1) {
                return;
            }
            outStream.write(buffer, 0, byteRead);
        }
    }

    // 保存图片至本地文件夹  MAT 图片， Path 路径
    public void saveImgage(Mat imm, String path, String name) {
        // 转化为bitmap
        Mat tempImage = imm.clone(); // 复制Mat
        // The conversion runs on the clone, so the caller's Mat is left unchanged.
        Imgproc.cvtColor(tempImage, tempImage, Imgproc.COLOR_RGB2BGRA);
        Bitmap bitmap = Bitmap.createBitmap(tempImage.cols(), tempImage.rows(), Bitmap.Config.ARGB_8888); // 需要长，宽，位深信息生成空bitmap
        Utils.matToBitmap(tempImage, bitmap); // Mat 图像转化为Bitmap

        // 保存
        File file = new File(path, name);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
