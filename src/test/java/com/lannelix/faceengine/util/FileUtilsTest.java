/*
 * Checks FileUtils on real files in a JUnit temporary folder under Robolectric: copying a bundled
 * asset to a target file, copying a stream to a file, and saving an OpenCV Mat as a PNG that
 * Android then decodes. Each test compares what was written with what went in, byte for byte or
 * pixel by pixel.
 */
package com.lannelix.faceengine.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyFromAssetCopiesWhenMissingOrMandatory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The expected bytes are read straight from the source tree, so they do not depend on the
        // copy under test.
        byte[] asset = Files.readAllBytes(Paths.get("src/main/assets/face_detector.csta"));
        File target = new File(folder.getRoot(), "face_detector.csta");
        // The target does not exist yet, so even with the flag false the asset is copied.
        FileUtils.copyFromAsset(context, "face_detector.csta", target, false);
        assertArrayEquals(asset, Files.readAllBytes(target.toPath()));

        // A marker overwrites the copy: with the flag false the existing file must be left as it
        // is, and with true it must be replaced by the asset again.
        Files.write(target.toPath(), "kept".getBytes());
        FileUtils.copyFromAsset(context, "face_detector.csta", target, false);
        assertEquals("kept", new String(Files.readAllBytes(target.toPath())));
        FileUtils.copyFromAsset(context, "face_detector.csta", target, true);
        assertArrayEquals(asset, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void copyInStreamToFileCopiesEveryByteAcrossBuffers() throws Exception {
        // 3000 bytes whose pattern (i * 7 cut to a byte) repeats only every 256 bytes, so a
        // dropped or doubled block changes the length or shifts the pattern.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        File target = folder.newFile();
        FileUtils.copyInStreamToFile(new ByteArrayInputStream(data), target);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void saveImgageWritesTheBgrMatAsAPng() {
        // Mat needs the OpenCV natives loaded before one can be built.
        System.loadLibrary("opencv_java3");
        // Scalar(0, 0, 255) is pure red in BGR order; 4 rows by 6 columns must come back as a
        // bitmap 6 wide and 4 high.
        Mat red = new Mat(4, 6, CvType.CV_8UC3, new Scalar(0, 0, 255));
        new FileUtils().saveImgage(red, folder.getRoot().getPath(), "red.png");
        Bitmap png = BitmapFactory.decodeFile(new File(folder.getRoot(), "red.png").getPath());
        assertEquals(6, png.getWidth());
        assertEquals(4, png.getHeight());
        // The bottom-right pixel (5, 3) must be opaque red, which fails if the blue and red
        // channels were swapped.
        assertEquals(Color.RED, png.getPixel(5, 3));
    }
}
