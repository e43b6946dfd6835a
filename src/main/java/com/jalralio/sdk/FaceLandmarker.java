/*
 * Wraps a native landmarker loaded from FaceLandmarker_java and built natively from a model
 * setting. mark takes an image, a face rectangle and a point array that the caller supplies, and
 * finalize calls dispose.
 */
package com.jalralio.sdk;

/**
 * Java wrapper over a native landmarker loaded from FaceLandmarker_java.
 */
public class FaceLandmarker {

    static {
        System.loadLibrary("FaceLandmarker_java");
    }

    public long impl = 0;

    private native void construct(JalralioModelSetting setting);

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    public native void mark(final JalralioImageData image, final JalralioRect face, JalralioPointF[] points);

    public native void dispose();

    public FaceLandmarker(JalralioModelSetting setting) {
        construct(setting);
    }
}
