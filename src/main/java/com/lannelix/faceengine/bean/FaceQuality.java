package com.lannelix.faceengine.bean;

/**
 * 人脸质量评价分级
 */
public class FaceQuality {
    /**
     * 质量等级（姿态）
     */
    public int pose_level;
    /**
     * 质量等级（亮度）
     */
    public int brightness_level;
    /**
     * 质量等级（清晰度-模糊）
     */
    public int clearity_level;
    /**
     * 质量等级（完整度）
     */
    public int integrity_level;
    /**
     * 质量等级（姿态-扩展）
     */
    public int poseex_level;
}
