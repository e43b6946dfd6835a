// Stand-in for the face SDK's native GenderPredictor_java library, with no learned model: crops
// the face around its five points and answers 1 when the crop's mean grey level is at least the
// model's "split", else 0 (-1 when the points are missing or the crop is empty).
#include "jalralio.h"

struct Predictor {
    double split;
};

extern "C" {

JNIEXPORT void JNICALL Java_com_jalralio_sdk_GenderPredictor_construct(JNIEnv *env, jobject self, jobject setting) {
    Model model;
    if (readModel(env, setting, model))
        setImpl(env, self, new Predictor{number(model, "split")});
}

JNIEXPORT jint JNICALL Java_com_jalralio_sdk_GenderPredictor_PredictWithCrop(JNIEnv *env, jobject self, jobject image, jobjectArray points) {
    std::vector<cv::Point2d> five;
    if (!pointsOf(env, points, 5, five))
        return -1;
    std::vector<cv::Point> corners(five.begin(), five.end());
    cv::Rect crop = cv::boundingRect(corners);
    int pad = (int) cv::norm(five[1] - five[0]) / 2;
    cv::Mat gray = grayImage(env, image);
    crop = cv::Rect(crop.x - pad, crop.y - pad, crop.width + 2 * pad, crop.height + 2 * pad) & cv::Rect(0, 0, gray.cols, gray.rows);
    if (crop.empty())
        return -1;
    return cv::mean(gray(crop))[0] >= getImpl<Predictor>(env, self)->split ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_GenderPredictor_dispose(JNIEnv *env, jobject self) {
    disposeImpl<Predictor>(env, self);
}

}
