/*
 * Wraps a native recognizer built from a model setting once FaceRecognizer_java is loaded. Extract
 * takes an image, landmark points and a float array that the caller supplies. Feature size,
 * similarity and dispose also run natively, and finalize calls dispose.
 */
package com.jalralio.sdk;

/**
 * Java wrapper over a native recognizer loaded from FaceRecognizer_java.
 */
public class FaceRecognizer {

    static {
        System.loadLibrary("FaceRecognizer_java");
    }

    public long impl = 0;

    private native void construct(JalralioModelSetting setting);

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    public native int GetExtractFeatureSize();

    public native boolean Extract(final JalralioImageData image, final JalralioPointF[] points, float[] features);

    public native float CalculateSimilarity(float[] features1, float[] features2);

    public native void dispose();

    public FaceRecognizer(JalralioModelSetting setting) {
        construct(setting);
    }
}
