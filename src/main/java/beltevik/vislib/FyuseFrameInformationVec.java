/*
 * Wraps a native vector of FyuseFrameInformation, keeping its address in swigCPtr and forwarding
 * every operation to FyuseWrapperJNI. The native vector is freed only by an instance whose
 * swigCMemOwn is true, which the public constructors set.
 */
package beltevik.vislib;

public class FyuseFrameInformationVec {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected FyuseFrameInformationVec(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    /**
     * A null wrapper maps to address 0, so callers can pass null through to the native side.
     */
    protected static long getCPtr(FyuseFrameInformationVec obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    /**
     * Ownership is cleared before the native free and the pointer is zeroed afterwards, so later
     * calls, including finalize after an explicit delete, do nothing.
     */
    public synchronized void delete() {
        if (swigCPtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                FyuseWrapperJNI.delete_FyuseFrameInformationVec(swigCPtr);
            }
            swigCPtr = 0;
        }
    }

    public FyuseFrameInformationVec() {
        this(FyuseWrapperJNI.new_FyuseFrameInformationVec__SWIG_0(), true);
    }

    public FyuseFrameInformationVec(long n) {
        this(FyuseWrapperJNI.new_FyuseFrameInformationVec__SWIG_1(n), true);
    }

    public long size() {
        return FyuseWrapperJNI.FyuseFrameInformationVec_size(swigCPtr, this);
    }

    public long capacity() {
        return FyuseWrapperJNI.FyuseFrameInformationVec_capacity(swigCPtr, this);
    }

    public void reserve(long n) {
        FyuseWrapperJNI.FyuseFrameInformationVec_reserve(swigCPtr, this, n);
    }

    public boolean isEmpty() {
        return FyuseWrapperJNI.FyuseFrameInformationVec_isEmpty(swigCPtr, this);
    }

    public void clear() {
        FyuseWrapperJNI.FyuseFrameInformationVec_clear(swigCPtr, this);
    }

    public void add(FyuseFrameInformation x) {
        FyuseWrapperJNI.FyuseFrameInformationVec_add(swigCPtr, this, FyuseFrameInformation.getCPtr(x), x);
    }

    public FyuseFrameInformation get(int i) {
        // The element wrapper is created without ownership, so deleting or finalizing it never
        // frees native memory.
        return new FyuseFrameInformation(FyuseWrapperJNI.FyuseFrameInformationVec_get(swigCPtr, this, i), false);
    }

    public void set(int i, FyuseFrameInformation val) {
        FyuseWrapperJNI.FyuseFrameInformationVec_set(swigCPtr, this, i, FyuseFrameInformation.getCPtr(val), val);
    }

}
