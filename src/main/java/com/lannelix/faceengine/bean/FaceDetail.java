/*
 * Groups one face's rectangle, pose angles, landmark points and integer gender result.
 */
package com.lannelix.faceengine.bean;

import com.jalralio.sdk.JalralioPointF;
import com.jalralio.sdk.JalralioRect;

public class FaceDetail {
    public JalralioRect faceRect;//人脸外框
    /**
     * 姿态
     */
    public FacePose facePose;
    /**
     * 人脸关键点位置
     */
    public JalralioPointF[] points;
    /**
     * 性别预测结果
     */
    public int gender;

}
