// vislib_jni: the natives of beltevik.vislib.FyuseWrapperJNI.
#include "fyuse.hpp"
#include "imu.hpp"
#include "jni_util.hpp"
#include "jni_vectors.hpp"
#include "transformations.hpp"

using namespace vislib;

namespace vislib_jni {
namespace {

// Constructors and destructors of plain structures.
template <class T> jlong create(JNIEnv*, jclass) { return handle(new T()); }
template <class T> void destroy(JNIEnv*, jclass, jlong p) { delete ptr<T>(p); }

// Fields: self, selfObj[, value]
template <class T, class F, F T::*field, class J> void setField(JNIEnv*, jclass, jlong p, jobject, J v) {
    ptr<T>(p)->*field = static_cast<F>(v);
}
template <class T, class F, F T::*field, class J> J getField(JNIEnv*, jclass, jlong p, jobject) {
    return static_cast<J>(ptr<T>(p)->*field);
}
template <class T, std::string T::*field> void setText(JNIEnv* env, jclass, jlong p, jobject, jstring v) {
    ptr<T>(p)->*field = toStd(env, v);
}
template <class T, std::string T::*field> jstring getText(JNIEnv* env, jclass, jlong p, jobject) {
    return toJava(env, ptr<T>(p)->*field);
}

Fyuse* F(jlong p) { return ptr<Fyuse>(p); }

// IntPair
jlong newIntPair1(JNIEnv*, jclass, jint a, jint b) { return handle(new IntPair(a, b)); }
jlong newIntPair2(JNIEnv* env, jclass, jlong other, jobject) {
    if (other == 0) {
        throwJava(env, "java/lang/NullPointerException", "IntPair const & reference is null");
        return 0;
    }
    return handle(new IntPair(*ptr<IntPair>(other)));
}

// VisualizationMeshStorage.frames
void meshFramesSet(JNIEnv*, jclass, jlong p, jobject, jlong v, jobject) {
    auto* storage = ptr<VisualizationMeshStorage>(p);
    if (v == 0) storage->frames.clear();
    else storage->frames = *ptr<std::vector<VisualizationMeshFrameData>>(v);
}
jlong meshFramesGet(JNIEnv*, jclass, jlong p, jobject) {
    return handle(&ptr<VisualizationMeshStorage>(p)->frames);
}

// Wide to narrow text: every character outside ASCII becomes '?'.
jstring narrow(JNIEnv* env, jclass, jstring text) {
    if (text == nullptr) return nullptr;
    const jsize n = env->GetStringLength(text);
    const jchar* c = env->GetStringChars(text, nullptr);
    std::string out;
    for (jsize i = 0; i < n; ++i) {
        if (c[i] >= 0xD800 && c[i] < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) ++i;
        out += c[i] < 0x80 ? static_cast<char>(c[i]) : '?';
    }
    env->ReleaseStringChars(text, c);
    return env->NewStringUTF(out.c_str());
}

// A rotation matrix (nine values, row-major) in; angle (radians) and unit axis x, y, z out.
void getAngleAxis(JNIEnv* env, jclass, jlong in, jobject, jlong out, jobject) {
    if (in == 0 || out == 0) {
        throwJava(env, "java/lang/NullPointerException", "FloatVec reference is null");
        return;
    }
    const std::vector<float>& m = *ptr<std::vector<float>>(in);
    if (m.size() != 9) {
        throwJava(env, "java/lang/IllegalArgumentException", "a rotation matrix has nine values");
        return;
    }
    const std::array<float, 4> r = angleAxisFromRotationMatrix(m.data());
    ptr<std::vector<float>>(out)->assign(r.begin(), r.end());
}

// Fyuse
jlong fyuseNew(JNIEnv*, jclass) { return handle(new Fyuse()); }
jboolean fyuseRead(JNIEnv* env, jclass, jlong p, jobject, jstring dir) {
    return F(p)->readFromFilePath(toStd(env, dir)) ? JNI_TRUE : JNI_FALSE;
}
jboolean fyuseWrite(JNIEnv* env, jclass, jlong p, jobject, jstring dir, jstring name) {
    return F(p)->writeToFile(toStd(env, dir), toStd(env, name)) ? JNI_TRUE : JNI_FALSE;
}
jint fyuseSliceCount(JNIEnv*, jclass, jlong p, jobject) { return static_cast<jint>(F(p)->slices.size()); }
jlong fyuseGetSlice(JNIEnv* env, jclass, jlong p, jobject, jint i) {
    const Fyuse* f = F(p);
    if (i < 0 || static_cast<size_t>(i) >= f->slices.size()) {
        throwJava(env, "java/lang/IndexOutOfBoundsException", "slice index out of range");
        return 0;
    }
    return handle(new FyuseSlice(f->slices[i]));
}
void fyuseAddSlice(JNIEnv* env, jclass, jlong p, jobject, jlong s, jobject) {
    if (s == 0) {
        throwJava(env, "java/lang/NullPointerException", "FyuseSlice const & reference is null");
        return;
    }
    F(p)->slices.push_back(*ptr<FyuseSlice>(s));
}
void fyuseDefaultSlices(JNIEnv*, jclass, jlong p, jobject) { F(p)->updateWithDefaultSlices(); }
jfloat imuDirX(JNIEnv*, jclass, jlong p, jobject) { return F(p)->imuDirectionX(); }
jfloat imuDirY(JNIEnv*, jclass, jlong p, jobject) { return F(p)->imuDirectionY(); }
jint imageOrientation(JNIEnv*, jclass, jlong p, jobject) { return F(p)->imageOrientation(); }
jint fullScreenOrientation(JNIEnv*, jclass, jlong p, jobject) { return F(p)->fullScreenOrientation(); }
jboolean isConvex(JNIEnv*, jclass, jlong p, jobject) { return F(p)->isConvex() ? JNI_TRUE : JNI_FALSE; }
void setProcessedSize(JNIEnv*, jclass, jlong p, jobject, jdouble w, jdouble h) {
    F(p)->processed_width = w;
    F(p)->processed_height = h;
}
void setCameraSize(JNIEnv*, jclass, jlong p, jobject, jdouble w, jdouble h) {
    F(p)->camera_width = w;
    F(p)->camera_height = h;
}
jlong placemark(JNIEnv*, jclass, jlong p, jobject) { return handle(new FyusePlacemark(F(p)->placemark)); }
jlong creationDate(JNIEnv*, jclass, jlong p, jobject) { return handle(new FyuseDate(F(p)->creation_date)); }

}  // namespace

bool registerFyuseWrapper(JNIEnv* env) {
    Registrar r(env, "beltevik/vislib/FyuseWrapperJNI");
    Vec<FyuseSlice>::registerObjects(r, "FyuseSliceVec", "FyuseSlice");
    Vec<FyuseFrameInformation>::registerObjects(r, "FyuseFrameInformationVec", "FyuseFrameInformation");
    Vec<VisualizationMeshFrameData>::registerObjects(r, "VisualizationMeshFrameDataVec", "VisualizationMeshFrameData");
    Vec<TransformationParameters>::registerObjects(r, "TransformationParametersVec", "TransformationParameters");

    const std::string VMS = "(J" + L("VisualizationMeshStorage");
    r.add("new_VisualizationMeshStorage", "()J", (void*)&create<VisualizationMeshStorage>)
     .add("delete_VisualizationMeshStorage", "(J)V", (void*)&destroy<VisualizationMeshStorage>)
     .add("VisualizationMeshStorage_frames_set", VMS + "J" + L("VisualizationMeshFrameDataVec") + ")V", (void*)&meshFramesSet)
     .add("VisualizationMeshStorage_frames_get", VMS + ")J", (void*)&meshFramesGet);

    const std::string IP = "(J" + L("IntPair");
    r.add("new_IntPair__SWIG_0", "()J", (void*)&create<IntPair>)
     .add("new_IntPair__SWIG_1", "(II)J", (void*)&newIntPair1)
     .add("new_IntPair__SWIG_2", "(J" + L("IntPair") + ")J", (void*)&newIntPair2)
     .add("delete_IntPair", "(J)V", (void*)&destroy<IntPair>)
     .add("IntPair_first_set", IP + "I)V", (void*)&setField<IntPair, int, &IntPair::first, jint>)
     .add("IntPair_first_get", IP + ")I", (void*)&getField<IntPair, int, &IntPair::first, jint>)
     .add("IntPair_second_set", IP + "I)V", (void*)&setField<IntPair, int, &IntPair::second, jint>)
     .add("IntPair_second_get", IP + ")I", (void*)&getField<IntPair, int, &IntPair::second, jint>);

    const std::string BE = "(J" + L("FyuseBlacklistEntry");
    r.add("new_FyuseBlacklistEntry", "()J", (void*)&create<FyuseBlacklistEntry>)
     .add("delete_FyuseBlacklistEntry", "(J)V", (void*)&destroy<FyuseBlacklistEntry>)
     .add("FyuseBlacklistEntry_frame_set", BE + "I)V", (void*)&setField<FyuseBlacklistEntry, int, &FyuseBlacklistEntry::frame, jint>)
     .add("FyuseBlacklistEntry_frame_get", BE + ")I", (void*)&getField<FyuseBlacklistEntry, int, &FyuseBlacklistEntry::frame, jint>)
     .add("FyuseBlacklistEntry_reason_set", BE + "Ljava/lang/String;)V", (void*)&setText<FyuseBlacklistEntry, &FyuseBlacklistEntry::reason>)
     .add("FyuseBlacklistEntry_reason_get", BE + ")Ljava/lang/String;", (void*)&getText<FyuseBlacklistEntry, &FyuseBlacklistEntry::reason>);

    r.add("narrow", "(Ljava/lang/String;)Ljava/lang/String;", (void*)&narrow)
     .add("getAngleAxis", "(J" + L("FloatVec") + "J" + L("FloatVec") + ")V", (void*)&getAngleAxis);

    typedef FyuseSlice S;
    const std::string FS = "(J" + L("FyuseSlice");
    const std::string STR = "Ljava/lang/String;";
    r.add("new_FyuseSlice", "()J", (void*)&create<S>)
     .add("delete_FyuseSlice", "(J)V", (void*)&destroy<S>)
     .add("FyuseSlice_index_set", FS + "I)V", (void*)&setField<S, int, &S::index, jint>)
     .add("FyuseSlice_start_frame_set", FS + "I)V", (void*)&setField<S, int, &S::start_frame, jint>)
     .add("FyuseSlice_start_frame_get", FS + ")I", (void*)&getField<S, int, &S::start_frame, jint>)
     .add("FyuseSlice_end_frame_set", FS + "I)V", (void*)&setField<S, int, &S::end_frame, jint>)
     .add("FyuseSlice_end_frame_get", FS + ")I", (void*)&getField<S, int, &S::end_frame, jint>)
     .add("FyuseSlice_h264_file_name_set", FS + STR + ")V", (void*)&setText<S, &S::h264_file_name>)
     .add("FyuseSlice_h264_file_name_get", FS + ")" + STR, (void*)&getText<S, &S::h264_file_name>)
     .add("FyuseSlice_mjpeg_file_name_set", FS + STR + ")V", (void*)&setText<S, &S::mjpeg_file_name>)
     .add("FyuseSlice_mjpeg_file_name_get", FS + ")" + STR, (void*)&getText<S, &S::mjpeg_file_name>)
     .add("FyuseSlice_index_file_name_set", FS + STR + ")V", (void*)&setText<S, &S::index_file_name>)
     .add("FyuseSlice_index_file_name_get", FS + ")" + STR, (void*)&getText<S, &S::index_file_name>);

    const std::string FY = "(J" + L("Fyuse");
    r.add("new_Fyuse", "()J", (void*)&fyuseNew)
     .add("delete_Fyuse", "(J)V", (void*)&destroy<Fyuse>)
     .add("Fyuse_readFromFilePath", FY + STR + ")Z", (void*)&fyuseRead)
     .add("Fyuse_writeToFile", FY + STR + STR + ")Z", (void*)&fyuseWrite)
     .add("Fyuse_getNumberOfSlices", FY + ")I", (void*)&fyuseSliceCount)
     .add("Fyuse_getSlice", FY + "I)J", (void*)&fyuseGetSlice)
     .add("Fyuse_addSlice", FY + "J" + L("FyuseSlice") + ")V", (void*)&fyuseAddSlice)
     .add("Fyuse_updateWithDefaultSlices", FY + ")V", (void*)&fyuseDefaultSlices)
     .add("Fyuse_getThumbnailIndex", FY + ")I", (void*)&getField<Fyuse, int, &Fyuse::thumbnail_index, jint>)
     .add("Fyuse_setThumbnailIndex", FY + "I)V", (void*)&setField<Fyuse, int, &Fyuse::thumbnail_index, jint>)
     .add("Fyuse_getStartFrame", FY + ")I", (void*)&getField<Fyuse, int, &Fyuse::start_frame, jint>)
     .add("Fyuse_setStartFrame", FY + "I)V", (void*)&setField<Fyuse, int, &Fyuse::start_frame, jint>)
     .add("Fyuse_getEndFrame", FY + ")I", (void*)&getField<Fyuse, int, &Fyuse::end_frame, jint>)
     .add("Fyuse_setEndFrame", FY + "I)V", (void*)&setField<Fyuse, int, &Fyuse::end_frame, jint>)
     .add("Fyuse_getNumberOfProcessedFrames", FY + ")I", (void*)&getField<Fyuse, int, &Fyuse::number_of_processed_frames, jint>)
     .add("Fyuse_setNumberOfProcessedFrames", FY + "I)V", (void*)&setField<Fyuse, int, &Fyuse::number_of_processed_frames, jint>)
     .add("Fyuse_setWhetherRecordedWithFrontCamera", FY + "Z)V", (void*)&setField<Fyuse, bool, &Fyuse::front_camera, jboolean>)
     .add("Fyuse_wasRecordedUsingFrontCamera", FY + ")Z", (void*)&getField<Fyuse, bool, &Fyuse::front_camera, jboolean>)
     .add("Fyuse_setDirectionX", FY + "F)V", (void*)&setField<Fyuse, float, &Fyuse::direction_x, jfloat>)
     .add("Fyuse_setDirectionY", FY + "F)V", (void*)&setField<Fyuse, float, &Fyuse::direction_y, jfloat>)
     .add("Fyuse_setCurvature", FY + "F)V", (void*)&setField<Fyuse, float, &Fyuse::curvature, jfloat>)
     .add("Fyuse_getIMUDirectionX", FY + ")F", (void*)&imuDirX)
     .add("Fyuse_getIMUDirectionY", FY + ")F", (void*)&imuDirY)
     .add("Fyuse_getSwipeDirectionX", FY + ")F", (void*)&getField<Fyuse, float, &Fyuse::direction_x, jfloat>)
     .add("Fyuse_getSwipeDirectionY", FY + ")F", (void*)&getField<Fyuse, float, &Fyuse::direction_y, jfloat>)
     .add("Fyuse_getGravityX", FY + ")F", (void*)&getField<Fyuse, float, &Fyuse::gravity_x, jfloat>)
     .add("Fyuse_setGravityX", FY + "F)V", (void*)&setField<Fyuse, float, &Fyuse::gravity_x, jfloat>)
     .add("Fyuse_getGravityY", FY + ")F", (void*)&getField<Fyuse, float, &Fyuse::gravity_y, jfloat>)
     .add("Fyuse_setGravityY", FY + "F)V", (void*)&setField<Fyuse, float, &Fyuse::gravity_y, jfloat>)
     .add("Fyuse_getStabilizationDataFrameOffset", FY + ")I", (void*)&getField<Fyuse, int, &Fyuse::stabilization_data_frame_offset, jint>)
     .add("Fyuse_setStabilizationDataFrameOffset", FY + "I)V", (void*)&setField<Fyuse, int, &Fyuse::stabilization_data_frame_offset, jint>)
     .add("Fyuse_getProcessedWidth", FY + ")D", (void*)&getField<Fyuse, double, &Fyuse::processed_width, jdouble>)
     .add("Fyuse_getProcessedHeight", FY + ")D", (void*)&getField<Fyuse, double, &Fyuse::processed_height, jdouble>)
     .add("Fyuse_setProcessedSize", FY + "DD)V", (void*)&setProcessedSize)
     .add("Fyuse_getCameraWidth", FY + ")D", (void*)&getField<Fyuse, double, &Fyuse::camera_width, jdouble>)
     .add("Fyuse_getCameraHeight", FY + ")D", (void*)&getField<Fyuse, double, &Fyuse::camera_height, jdouble>)
     .add("Fyuse_setCameraSize", FY + "DD)V", (void*)&setCameraSize)
     .add("Fyuse_getImageOrientation", FY + ")I", (void*)&imageOrientation)
     .add("Fyuse_getFullScreenOrientation", FY + ")I", (void*)&fullScreenOrientation)
     .add("Fyuse_getCameraOrientation", FY + ")I", (void*)&getField<Fyuse, int, &Fyuse::camera_orientation, jint>)
     .add("Fyuse_isConvex", FY + ")Z", (void*)&isConvex)
     .add("Fyuse_isLoopClosed", FY + ")Z", (void*)&getField<Fyuse, bool, &Fyuse::loop_closed, jboolean>)
     .add("Fyuse_getPlacemark", FY + ")J", (void*)&placemark)
     .add("Fyuse_getCreationDate", FY + ")J", (void*)&creationDate)
     .add("Fyuse_setSelectedFilterID", FY + STR + ")V", (void*)&setText<Fyuse, &Fyuse::selected_filter_id>)
     .add("Fyuse_setSelectedFilterParameter", FY + STR + ")V", (void*)&setText<Fyuse, &Fyuse::selected_filter_parameter>)
     .add("Fyuse_setListOfAdjustmentFilters", FY + STR + ")V", (void*)&setText<Fyuse, &Fyuse::adjustment_filters>)
     .add("Fyuse_setListOfAdjustmentFilterParameters", FY + STR + ")V", (void*)&setText<Fyuse, &Fyuse::adjustment_filter_parameters>);

    r.add("new_FyusePlacemark", "()J", (void*)&create<FyusePlacemark>)
     .add("delete_FyusePlacemark", "(J)V", (void*)&destroy<FyusePlacemark>)
     .add("FyusePlacemark_latitude_get", "(J" + L("FyusePlacemark") + ")D", (void*)&getField<FyusePlacemark, double, &FyusePlacemark::latitude, jdouble>)
     .add("FyusePlacemark_longitude_get", "(J" + L("FyusePlacemark") + ")D", (void*)&getField<FyusePlacemark, double, &FyusePlacemark::longitude, jdouble>)
     .add("delete_FyuseDate", "(J)V", (void*)&destroy<FyuseDate>)
     .add("FyuseDate_seconds_since_1970_get", "(J" + L("FyuseDate") + ")D", (void*)&getField<FyuseDate, double, &FyuseDate::seconds_since_1970, jdouble>)
     .add("delete_FyuseFrameInformation", "(J)V", (void*)&destroy<FyuseFrameInformation>)
     .add("delete_VisualizationMeshFrameData", "(J)V", (void*)&destroy<VisualizationMeshFrameData>)
     .add("new_BoolVec", "()J", (void*)&create<std::vector<bool>>)
     .add("delete_BoolVec", "(J)V", (void*)&destroy<std::vector<bool>>)
     .add("new_IMUData", "()J", (void*)&create<IMUData>)
     .add("delete_IMUData", "(J)V", (void*)&destroy<IMUData>);
    return r.commit();
}

}  // namespace vislib_jni
