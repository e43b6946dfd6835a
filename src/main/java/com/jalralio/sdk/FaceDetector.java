/*
 * Wraps a native face detector. The static block loads FaceDetector_java and the constructor
 * passes the model setting to the native construct. Detect, set and get then run natively on that
 * object, and finalize calls dispose.
 */
package com.jalralio.sdk;

/**
 * Java wrapper over a native face detector loaded from FaceDetector_java.
 */
public class FaceDetector {

    static {
        System.loadLibrary("FaceDetector_java");
    }

    public enum Property {
        PROPERTY_MIN_FACE_SIZE,
        PROPERTY_THRESHOLD
    }

    public long impl = 0;

    private native void construct(JalralioModelSetting setting);

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    public native JalralioRect[] Detect(final JalralioImageData image);

    public native void set(Property property, double value);

    public native double get(Property property);

    public native void dispose();

    public FaceDetector(JalralioModelSetting setting) {
        construct(setting);
    }
}
