/*
 * Choice of compute device, with a single constant, JALRALIO_DEVICE_AUTO.
 */
package com.jalralio.sdk;

/**
 * 计算设备
 */
public enum JalralioDevice {
    JALRALIO_DEVICE_AUTO
}
