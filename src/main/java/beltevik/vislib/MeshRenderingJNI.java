package beltevik.vislib;

/**
 * The native entry points of the mesh rendering vectors (library vislib_jni).
 * self is the object's native pointer, passed with its Java object so that the object stays
 * reachable during the call.
 */
public class MeshRenderingJNI {
  public final static native long new_IntVec__SWIG_0();
  public final static native long new_IntVec__SWIG_1(long n);
  public final static native void delete_IntVec(long cPtr);
  public final static native long IntVec_size(long self, IntVec selfObj);
  public final static native long IntVec_capacity(long self, IntVec selfObj);
  public final static native void IntVec_reserve(long self, IntVec selfObj, long n);
  public final static native boolean IntVec_isEmpty(long self, IntVec selfObj);
  public final static native void IntVec_clear(long self, IntVec selfObj);
  public final static native void IntVec_add(long self, IntVec selfObj, int x);
  public final static native int IntVec_get(long self, IntVec selfObj, int i);
  public final static native void IntVec_set(long self, IntVec selfObj, int i, int val);

  public final static native long new_FloatVec__SWIG_0();
  public final static native long new_FloatVec__SWIG_1(long n);
  public final static native void delete_FloatVec(long cPtr);
  public final static native long FloatVec_size(long self, FloatVec selfObj);
  public final static native long FloatVec_capacity(long self, FloatVec selfObj);
  public final static native void FloatVec_reserve(long self, FloatVec selfObj, long n);
  public final static native boolean FloatVec_isEmpty(long self, FloatVec selfObj);
  public final static native void FloatVec_clear(long self, FloatVec selfObj);
  public final static native void FloatVec_add(long self, FloatVec selfObj, float x);
  public final static native float FloatVec_get(long self, FloatVec selfObj, int i);
  public final static native void FloatVec_set(long self, FloatVec selfObj, int i, float val);
}
