// vislib_jni: the natives of ImuUtils, ImuDataWrapper, VislibJavaHelper and OfflineImageStabilizer.
#include "fyuse.hpp"
#include "images.hpp"
#include "imu.hpp"
#include "jni_util.hpp"
#include "transformations.hpp"

using namespace vislib;

namespace vislib_jni {
namespace {

jintArray frameIndices(JNIEnv* env, jclass, jlong fyuse, jobject, jlong imu, jobject, jlong axis, jint intervals) {
    if (fyuse == 0 || imu == 0) {
        throwJava(env, "java/lang/NullPointerException", "Fyuse or IMUData reference is null");
        return nullptr;
    }
    if (axis < 0 || axis > 2) {
        throwJava(env, "java/lang/IllegalArgumentException", "the axis is 0 (x), 1 (y) or 2 (z)");
        return nullptr;
    }
    const std::vector<int> frames = frameIndicesForUniformRotationIntervals(*ptr<Fyuse>(fyuse), *ptr<IMUData>(imu),
                                                                            static_cast<int>(axis), intervals);
    jintArray out = env->NewIntArray(static_cast<jsize>(frames.size()));
    if (out != nullptr && !frames.empty()) {
        env->SetIntArrayRegion(out, 0, static_cast<jsize>(frames.size()), reinterpret_cast<const jint*>(frames.data()));
    }
    return out;
}

// ImuDataWrapper.jni_loadFromFile: loads into the IMUData that this wrapper is.
void loadFromFile(JNIEnv* env, jobject self, jstring fileName) {
    jfieldID field = env->GetFieldID(env->GetObjectClass(self), "swigCPtr", "J");
    if (field == nullptr) return;  // NoSuchFieldError: not an IMUData
    const jlong p = env->GetLongField(self, field);
    const std::string path = toStd(env, fileName);
    if (p == 0) {
        throwJava(env, "java/lang/IllegalStateException", "the IMUData was deleted");
    } else if (!ptr<IMUData>(p)->loadFromFile(path)) {
        throwJava(env, "java/lang/IllegalArgumentException", "cannot read IMU data from " + path);
    }
}

jlong transformForParameters(JNIEnv* env, jclass, jlong p, jobject) {
    if (p == 0) {
        throwJava(env, "java/lang/NullPointerException", "TransformationParameters reference is null");
        return 0;
    }
    const Affine a = affineFromParameters(*ptr<TransformationParameters>(p));
    CVTransform* t = new CVTransform();
    t->transform.assign(a.m, a.m + 6);
    return handle(t);
}

jboolean tagJPEGIfPossible(JNIEnv* env, jclass, jstring path, jstring fyuseId) {
    return tagJPEG(toStd(env, path), toStd(env, fyuseId)) ? JNI_TRUE : JNI_FALSE;
}

jboolean drawMeshOnBitmap(JNIEnv* env, jclass, jbyteArray rgba, jint width, jint height, jint rowBytes, jstring isdPath,
                          jint frame, jboolean flip) {
    if (rgba == nullptr) {
        throwJava(env, "java/lang/NullPointerException", "no pixels");
        return JNI_FALSE;
    }
    if (width <= 0 || height <= 0 || rowBytes < width * 4
        || env->GetArrayLength(rgba) < static_cast<jlong>(rowBytes) * (height - 1) + width * 4) {
        throwJava(env, "java/lang/IllegalArgumentException", "the pixel array is smaller than the image");
        return JNI_FALSE;
    }
    VisualizationMeshFrameData mesh;
    if (!readMeshForFrame(toStd(env, isdPath), frame, &mesh)) return JNI_FALSE;
    jbyte* pixels = env->GetByteArrayElements(rgba, nullptr);
    drawMesh(mesh, reinterpret_cast<uint8_t*>(pixels), width, height, rowBytes, flip == JNI_TRUE);
    env->ReleaseByteArrayElements(rgba, pixels, 0);
    return JNI_TRUE;
}

}  // namespace

bool registerHelpers(JNIEnv* env) {
    return Registrar(env, "beltevik/vislib/ImuUtils")
               .add("frameIndicesForUniformRotationIntervals", "(J" + L("Fyuse") + "J" + L("IMUData") + "JI)[I",
                    (void*)&frameIndices)
               .commit()
        && Registrar(env, "beltevik/vislib/ImuDataWrapper")
               .add("jni_loadFromFile", "(Ljava/lang/String;)V", (void*)&loadFromFile)
               .commit()
        && Registrar(env, "beltevik/vislib/VislibJavaHelper")
               .add("jni_getTransformForParameters", "(J" + L("TransformationParameters") + ")J",
                    (void*)&transformForParameters)
               .add("tagJPEGIfPossible", "(Ljava/lang/String;Ljava/lang/String;)Z", (void*)&tagJPEGIfPossible)
               .commit()
        && Registrar(env, "beltevik/vislib/OfflineImageStabilizer")
               .add("drawMeshOnBitmapUsingISD", "([BIIILjava/lang/String;IZ)Z", (void*)&drawMeshOnBitmap)
               .commit();
}

}  // namespace vislib_jni
