package beltevik.vislib;

/**
 * FyuseBlacklistEntry stores an entry of a frame in the fyuse
 * that should be skipped/blacklisted. The frame index is stored
 * in variable frame. The reason for why the frame is blacklisted
 * is stored in a string.
 */
public class FyuseBlacklistEntry {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    /**
     * cMemoryOwn decides whether delete frees the native object; pointer and flag are fixed here
     * and change only in delete.
     */
    protected FyuseBlacklistEntry(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    protected static long getCPtr(FyuseBlacklistEntry obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        // A zero pointer marks a released wrapper, so repeated delete calls, including the one
        // from finalize, do nothing.
        if (swigCPtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                FyuseWrapperJNI.delete_FyuseBlacklistEntry(swigCPtr);
            }
            swigCPtr = 0;
        }
    }

    public void setFrame(int value) {
        FyuseWrapperJNI.FyuseBlacklistEntry_frame_set(swigCPtr, this, value);
    }

    public int getFrame() {
        return FyuseWrapperJNI.FyuseBlacklistEntry_frame_get(swigCPtr, this);
    }

    public void setReason(String value) {
        FyuseWrapperJNI.FyuseBlacklistEntry_reason_set(swigCPtr, this, value);
    }

    public String getReason() {
        return FyuseWrapperJNI.FyuseBlacklistEntry_reason_get(swigCPtr, this);
    }

    public FyuseBlacklistEntry() {
        // The new wrapper owns its native entry, so delete or finalization frees it.
        this(FyuseWrapperJNI.new_FyuseBlacklistEntry(), true);
    }

}
