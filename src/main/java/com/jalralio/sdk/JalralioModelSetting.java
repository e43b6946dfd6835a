/*
 * Plain holder of an id, a model string array and a device, which the wrapper constructors pass to
 * construct.
 */
package com.jalralio.sdk;

/**
 * 模型设置：模型文件路径与计算设备
 */
public class JalralioModelSetting {
    public int id;
    public String[] model;
    public JalralioDevice device;

    public JalralioModelSetting(int id, String[] model, JalralioDevice device) {
        this.id = id;
        this.model = model;
        this.device = device;
    }
}
