// vislib_jni: the native side of the beltevik.vislib classes. The natives are registered here, when
// the library is loaded, so that a missing or mistyped one fails the load at once.
#include <jni.h>

#include "jni_util.hpp"

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
    JNIEnv* env = nullptr;
    if (vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    if (!vislib_jni::registerFyuseWrapper(env) || !vislib_jni::registerMeshRendering(env)
        || !vislib_jni::registerTransformations(env) || !vislib_jni::registerHelpers(env)) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}
