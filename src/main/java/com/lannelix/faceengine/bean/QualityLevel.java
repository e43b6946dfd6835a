package com.lannelix.faceengine.bean;

/**
 * Same constants in the same order as com.jalralio.sdk.QualityLevel, so their ordinals line up.
 */
public enum QualityLevel {
    LOW,
    MEDIUM,
    HIGH,
}
