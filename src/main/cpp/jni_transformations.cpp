// vislib_jni: the natives of beltevik.vislib.TransformationsWrapperJNI.
#include <opencv2/core.hpp>

#include "jni_util.hpp"
#include "transformations.hpp"

using namespace vislib;

namespace vislib_jni {
namespace {

template <class T> jlong create(JNIEnv*, jclass) { return handle(new T()); }
template <class T> void destroy(JNIEnv*, jclass, jlong p) { delete ptr<T>(p); }

// A 2x3 or 3x3 affine cv::Mat of any numeric type.
jlong fromMatrix(JNIEnv* env, jclass, jlong mat) {
    if (mat == 0) {
        throwJava(env, "java/lang/NullPointerException", "cv::Mat reference is null");
        return 0;
    }
    const cv::Mat& m = *ptr<cv::Mat>(mat);
    if (m.channels() != 1 || m.cols != 3 || (m.rows != 2 && m.rows != 3)) {
        throwJava(env, "java/lang/IllegalArgumentException", "an affine transform is a 2x3 or 3x3 matrix");
        return 0;
    }
    cv::Mat d;
    m.convertTo(d, CV_64F);
    Affine a;
    for (int i = 0; i < 6; ++i) a.m[i] = d.at<double>(i / 3, i % 3);
    return handle(new TransformationParameters(parametersFromAffine(a)));
}

jlong transformGet(JNIEnv*, jclass, jlong p, jobject) { return handle(&ptr<CVTransform>(p)->transform); }

jboolean setTweeningFile(JNIEnv* env, jclass, jlong p, jobject, jstring path, jint cw, jint ch, jint pw, jint ph,
                         jfloat cover) {
    return ptr<FrameBlender>(p)->setTweeningFileAndSizes(toStd(env, path), cw, ch, pw, ph, cover) ? JNI_TRUE : JNI_FALSE;
}
void setIndexingOffset(JNIEnv*, jclass, jlong p, jobject, jint offset) { ptr<FrameBlender>(p)->setIndexingOffset(offset); }
void setLoopClosed(JNIEnv*, jclass, jlong p, jobject, jboolean closed, jint start, jint end) {
    ptr<FrameBlender>(p)->setLoopClosed(closed == JNI_TRUE, start, end);
}
void setStabilized(JNIEnv*, jclass, jlong p, jobject, jboolean stabilized) {
    ptr<FrameBlender>(p)->setStabilizedMJPEG(stabilized == JNI_TRUE);
}

bool oneElement(JNIEnv* env, jarray a) {
    if (a != nullptr && env->GetArrayLength(a) >= 1) return true;
    throwJava(env, "java/lang/IllegalArgumentException", "an output array needs one element");
    return false;
}

jboolean queryBlending(JNIEnv* env, jclass, jlong p, jobject, jfloat frame, jintArray id0, jfloatArray a0, jlong t0,
                       jobject, jintArray id1, jfloatArray a1, jlong t1, jobject) {
    if (!oneElement(env, id0) || !oneElement(env, a0) || !oneElement(env, id1) || !oneElement(env, a1)) return JNI_FALSE;
    if (t0 == 0 || t1 == 0) {
        throwJava(env, "java/lang/NullPointerException", "TransformationParameters reference is null");
        return JNI_FALSE;
    }
    jint f0, f1;
    jfloat w0, w1;
    if (!ptr<FrameBlender>(p)->queryBlendingInfoForFrameId(frame, &f0, &w0, ptr<TransformationParameters>(t0), &f1, &w1,
                                                           ptr<TransformationParameters>(t1))) {
        return JNI_FALSE;
    }
    env->SetIntArrayRegion(id0, 0, 1, &f0);
    env->SetFloatArrayRegion(a0, 0, 1, &w0);
    env->SetIntArrayRegion(id1, 0, 1, &f1);
    env->SetFloatArrayRegion(a1, 0, 1, &w1);
    return JNI_TRUE;
}

}  // namespace

bool registerTransformations(JNIEnv* env) {
    Registrar r(env, "beltevik/vislib/TransformationsWrapperJNI");
    const std::string FB = "(J" + L("FrameBlender");
    const std::string TP = L("TransformationParameters");
    r.add("computeTransformationParametersFromTransformationMatrix", "(J)J", (void*)&fromMatrix)
     .add("new_TransformationParameters", "()J", (void*)&create<TransformationParameters>)
     .add("delete_TransformationParameters", "(J)V", (void*)&destroy<TransformationParameters>)
     .add("delete_CVTransform", "(J)V", (void*)&destroy<CVTransform>)
     .add("CVTransform_transform_get", "(J" + L("CVTransform") + ")J", (void*)&transformGet)
     .add("new_FrameBlender", "()J", (void*)&create<FrameBlender>)
     .add("delete_FrameBlender", "(J)V", (void*)&destroy<FrameBlender>)
     .add("FrameBlender_setTweeningFileAndSizes", FB + "Ljava/lang/String;IIIIF)Z", (void*)&setTweeningFile)
     .add("FrameBlender_setIndexingOffset", FB + "I)V", (void*)&setIndexingOffset)
     .add("FrameBlender_setLoopClosed", FB + "ZII)V", (void*)&setLoopClosed)
     .add("FrameBlender_queryBlendingInfoForFrameId", FB + "F[I[FJ" + TP + "[I[FJ" + TP + ")Z", (void*)&queryBlending)
     .add("FrameBlender_setStabilizedMJPEG", FB + "Z)V", (void*)&setStabilized);
    return r.commit();
}

}  // namespace vislib_jni
