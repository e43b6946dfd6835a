// Stand-in for the face SDK's native QualityAssessor_java library, with QualityOfPoseEx's natives:
// rates each registered rule on a face as level 0 LOW, 1 MEDIUM or 2 HIGH with a score, from the
// image, the face box and the five points (eye centres, nose tip, mouth corners).
#include "jalralio.h"

// QualityAttribute codes.
enum { BRIGHTNESS, CLARITY, INTEGRITY, POSE, RESOLUTION, POSE_EX };

// HIGH and MEDIUM limits of the eye line's tilt (degrees) and of the nose's offset from the eyes'
// midpoint along that line (a share of the eye distance).
struct PoseLimits {
    double tilt[2];
    double offset[2];
};

static const PoseLimits POSE_LIMITS = {{10, 20}, {0.1, 0.2}};

struct Assessor {
    std::map<int, PoseLimits> rules;  // the limits matter to POSE and POSE_EX only
    std::map<int, std::pair<int, double>> results;
};

static int levelOf(double score, double medium, double high) {
    return score >= high ? 2 : score >= medium ? 1 : 0;
}

extern "C" {

JNIEXPORT void JNICALL Java_com_jalralio_sdk_QualityOfPoseEx_construct(JNIEnv *env, jobject self, jobject setting) {
    Model model;
    if (readModel(env, setting, model))
        setImpl(env, self, new PoseLimits{{number(model, "tilt", 0), number(model, "tilt", 1)},
                                          {number(model, "offset", 0), number(model, "offset", 1)}});
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_QualityOfPoseEx_dispose(JNIEnv *env, jobject self) {
    disposeImpl<PoseLimits>(env, self);
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_QualityAssessor_construct(JNIEnv *env, jobject self) {
    setImpl(env, self, new Assessor());
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_QualityAssessor_AddRule(JNIEnv *env, jobject self, jint attr, jboolean discriminate) {
    getImpl<Assessor>(env, self)->rules[attr] = POSE_LIMITS;
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_QualityAssessor_AddRulePosex(JNIEnv *env, jobject self, jint attr, jobject posex, jboolean discriminate) {
    PoseLimits *limits = getImpl<PoseLimits>(env, posex);
    getImpl<Assessor>(env, self)->rules[attr] = limits ? *limits : POSE_LIMITS;
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_QualityAssessor_Feed(JNIEnv *env, jobject self, jobject image, jobject face, jobjectArray points) {
    Assessor *assessor = getImpl<Assessor>(env, self);
    cv::Mat gray = grayImage(env, image);
    cv::Rect box = rectOf(env, face);
    cv::Rect inside = box & cv::Rect(0, 0, gray.cols, gray.rows);
    std::vector<cv::Point2d> five;
    bool marked = pointsOf(env, points, 3, five);
    assessor->results.clear();
    for (const auto &rule : assessor->rules) {
        double score = 0;
        int level = 0;
        if (rule.first == BRIGHTNESS && !inside.empty()) {
            score = cv::mean(gray(inside))[0];  // mean grey
            level = score >= 70 && score <= 200 ? 2 : score >= 40 && score <= 230 ? 1 : 0;
        } else if (rule.first == CLARITY && !inside.empty()) {
            cv::Mat laplacian;
            cv::Scalar mean, deviation;
            cv::Laplacian(gray(inside), laplacian, CV_64F);
            cv::meanStdDev(laplacian, mean, deviation);
            score = deviation[0] * deviation[0];  // variance of the Laplacian
            level = levelOf(score, 30, 100);
        } else if (rule.first == INTEGRITY && !box.empty()) {
            score = (double) inside.area() / box.area();  // share of the box inside the image
            level = levelOf(score, 0.9, 1.0);
        } else if (rule.first == RESOLUTION) {
            score = std::min(box.width, box.height);
            level = levelOf(score, 40, 80);
        } else if ((rule.first == POSE || rule.first == POSE_EX) && marked) {
            cv::Point2d eyes = five[1] - five[0];
            double tilt = std::abs(std::atan2(eyes.y, eyes.x)) * 180 / CV_PI;
            score = std::abs((five[2] - (five[0] + five[1]) / 2).dot(eyes)) / eyes.dot(eyes);  // nose offset
            const PoseLimits &limits = rule.second;
            level = tilt <= limits.tilt[0] && score <= limits.offset[0] ? 2
                    : tilt <= limits.tilt[1] && score <= limits.offset[1] ? 1 : 0;
        }
        assessor->results[rule.first] = {level, score};
    }
}

JNIEXPORT jobject JNICALL Java_com_jalralio_sdk_QualityAssessor_Query(JNIEnv *env, jobject self, jint attr) {
    Assessor *assessor = getImpl<Assessor>(env, self);
    auto found = assessor->results.find(attr);
    std::pair<int, double> result = found == assessor->results.end() ? std::make_pair(0, 0.0) : found->second;
    jclass resultClass = env->FindClass("com/jalralio/sdk/QualityResult");
    return env->NewObject(resultClass, env->GetMethodID(resultClass, "<init>", "(IF)V"), result.first, (jfloat) result.second);
}

JNIEXPORT void JNICALL Java_com_jalralio_sdk_QualityAssessor_dispose(JNIEnv *env, jobject self) {
    disposeImpl<Assessor>(env, self);
}

}
