/*
 * Declares a JNI face quality assessor. Rules are registered per attribute code, with a
 * QualityOfPoseEx variant for the extended pose rule. An image, face rectangle and point array go
 * to Evaluate or Feed, and Query returns a QualityResult for one attribute.
 */
package com.jalralio.sdk;

public class QualityAssessor {

    static {
        System.loadLibrary("QualityAssessor_java");
    }

    private native void construct();


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    public native void AddRulePosex(int attr, QualityOfPoseEx r, boolean is_discriminate);

    public native void AddRule(int attr, boolean is_discriminate);

    public native boolean Evaluate(final JalralioImageData image, final JalralioRect face, final JalralioPointF[]points5);

    public native void Feed(final JalralioImageData image, final JalralioRect face, final JalralioPointF[]points5);

    public native QualityResult Query(int attr);

    public native void dispose();

    public long impl = 0;

    public QualityAssessor() {
        construct();
    }
}
