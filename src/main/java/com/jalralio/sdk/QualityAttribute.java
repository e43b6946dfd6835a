/*
 * Names the face quality attributes and gives each a fixed integer code from 0 to 5, read through
 * getValue.
 */
package com.jalralio.sdk;

public enum QualityAttribute {
    BRIGHTNESS(0),         // 亮度
    CLARITY(1),            // 清晰度（模糊）
    INTEGRITY(2),          // 完整度
    POSE(3),               // 姿态(PitchYaw)
    RESOLUTION(4),         // 分辨率
    POSE_EX(5);
    private int value = 0;

    QualityAttribute(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
