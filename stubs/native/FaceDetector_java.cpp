// Stand-in for the face SDK's native FaceDetector_java library: finds faces with OpenCV's cascade
// classifier on the cascade file that the model names (Debian's opencv-data frontal face).
#include "jalralio.h"

#include <algorithm>

#include <opencv2/objdetect.hpp>

struct Detector {
    cv::CascadeClassifier cascade;
    double minFaceSize;
    double threshold;  // least cascade weight (the last stage's score) of a face that is kept
    double box;        // share of the cascade's box kept around its centre: the SDK's box is based on the
                       // eyes, a little narrow, without forehead and chin
};

extern "C" {

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceDetector_construct(JNIEnv *env, jobject self, jobject setting) {
    Model model;
    if (!readModel(env, setting, model))
        return;
    Detector *detector = new Detector();
    if (!detector->cascade.load(text(model, "cascade"))) {
        delete detector;
        throwJava(env, "cannot load cascade " + text(model, "cascade"));
        return;
    }
    detector->minFaceSize = number(model, "min_face_size");
    detector->threshold = number(model, "threshold");
    detector->box = number(model, "box");
    setImpl(env, self, detector);
}

JNIEXPORT jobjectArray JNICALL Java_com_jalralio_sdk_FaceDetector_Detect(JNIEnv *env, jobject self, jobject image) {
    Detector *detector = getImpl<Detector>(env, self);
    cv::Mat gray = grayImage(env, image);
    cv::equalizeHist(gray, gray);
    std::vector<cv::Rect> found;
    std::vector<int> levels;
    std::vector<double> weights;
    int size = (int) detector->minFaceSize;
    detector->cascade.detectMultiScale(gray, found, levels, weights, 1.1, 3, 0, cv::Size(size, size), cv::Size(), true);
    std::vector<cv::Rect> faces;
    for (size_t i = 0; i < found.size(); i++)
        if (weights[i] >= detector->threshold) {
            cv::Size cut((int) (found[i].width * (1 - detector->box) / 2), (int) (found[i].height * (1 - detector->box) / 2));
            faces.emplace_back(found[i].tl() + cv::Point(cut), found[i].size() - cut - cut);
        }
    // The cascade's parallel search finds faces in no fixed order: answer them top to bottom, then left to right
    std::sort(faces.begin(), faces.end(), [](const cv::Rect &a, const cv::Rect &b) { return a.y != b.y ? a.y < b.y : a.x < b.x; });

    jclass rectClass = env->FindClass("com/jalralio/sdk/JalralioRect");
    jmethodID init = env->GetMethodID(rectClass, "<init>", "()V");
    jobjectArray rects = env->NewObjectArray((jsize) faces.size(), rectClass, nullptr);
    for (size_t i = 0; i < faces.size(); i++) {
        jobject rect = env->NewObject(rectClass, init);
        env->SetIntField(rect, env->GetFieldID(rectClass, "x", "I"), faces[i].x);
        env->SetIntField(rect, env->GetFieldID(rectClass, "y", "I"), faces[i].y);
        env->SetIntField(rect, env->GetFieldID(rectClass, "width", "I"), faces[i].width);
        env->SetIntField(rect, env->GetFieldID(rectClass, "height", "I"), faces[i].height);
        env->SetObjectArrayElement(rects, (jsize) i, rect);
        env->DeleteLocalRef(rect);
    }
    return rects;
}

// Property ordinals: 0 PROPERTY_MIN_FACE_SIZE, 1 PROPERTY_THRESHOLD.
static double *property(JNIEnv *env, jobject self, jobject prop) {
    Detector *detector = getImpl<Detector>(env, self);
    jint ordinal = env->CallIntMethod(prop, env->GetMethodID(env->GetObjectClass(prop), "ordinal", "()I"));
    return ordinal == 0 ? &detector->minFaceSize : &detector->threshold;
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceDetector_set(JNIEnv *env, jobject self, jobject prop, jdouble value) {
    *property(env, self, prop) = value;
}

JNIEXPORT jdouble JNICALL Java_com_jalralio_sdk_FaceDetector_get(JNIEnv *env, jobject self, jobject prop) {
    return *property(env, self, prop);
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceDetector_dispose(JNIEnv *env, jobject self) {
    disposeImpl<Detector>(env, self);
}

}
