// vislib_jni: the natives of beltevik.vislib.MeshRenderingJNI.
#include "jni_util.hpp"
#include "jni_vectors.hpp"

namespace vislib_jni {

bool registerMeshRendering(JNIEnv* env) {
    Registrar r(env, "beltevik/vislib/MeshRenderingJNI");
    Vec<int>::registerValues<jint>(r, "IntVec", "I");
    Vec<float>::registerValues<jfloat>(r, "FloatVec", "F");
    return r.commit();
}

}  // namespace vislib_jni
