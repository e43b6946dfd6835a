/*
 * Pairs a face's quality levels with its float feature vector.
 */
package com.lannelix.faceengine.bean;

public class FaceFeatureQuality {
    /**
     * 人脸质量检测评分
     */
    public FaceQuality face_quality;
    /**
     * 人脸特征列表
     */
    public float[] feature;
}
