/*
 * Wraps a native extended pose quality object that shares the assessor's JNI library. The setting
 * constructor builds native state; the empty constructor does not.
 */
package com.jalralio.sdk;

public class QualityOfPoseEx {

    static {
        System.loadLibrary("QualityAssessor_java");
    }

    public long impl = 0;

    private native void construct(JalralioModelSetting setting);

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }


    public native void dispose();

    public QualityOfPoseEx(JalralioModelSetting setting) {
        construct(setting);
    }

    public QualityOfPoseEx() {
    }
}
