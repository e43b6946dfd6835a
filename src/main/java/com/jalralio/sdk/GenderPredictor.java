/*
 * Wraps a native gender predictor through JNI. The class loads its library, the constructor builds
 * native state from a model setting, and dispose or finalization releases it.
 */
package com.jalralio.sdk;

public class GenderPredictor {

    static {
        System.loadLibrary("GenderPredictor_java");
    }

    public long impl = 0;

    private native void construct(JalralioModelSetting setting);

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    public native int PredictWithCrop(final JalralioImageData image, final JalralioPointF[]face_info_points);


    public native void dispose();

    public GenderPredictor(JalralioModelSetting setting) {
        construct(setting);
    }
}
