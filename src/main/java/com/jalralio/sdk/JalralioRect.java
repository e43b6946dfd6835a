/*
 * Mutable integer rectangle: corner x and y, plus width and height.
 */
package com.jalralio.sdk;

/**
 * 人脸矩形框
 */
public class JalralioRect {
    public int x;
    public int y;
    public int width;
    public int height;
}
