/*
 * Mutable point with double coordinates; the no-argument constructor leaves both at 0.
 */
package com.jalralio.sdk;

/**
 * 二维点坐标
 */
public class JalralioPointF {
    public double x;
    public double y;

    public JalralioPointF() {
    }

    public JalralioPointF(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
