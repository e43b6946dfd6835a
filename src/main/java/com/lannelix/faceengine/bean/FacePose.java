/*
 * Holds a face's yaw, pitch and roll angles as doubles.
 */
package com.lannelix.faceengine.bean;

public class FacePose {
    public double yaw;
    public double pitch;
    public double roll;
}
