// Shared part of the native face SDK stand-ins (the *_java.cpp files beside it): model files,
// the Java objects' `impl` field, and reading JalralioImageData, JalralioRect and JalralioPointF.
#pragma once

#include <jni.h>

#include <cmath>
#include <fstream>
#include <map>
#include <sstream>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

// A model file: lines of "key value...", '#' starts a comment; a repeated key appends its values.
typedef std::map<std::string, std::vector<std::string>> Model;

inline void throwJava(JNIEnv *env, const std::string &message) {
    env->ThrowNew(env->FindClass("java/lang/RuntimeException"), message.c_str());
}

// Reads the model file named first in a JalralioModelSetting; throws and returns false when it can't.
inline bool readModel(JNIEnv *env, jobject setting, Model &model) {
    jfieldID field = env->GetFieldID(env->GetObjectClass(setting), "model", "[Ljava/lang/String;");
    jobjectArray paths = (jobjectArray) env->GetObjectField(setting, field);
    if (paths == nullptr || env->GetArrayLength(paths) == 0) {
        throwJava(env, "no model file given");
        return false;
    }
    jstring jpath = (jstring) env->GetObjectArrayElement(paths, 0);
    const char *chars = env->GetStringUTFChars(jpath, nullptr);
    std::string path(chars);
    env->ReleaseStringUTFChars(jpath, chars);
    std::ifstream in(path);
    std::string line;
    while (in && std::getline(in, line)) {
        std::istringstream words(line.substr(0, line.find('#')));
        std::string key, value;
        if (words >> key)
            while (words >> value)
                model[key].push_back(value);
    }
    if (model.empty()) {
        throwJava(env, "cannot read model " + path);
        return false;
    }
    return true;
}

inline std::string text(const Model &model, const char *key) {
    auto it = model.find(key);
    return it == model.end() ? "" : it->second[0];
}

inline double number(const Model &model, const char *key, size_t i = 0) {
    auto it = model.find(key);
    return it == model.end() || i >= it->second.size() ? 0 : std::stod(it->second[i]);
}

inline jfieldID implField(JNIEnv *env, jobject self) {
    return env->GetFieldID(env->GetObjectClass(self), "impl", "J");
}

template<typename T>
inline T *getImpl(JNIEnv *env, jobject self) {
    return reinterpret_cast<T *>(env->GetLongField(self, implField(env, self)));
}

inline void setImpl(JNIEnv *env, jobject self, void *state) {
    env->SetLongField(self, implField(env, self), reinterpret_cast<jlong>(state));
}

// Frees the state behind impl once; a second call (finalize after dispose) finds 0 and does nothing.
template<typename T>
inline void disposeImpl(JNIEnv *env, jobject self) {
    delete getImpl<T>(env, self);
    setImpl(env, self, nullptr);
}

// A JalralioImageData (BGR rows, or grey with one channel) as a grey Mat of its own.
inline cv::Mat grayImage(JNIEnv *env, jobject image) {
    jclass cls = env->GetObjectClass(image);
    int width = env->GetIntField(image, env->GetFieldID(cls, "width", "I"));
    int height = env->GetIntField(image, env->GetFieldID(cls, "height", "I"));
    int channels = env->GetIntField(image, env->GetFieldID(cls, "channels", "I"));
    jbyteArray data = (jbyteArray) env->GetObjectField(image, env->GetFieldID(cls, "data", "[B"));
    cv::Mat pixels(height, width, CV_8UC(channels));
    env->GetByteArrayRegion(data, 0, width * height * channels, (jbyte *) pixels.data);
    if (channels == 1)
        return pixels;
    cv::Mat gray;
    cv::cvtColor(pixels, gray, cv::COLOR_BGR2GRAY);
    return gray;
}

inline cv::Rect rectOf(JNIEnv *env, jobject rect) {
    jclass cls = env->GetObjectClass(rect);
    return cv::Rect(env->GetIntField(rect, env->GetFieldID(cls, "x", "I")),
                    env->GetIntField(rect, env->GetFieldID(cls, "y", "I")),
                    env->GetIntField(rect, env->GetFieldID(cls, "width", "I")),
                    env->GetIntField(rect, env->GetFieldID(cls, "height", "I")));
}

// The first n points of a JalralioPointF[]; false when the array is shorter or one of them is null.
inline bool pointsOf(JNIEnv *env, jobjectArray array, int n, std::vector<cv::Point2d> &points) {
    if (array == nullptr || env->GetArrayLength(array) < n)
        return false;
    for (int i = 0; i < n; i++) {
        jobject point = env->GetObjectArrayElement(array, i);
        if (point == nullptr)
            return false;
        jclass cls = env->GetObjectClass(point);
        points.emplace_back(env->GetDoubleField(point, env->GetFieldID(cls, "x", "D")),
                            env->GetDoubleField(point, env->GetFieldID(cls, "y", "D")));
    }
    return true;
}

// The 2x3 similarity transform (rotation, uniform scale, shift) taking a1 to b1 and a2 to b2.
inline cv::Mat similarity(cv::Point2d a1, cv::Point2d a2, cv::Point2d b1, cv::Point2d b2) {
    cv::Point2d da = a2 - a1, db = b2 - b1;
    double c = db.dot(da) / da.dot(da), s = (db.y * da.x - db.x * da.y) / da.dot(da);
    return (cv::Mat_<double>(2, 3) << c, -s, b1.x - c * a1.x + s * a1.y,
            s, c, b1.y - s * a1.x - c * a1.y);
}
