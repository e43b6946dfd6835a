/*
 * Keeps one bitmap in a static field shared process-wide.
 */
package com.lannelix.faceengine.util;

import android.graphics.Bitmap;

/**
 * 缓存图片
 */
public class CachedImage {
    public static Bitmap imageAfterBlink;
}
