/*
 * Fixed settings for face handling: minimum face size, liveness threshold, feature vector length,
 * and camera preview and image dimensions.
 */
package com.lannelix.faceengine.util;

/**
 * 常量设置
 */
public class FaceUtil {

    public static final int MIN_FACE_SIZE = 80;          // 最小人脸尺寸
    public final static float SILENT_FACE_ANTI_SPOOFING_THRESHOLD = 0.99f;    // 活体识别阈值
    public static final int CAMERA_PREVIEW_HEIGHT = 960;                       // 预览高度
    public static final int CAMERA_PREVIEW_WIDTH = 1280;                       // 预览宽度
    public static final int MIN_FEATURE_LENGTH = 512;                   // 特征向量长度
    /**
     * The image width and height are the preview dimensions swapped.
     */
    public static final int IMAGE_WIDTH = 960;                      // 图片宽度
    public static final int IMAGE_HEIGHT = 1280;                     // 图片高度
}
