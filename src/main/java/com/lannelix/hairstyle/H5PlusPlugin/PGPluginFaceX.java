/*
 * Exposes face analysis to the web layer as a plugin. The host calls onStart first, which
 * initialises the shared FaceEngine singleton and the Gson instance. FaceDetect then reads an
 * image file and sets the engine's minimum face size from the image's shorter side. It detects
 * faces and fills a FaceResult from the first one, returning every outcome to the JS callback as
 * JSON. CalcFaceType turns landmark distances into a YFaceType ordinal through a chain of ratio
 * thresholds, and onStop releases the engine.
 */
package com.lannelix.hairstyle.H5PlusPlugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalralio.sdk.JalralioImageData;
import com.jalralio.sdk.JalralioPointF;
import com.jalralio.sdk.JalralioRect;
import com.lannelix.faceengine.bean.FaceDetail;
import com.lannelix.faceengine.core.FaceEngine;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.FileInputStream;
import java.io.Serializable;

import org.json.JSONArray;

public class PGPluginFaceX extends StandardFeature {

    /**
     * Kept so the error path in FaceDetect can re-initialise the engine with the same context.
     */
    private Context mContext;
    /**
     * Created only in onStart; FaceDetect's finally block needs it, so FaceDetect depends on
     * onStart having run.
     */
    private Gson gson;

    @Override
    public void onStart(Context context, Bundle bundle, String[] args){
        super.onStart(context,bundle,args);
        FaceEngine.getInstance().Init68(context);
        mContext = context;

        gson = new GsonBuilder().create();
    }

    @Override
    public void onStop() {
        FaceEngine.getInstance().Dispose();
        System.exit(0);
    }

    /**
     * Expects the callback id at index 0 and the image path at index 1. Each path ends in the
     * finally callback with JSUtil.OK, so failure is reported only through Code.
     */
    public void FaceDetect(IWebview pWebview,JSONArray array){
        String CallBackID = array.optString(0);
        FaceResult faceResult = new FaceResult();
        try {
            String filePath = array.optString(1);
            // A missing file throws here, and an undecodable file leaves faceBitmap null so
            // getWidth throws; both reach the catch and give Code -1.
            FileInputStream fis = new FileInputStream(filePath);
            Bitmap faceBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            JalralioImageData imageData = new JalralioImageData(faceBitmap);

            // For example, a 2000x1600 image gives min 1600, which falls in the 1500 band, so the
            // minimum face size is 100.
            int min = Math.min(faceBitmap.getWidth(),faceBitmap.getHeight());
            if(min>=2500){
                FaceEngine.getInstance().SetMinFaceSize(150);
            }
            else if(min>=1800){
                FaceEngine.getInstance().SetMinFaceSize(120);
            }
            else if(min>=1500){
                FaceEngine.getInstance().SetMinFaceSize(100);
            }
            else if(min>=1200){
                FaceEngine.getInstance().SetMinFaceSize(80);
            }
            else{
                FaceEngine.getInstance().SetMinFaceSize(40);
            }
            JalralioRect[] rect = FaceEngine.getInstance().Detect(imageData);
            // Returning still runs finally, so JS receives Code 1 with every other field left at
            // 0.
            if(rect.length <=0){
                faceResult.Code = 1;
                // the callback is sent in finally
                return;
            }
            // Only the first detected rectangle is analysed when several faces are found.
            FaceDetail fd = FaceEngine.getInstance().GetFaceDetail(imageData, rect[0]);
            // An engine gender of 0 maps to 1 and any other value to 2.
            if (fd.gender == 0) {
                faceResult.Gender = 1;
            } else {
                faceResult.Gender = 2;
            }
            faceResult.FaceX = fd.faceRect.x;
            faceResult.FaceY = fd.faceRect.y;
            faceResult.FaceWidth = fd.faceRect.width;
            faceResult.FaceHeight = fd.faceRect.height;
            faceResult.Roll = fd.facePose.roll;
            faceResult.Yaw = fd.facePose.yaw;
            faceResult.Pitch = 0;
            faceResult.FaceType = CalcFaceType(fd);
            faceResult.LeftEyeBrowX = (int)fd.points[19].x;
            faceResult.LeftEyeBrowY = (int)fd.points[19].y;
            faceResult.RightEyeBrowX = (int)fd.points[24].x;
            faceResult.RightEyeBrowY = (int)fd.points[24].y;
            // eyeY averages the y of the two brow points, and height is a third of the vertical
            // span from there to point 8.
            double eyeY = (fd.points[19].y + fd.points[24].y)/2.0;
            double height = (fd.points[8].y - eyeY)/3;

            // extend the face rectangle upwards when the brows sit too close to its top
            if(eyeY - fd.faceRect.y < height){
                // With brows at y 300 and point 8 at 600, height is 100. A faceRect.y of 250 gives
                // 50 < 100, so FaceY becomes 200 and FaceHeight becomes 400.
                faceResult.FaceY = (int)(eyeY-height);
                faceResult.FaceHeight = (int)(fd.points[8].y - faceResult.FaceY);
            }

            // Overwrites the width set earlier by scaling it by the cosine of roll in degrees; a
            // roll of 60 halves it.
            faceResult.FaceWidth = (int)(fd.faceRect.width * Math.cos(fd.facePose.roll * Math.PI / 180));
            faceResult.Code = 0;
        }
        catch (Exception e){
            e.printStackTrace();
            // Any exception restarts the engine so the next call does not reuse its state.
            FaceEngine.getInstance().Dispose();
            FaceEngine.getInstance().Init68(mContext);
            faceResult.Code = -1;
        }
        finally {
            JSUtil.execCallback(pWebview,CallBackID,gson.toJson(faceResult,FaceResult.class), JSUtil.OK,false);
        }
    }

    public void CallBack(IWebview pWebview,JSONArray array){
        String CallBackID = array.optString(0);
        JSUtil.execCallback(pWebview,CallBackID,"", JSUtil.OK,false);
    }

    /**
     * FaceType carries the ordinal, so the declaration order is the value JS receives.
     * CalcFaceType only returns Rectangle through Triangle, that is 1 to 7.
     */
    private enum YFaceType
    {
        Unspecified,       /* 未指定 */
        Rectangle,   /* 矩形脸 */
        Square,      /* 正方形脸 */
        Round,       /* 圆脸 */
        Heart,       /* 心形脸 */
        Oval,        /* 椭圆形脸 */
        Diamond,     /* 菱形脸 */
        Triangle,    /* 倒三角脸 */
        Unknown      /* 未知类型(无法计算) */
    }

    /**
     * Checks run in order and the first match wins. Zero distances give Infinity or NaN rather
     * than an exception, and NaN fails every comparison.
     */
    private int CalcFaceType(FaceDetail fd){
        JalralioPointF[] points = fd.points;
        // 返回人脸矩形略窄，原因是人脸矩形基于两眼睛作出，不包括额头和下巴的部分
        // 脸宽度
        double faceWidth = fd.faceRect.width;
        // 眼睛宽度
        double eyeWidth = ((points[36].x + points[39].x) / 2 - (points[42].x + points[45].x) / 2)*2;

        // 眼睛高度
        double eyeHeight = ((points[36].y + points[39].y) / 2 - (points[42].y + points[45].y) / 2)*2;
        // 眼睛直线长度
        double eyeLength = Math.sqrt(Math.pow(eyeHeight, 2) +  Math.pow(eyeWidth, 2));
        // 脸型长度
        double faceLength = Math.sqrt(Math.pow(points[14].y - points[2].y, 2) + Math.pow(points[14].x - points[2].x, 2));
        // 颧骨宽度
        double cheekWidth = Math.sqrt(Math.pow(points[12].y - points[4].y, 2) + Math.pow(points[12].x - points[4].x, 2));
        // 脸中心点
        double centerX = points[2].x + (points[14].x - points[2].x) / 2;
        double centerY = points[2].y + (points[14].y - points[2].y) / 2;
        //脸长度-鼻下或鼻中点
        double facePL = Math.sqrt(Math.pow(points[8].y - centerY, 2) + Math.pow(points[8].x - centerX, 2));
        // 脸中心点到第6点的距离
        double faceSideL = Math.sqrt(Math.pow(points[6].y - centerY, 2) + Math.pow(points[6].x - centerX, 2));
        // 长宽比定为1.1 不小于长宽比则为矩形脸
        double ratio = 1.1;
        // 长宽比例
        double widthHeightRatio = faceWidth / faceLength;

        double faceEyeRatio = faceLength / eyeLength;
        double faceCheekRatio = faceLength / cheekWidth;
        double lengthSideRatio = facePL / faceSideL;
        // Width at least 1.1 times the side-to-side landmark distance is classed as Rectangle
        // before any other test.
        if (widthHeightRatio >= ratio) {
            return YFaceType.Rectangle.ordinal();
        }
        if (faceEyeRatio < 1.08&&faceCheekRatio<1.08) {
            // With faceLength 200 and facePL 110, 110 / 100 = 1.1 < 1.16 gives Square; otherwise
            // it is Rectangle.
            if (facePL / (faceLength / 2) < 1.16)
            {
                return YFaceType.Square.ordinal();
            }
            return YFaceType.Rectangle.ordinal();
        }
        // 眼睛长度与颧骨宽度在1.2以内,认为脸颊是饱满的
        if (eyeLength / cheekWidth < 1.2)
        {
            // Distance from point 26 to point 4, relative to faceLength.
            double mouFacePRatio1 = Math.sqrt(Math.pow(points[26].y - points[4].y, 2) + Math.pow(points[26].x - points[4].x, 2)) / faceLength;
            if (mouFacePRatio1 >= 1.08&&lengthSideRatio < 1.06)
            {
                return YFaceType.Square.ordinal();
            }
            // 设置圆脸上下比例区间
            double ovalFaceRatioF = 1.1;
            // 设置圆脸宽高比例
            if (facePL / (faceLength / 2) < ovalFaceRatioF&&mouFacePRatio1<=ovalFaceRatioF&&lengthSideRatio < ovalFaceRatioF&&widthHeightRatio<=1.02)
            {
                return YFaceType.Round.ordinal();
            }
        }
        // Diamond needs a width ratio in (0.94, 1.03] together with faceEyeRatio above 1.05.
        if (widthHeightRatio > 0.94&&widthHeightRatio<=1.03&&faceEyeRatio > 1.05)
        {
            return YFaceType.Diamond.ordinal();
        }
        if (lengthSideRatio < 1.1&&widthHeightRatio>0.95)
        {
            return YFaceType.Oval.ordinal();
        }
        if(widthHeightRatio < 0.95){
            return YFaceType.Triangle.ordinal();
        }
        // Reached when widthHeightRatio is at least 0.95 but the Oval test failed, for example
        // when lengthSideRatio is 1.1 or more.
        return YFaceType.Heart.ordinal();
    }
    /**
     * Gson uses these field names as JSON keys, so renaming one changes what the JS side reads.
     */
    private class FaceResult implements Serializable {
        public int Code;//0:校验成功，1:未识别到人脸，-1：识别出错
        public int Gender;//1：男，2：女
        public int FaceX;
        public int FaceY;
        public int FaceWidth;

        public int FaceHeight;
        public int LeftEyeBrowX;
        public int LeftEyeBrowY;
        public int RightEyeBrowX;
        public int RightEyeBrowY;

        /**
         * Roll is in degrees, as the cosine conversion in FaceDetect assumes.
         */
        public double Roll;
        public double Yaw;
        public double Pitch;
        public int FaceType;
    }
}
