// Stand-in for the face SDK's native FaceRecognizer_java library: the feature is a small grey
// patch of the face, warped so the two eye points land on the model's places, made zero-mean and
// unit-length; similarity is the cosine of two features.
#include "jalralio.h"

struct Recognizer {
    cv::Size patch;
    cv::Point2d leftEye, rightEye;  // where the eyes land, as fractions of the patch
};

extern "C" {

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceRecognizer_construct(JNIEnv *env, jobject self, jobject setting) {
    Model model;
    if (!readModel(env, setting, model))
        return;
    Recognizer *recognizer = new Recognizer();
    recognizer->patch = cv::Size((int) number(model, "patch", 0), (int) number(model, "patch", 1));
    recognizer->leftEye = cv::Point2d(number(model, "eyes", 0), number(model, "eyes", 1));
    recognizer->rightEye = cv::Point2d(number(model, "eyes", 2), number(model, "eyes", 3));
    setImpl(env, self, recognizer);
}

JNIEXPORT jint JNICALL Java_com_jalralio_sdk_FaceRecognizer_GetExtractFeatureSize(JNIEnv *env, jobject self) {
    return getImpl<Recognizer>(env, self)->patch.area();
}

JNIEXPORT jboolean JNICALL Java_com_jalralio_sdk_FaceRecognizer_Extract(JNIEnv *env, jobject self, jobject image, jobjectArray points, jfloatArray features) {
    Recognizer *recognizer = getImpl<Recognizer>(env, self);
    std::vector<cv::Point2d> eyes;
    if (!pointsOf(env, points, 2, eyes))
        return false;
    cv::Size size = recognizer->patch;
    cv::Mat place = similarity(eyes[0], eyes[1],
                               cv::Point2d(recognizer->leftEye.x * size.width, recognizer->leftEye.y * size.height),
                               cv::Point2d(recognizer->rightEye.x * size.width, recognizer->rightEye.y * size.height));
    cv::Mat patch, feature;
    cv::warpAffine(grayImage(env, image), patch, place, size);
    patch.convertTo(feature, CV_32F);
    feature -= cv::mean(feature)[0];
    double length = cv::norm(feature);
    if (!(length > 1e-6))
        return false;
    feature /= length;
    env->SetFloatArrayRegion(features, 0, size.area(), feature.ptr<float>());
    return true;
}

JNIEXPORT jfloat JNICALL Java_com_jalralio_sdk_FaceRecognizer_CalculateSimilarity(JNIEnv *env, jobject self, jfloatArray features1, jfloatArray features2) {
    jsize n = env->GetArrayLength(features1);
    if (n != env->GetArrayLength(features2))
        return 0;
    std::vector<float> a(n), b(n);
    env->GetFloatArrayRegion(features1, 0, n, a.data());
    env->GetFloatArrayRegion(features2, 0, n, b.data());
    double dot = 0, aa = 0, bb = 0;
    for (jsize i = 0; i < n; i++) {
        dot += a[i] * b[i];
        aa += a[i] * a[i];
        bb += b[i] * b[i];
    }
    double cosine = aa > 0 && bb > 0 ? dot / std::sqrt(aa * bb) : 0;
    return (jfloat) std::min(1.0, std::max(0.0, cosine));
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceRecognizer_dispose(JNIEnv *env, jobject self) {
    disposeImpl<Recognizer>(env, self);
}

}
