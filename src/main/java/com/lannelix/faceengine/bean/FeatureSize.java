package com.lannelix.faceengine.bean;

/**
 * 人脸特征大小
 */
public enum FeatureSize {
    /**
     * 轻量级
     */
    Light,
    /**
     * 标准
     */
    Normal,
    /**
     * 戴口罩专用
     */
    Mask

}
