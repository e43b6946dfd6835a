package com.lannelix.faceengine.bean;

/**
 * 检测模式
 */
public enum DetectMode {
    /**
     * 普通模式
     */
    Normal,
    /**
     * 单人模式
     */
    OneFace
}
