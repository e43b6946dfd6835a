// Stand-in for the face SDK's native FaceLandmarker_java library: places the model's mean shape
// (fractions of the face box) on the face, by the eyes that OpenCV's eye cascade finds, else by
// the box alone.
#include "jalralio.h"

#include <opencv2/objdetect.hpp>

struct Landmarker {
    std::vector<cv::Point2d> shape;
    cv::Point2d leftEye, rightEye;  // the shape's eye centres
    cv::CascadeClassifier eyes;
};

extern "C" {

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceLandmarker_construct(JNIEnv *env, jobject self, jobject setting) {
    Model model;
    if (!readModel(env, setting, model))
        return;
    Landmarker *landmarker = new Landmarker();
    for (int i = 0; i < (int) number(model, "points"); i++)
        landmarker->shape.emplace_back(number(model, "point", 2 * i), number(model, "point", 2 * i + 1));
    landmarker->leftEye = cv::Point2d(number(model, "eyes", 0), number(model, "eyes", 1));
    landmarker->rightEye = cv::Point2d(number(model, "eyes", 2), number(model, "eyes", 3));
    if (!landmarker->eyes.load(text(model, "eye_cascade"))) {
        delete landmarker;
        throwJava(env, "cannot load cascade " + text(model, "eye_cascade"));
        return;
    }
    setImpl(env, self, landmarker);
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceLandmarker_mark(JNIEnv *env, jobject self, jobject image, jobject face, jobjectArray points) {
    Landmarker *landmarker = getImpl<Landmarker>(env, self);
    cv::Rect box = rectOf(env, face);
    // Scaled into the box, unless two eyes are found in the upper half of it.
    cv::Mat place = (cv::Mat_<double>(2, 3) << box.width, 0, box.x, 0, box.height, box.y);
    cv::Mat gray = grayImage(env, image);
    cv::Rect upper = cv::Rect(box.x, box.y, box.width, box.height / 2) & cv::Rect(0, 0, gray.cols, gray.rows);
    if (!upper.empty()) {
        std::vector<cv::Rect> found;
        landmarker->eyes.detectMultiScale(gray(upper), found, 1.1, 3, 0, cv::Size(box.width / 10, box.width / 10), cv::Size(box.width / 3, box.width / 3));
        cv::Rect left, right;
        for (const cv::Rect &eye : found) {
            bool isLeft = upper.x + eye.x + eye.width / 2 < box.x + box.width / 2;
            cv::Rect &side = isLeft ? left : right;
            if (eye.area() > side.area())
                side = eye;
        }
        if (!left.empty() && !right.empty()) {
            cv::Point2d offset(upper.x, upper.y);
            place = similarity(landmarker->leftEye, landmarker->rightEye,
                               offset + (cv::Point2d) (left.tl() + left.br()) / 2,
                               offset + (cv::Point2d) (right.tl() + right.br()) / 2);
        }
    }
    jclass pointClass = env->FindClass("com/jalralio/sdk/JalralioPointF");
    jmethodID init = env->GetMethodID(pointClass, "<init>", "(DD)V");
    jsize count = std::min((jsize) landmarker->shape.size(), env->GetArrayLength(points));
    for (jsize i = 0; i < count; i++) {
        const cv::Point2d &p = landmarker->shape[i];
        const double *m = place.ptr<double>();
        jobject point = env->NewObject(pointClass, init, m[0] * p.x + m[1] * p.y + m[2], m[3] * p.x + m[4] * p.y + m[5]);
        env->SetObjectArrayElement(points, i, point);
        env->DeleteLocalRef(point);
    }
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_FaceLandmarker_dispose(JNIEnv *env, jobject self) {
    disposeImpl<Landmarker>(env, self);
}

}
