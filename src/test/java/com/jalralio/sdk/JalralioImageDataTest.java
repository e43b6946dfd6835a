/*
 * Checks that JalralioImageData turns both an NV21 frame and a bitmap into rows of packed 3-byte
 * BGR pixels, using an 8x4 picture split into two colours. It also checks that setData replaces
 * the pixels of an existing image. The OpenCV Java library is loaded once before the tests, since
 * Photos.nv21 builds its frames with it.
 */
package com.jalralio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lannelix.faceengine.Photos;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JalralioImageDataTest {

    /**
     * Expected pixels in B, G, R order, so Color.RED reads as {0, 0, 255}.
     */
    private static final int[] RED = {0, 0, 255};
    private static final int[] BLUE = {255, 0, 0};

    @BeforeClass
    public static void loadOpenCv() {
        System.loadLibrary("opencv_java3");
    }

    /** An 8x4 picture, its left half one colour and its right half another. */
    private static Bitmap halves(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 8; x++)
                bitmap.setPixel(x, y, x < 4 ? left : right);
        return bitmap;
    }

    /** The B, G, R bytes of pixel (x, y), rows of width pixels. */
    private static int[] bgr(JalralioImageData image, int x, int y) {
        // Byte offset of a pixel: (3, 1) in an 8-wide image starts at (1*8 + 3)*3 = 33. The & 0xff
        // turns signed bytes back into 0..255.
        int i = (y * image.width + x) * 3;
        return new int[]{image.data[i] & 0xff, image.data[i + 1] & 0xff, image.data[i + 2] & 0xff};
    }

    private static void assertNear(int[] expected, int[] actual) {
        for (int c = 0; c < 3; c++)
            assertEquals(expected[c], actual[c], 12);
    }

    @Test
    public void fromNv21FrameAndSetDataGiveBgrRowsOfTheFrame() {
        JalralioImageData image = new JalralioImageData(Photos.nv21(halves(Color.RED, Color.BLUE)), 8, 4, 3);
        assertEquals(8 * 4 * 3, image.data.length);
        // Columns 3 and 4 sit on either side of the colour edge. Because 4 is even, each 2x2
        // chroma block stays inside one half.
        for (int y = 0; y < 4; y++) {
            assertNear(RED, bgr(image, 3, y));
            assertNear(BLUE, bgr(image, 4, y));
        }
        image.setData(Photos.nv21(halves(Color.BLUE, Color.RED)));
        assertNear(BLUE, bgr(image, 0, 3));
        assertNear(RED, bgr(image, 7, 0));
    }

    @Test
    public void fromBitmapDropsAlphaAndKeepsBgrOrder() {
        JalralioImageData image = new JalralioImageData(halves(Color.RED, Color.BLUE));
        assertEquals(8, image.width);
        assertEquals(4, image.height);
        assertEquals(3, image.channels);
        assertEquals(8 * 4 * 3, image.data.length);
        // Exact equality here, unlike the NV21 case, which allows 12 levels a channel.
        assertArrayEquals(RED, bgr(image, 3, 3));
        assertArrayEquals(BLUE, bgr(image, 4, 0));
    }
}
