package beltevik.vislib;

/**
 * The native entry points of the fyuse structures, their vectors and the fyuse helpers
 * (library vislib_jni).
 * self is the object's native pointer, passed with its Java object so that the object stays
 * reachable during the call.
 */
public class FyuseWrapperJNI {
  public final static native long new_FyuseSliceVec__SWIG_0();
  public final static native long new_FyuseSliceVec__SWIG_1(long n);
  public final static native void delete_FyuseSliceVec(long cPtr);
  public final static native long FyuseSliceVec_size(long self, FyuseSliceVec selfObj);
  public final static native long FyuseSliceVec_capacity(long self, FyuseSliceVec selfObj);
  public final static native void FyuseSliceVec_reserve(long self, FyuseSliceVec selfObj, long n);
  public final static native boolean FyuseSliceVec_isEmpty(long self, FyuseSliceVec selfObj);
  public final static native void FyuseSliceVec_clear(long self, FyuseSliceVec selfObj);
  public final static native void FyuseSliceVec_add(long self, FyuseSliceVec selfObj, long x, FyuseSlice xObj);
  public final static native long FyuseSliceVec_get(long self, FyuseSliceVec selfObj, int i);
  public final static native void FyuseSliceVec_set(long self, FyuseSliceVec selfObj, int i, long val, FyuseSlice valObj);

  public final static native long new_FyuseFrameInformationVec__SWIG_0();
  public final static native long new_FyuseFrameInformationVec__SWIG_1(long n);
  public final static native void delete_FyuseFrameInformationVec(long cPtr);
  public final static native long FyuseFrameInformationVec_size(long self, FyuseFrameInformationVec selfObj);
  public final static native long FyuseFrameInformationVec_capacity(long self, FyuseFrameInformationVec selfObj);
  public final static native void FyuseFrameInformationVec_reserve(long self, FyuseFrameInformationVec selfObj, long n);
  public final static native boolean FyuseFrameInformationVec_isEmpty(long self, FyuseFrameInformationVec selfObj);
  public final static native void FyuseFrameInformationVec_clear(long self, FyuseFrameInformationVec selfObj);
  public final static native void FyuseFrameInformationVec_add(long self, FyuseFrameInformationVec selfObj, long x, FyuseFrameInformation xObj);
  public final static native long FyuseFrameInformationVec_get(long self, FyuseFrameInformationVec selfObj, int i);
  public final static native void FyuseFrameInformationVec_set(long self, FyuseFrameInformationVec selfObj, int i, long val, FyuseFrameInformation valObj);

  public final static native long new_VisualizationMeshFrameDataVec__SWIG_0();
  public final static native long new_VisualizationMeshFrameDataVec__SWIG_1(long n);
  public final static native void delete_VisualizationMeshFrameDataVec(long cPtr);
  public final static native long VisualizationMeshFrameDataVec_size(long self, VisualizationMeshFrameDataVec selfObj);
  public final static native long VisualizationMeshFrameDataVec_capacity(long self, VisualizationMeshFrameDataVec selfObj);
  public final static native void VisualizationMeshFrameDataVec_reserve(long self, VisualizationMeshFrameDataVec selfObj, long n);
  public final static native boolean VisualizationMeshFrameDataVec_isEmpty(long self, VisualizationMeshFrameDataVec selfObj);
  public final static native void VisualizationMeshFrameDataVec_clear(long self, VisualizationMeshFrameDataVec selfObj);
  public final static native void VisualizationMeshFrameDataVec_add(long self, VisualizationMeshFrameDataVec selfObj, long x, VisualizationMeshFrameData xObj);
  public final static native long VisualizationMeshFrameDataVec_get(long self, VisualizationMeshFrameDataVec selfObj, int i);
  public final static native void VisualizationMeshFrameDataVec_set(long self, VisualizationMeshFrameDataVec selfObj, int i, long val, VisualizationMeshFrameData valObj);

  public final static native long new_TransformationParametersVec__SWIG_0();
  public final static native long new_TransformationParametersVec__SWIG_1(long n);
  public final static native void delete_TransformationParametersVec(long cPtr);
  public final static native long TransformationParametersVec_size(long self, TransformationParametersVec selfObj);
  public final static native long TransformationParametersVec_capacity(long self, TransformationParametersVec selfObj);
  public final static native void TransformationParametersVec_reserve(long self, TransformationParametersVec selfObj, long n);
  public final static native boolean TransformationParametersVec_isEmpty(long self, TransformationParametersVec selfObj);
  public final static native void TransformationParametersVec_clear(long self, TransformationParametersVec selfObj);
  public final static native void TransformationParametersVec_add(long self, TransformationParametersVec selfObj, long x, TransformationParameters xObj);
  public final static native long TransformationParametersVec_get(long self, TransformationParametersVec selfObj, int i);
  public final static native void TransformationParametersVec_set(long self, TransformationParametersVec selfObj, int i, long val, TransformationParameters valObj);

  public final static native long new_VisualizationMeshStorage();
  public final static native void delete_VisualizationMeshStorage(long cPtr);
  public final static native void VisualizationMeshStorage_frames_set(long self, VisualizationMeshStorage selfObj, long value, VisualizationMeshFrameDataVec valueObj);
  public final static native long VisualizationMeshStorage_frames_get(long self, VisualizationMeshStorage selfObj);

  public final static native long new_IntPair__SWIG_0();
  public final static native long new_IntPair__SWIG_1(int first, int second);
  public final static native long new_IntPair__SWIG_2(long other, IntPair otherObj);
  public final static native void delete_IntPair(long cPtr);
  public final static native void IntPair_first_set(long self, IntPair selfObj, int value);
  public final static native int IntPair_first_get(long self, IntPair selfObj);
  public final static native void IntPair_second_set(long self, IntPair selfObj, int value);
  public final static native int IntPair_second_get(long self, IntPair selfObj);

  public final static native long new_FyuseBlacklistEntry();
  public final static native void delete_FyuseBlacklistEntry(long cPtr);
  public final static native void FyuseBlacklistEntry_frame_set(long self, FyuseBlacklistEntry selfObj, int value);
  public final static native int FyuseBlacklistEntry_frame_get(long self, FyuseBlacklistEntry selfObj);
  public final static native void FyuseBlacklistEntry_reason_set(long self, FyuseBlacklistEntry selfObj, String value);
  public final static native String FyuseBlacklistEntry_reason_get(long self, FyuseBlacklistEntry selfObj);

  public final static native String narrow(String text);
  public final static native void getAngleAxis(long input, FloatVec inputObj, long output, FloatVec outputObj);

  public final static native long new_FyuseSlice();
  public final static native void delete_FyuseSlice(long cPtr);
  public final static native void FyuseSlice_index_set(long self, FyuseSlice selfObj, int value);
  public final static native void FyuseSlice_start_frame_set(long self, FyuseSlice selfObj, int value);
  public final static native int FyuseSlice_start_frame_get(long self, FyuseSlice selfObj);
  public final static native void FyuseSlice_end_frame_set(long self, FyuseSlice selfObj, int value);
  public final static native int FyuseSlice_end_frame_get(long self, FyuseSlice selfObj);
  public final static native void FyuseSlice_h264_file_name_set(long self, FyuseSlice selfObj, String value);
  public final static native String FyuseSlice_h264_file_name_get(long self, FyuseSlice selfObj);
  public final static native void FyuseSlice_mjpeg_file_name_set(long self, FyuseSlice selfObj, String value);
  public final static native String FyuseSlice_mjpeg_file_name_get(long self, FyuseSlice selfObj);
  public final static native void FyuseSlice_index_file_name_set(long self, FyuseSlice selfObj, String value);
  public final static native String FyuseSlice_index_file_name_get(long self, FyuseSlice selfObj);

  public final static native long new_Fyuse();
  public final static native void delete_Fyuse(long cPtr);
  public final static native boolean Fyuse_readFromFilePath(long self, Fyuse selfObj, String directory);
  public final static native boolean Fyuse_writeToFile(long self, Fyuse selfObj, String directory, String fileName);
  public final static native int Fyuse_getNumberOfSlices(long self, Fyuse selfObj);
  public final static native long Fyuse_getSlice(long self, Fyuse selfObj, int index);
  public final static native void Fyuse_addSlice(long self, Fyuse selfObj, long slice, FyuseSlice sliceObj);
  public final static native void Fyuse_updateWithDefaultSlices(long self, Fyuse selfObj);
  public final static native int Fyuse_getThumbnailIndex(long self, Fyuse selfObj);
  public final static native void Fyuse_setThumbnailIndex(long self, Fyuse selfObj, int value);
  public final static native int Fyuse_getStartFrame(long self, Fyuse selfObj);
  public final static native void Fyuse_setStartFrame(long self, Fyuse selfObj, int value);
  public final static native int Fyuse_getEndFrame(long self, Fyuse selfObj);
  public final static native void Fyuse_setEndFrame(long self, Fyuse selfObj, int value);
  public final static native int Fyuse_getNumberOfProcessedFrames(long self, Fyuse selfObj);
  public final static native void Fyuse_setNumberOfProcessedFrames(long self, Fyuse selfObj, int value);
  public final static native void Fyuse_setWhetherRecordedWithFrontCamera(long self, Fyuse selfObj, boolean value);
  public final static native boolean Fyuse_wasRecordedUsingFrontCamera(long self, Fyuse selfObj);
  public final static native void Fyuse_setDirectionX(long self, Fyuse selfObj, float value);
  public final static native void Fyuse_setDirectionY(long self, Fyuse selfObj, float value);
  public final static native void Fyuse_setCurvature(long self, Fyuse selfObj, float value);
  public final static native float Fyuse_getIMUDirectionX(long self, Fyuse selfObj);
  public final static native float Fyuse_getIMUDirectionY(long self, Fyuse selfObj);
  public final static native float Fyuse_getSwipeDirectionX(long self, Fyuse selfObj);
  public final static native float Fyuse_getSwipeDirectionY(long self, Fyuse selfObj);
  public final static native float Fyuse_getGravityX(long self, Fyuse selfObj);
  public final static native void Fyuse_setGravityX(long self, Fyuse selfObj, float value);
  public final static native float Fyuse_getGravityY(long self, Fyuse selfObj);
  public final static native void Fyuse_setGravityY(long self, Fyuse selfObj, float value);
  public final static native int Fyuse_getStabilizationDataFrameOffset(long self, Fyuse selfObj);
  public final static native void Fyuse_setStabilizationDataFrameOffset(long self, Fyuse selfObj, int value);
  public final static native double Fyuse_getProcessedWidth(long self, Fyuse selfObj);
  public final static native double Fyuse_getProcessedHeight(long self, Fyuse selfObj);
  public final static native void Fyuse_setProcessedSize(long self, Fyuse selfObj, double width, double height);
  public final static native double Fyuse_getCameraWidth(long self, Fyuse selfObj);
  public final static native double Fyuse_getCameraHeight(long self, Fyuse selfObj);
  public final static native void Fyuse_setCameraSize(long self, Fyuse selfObj, double width, double height);
  public final static native int Fyuse_getImageOrientation(long self, Fyuse selfObj);
  public final static native int Fyuse_getFullScreenOrientation(long self, Fyuse selfObj);
  public final static native int Fyuse_getCameraOrientation(long self, Fyuse selfObj);
  public final static native boolean Fyuse_isConvex(long self, Fyuse selfObj);
  public final static native boolean Fyuse_isLoopClosed(long self, Fyuse selfObj);
  public final static native long Fyuse_getPlacemark(long self, Fyuse selfObj);
  public final static native long Fyuse_getCreationDate(long self, Fyuse selfObj);
  public final static native void Fyuse_setSelectedFilterID(long self, Fyuse selfObj, String value);
  public final static native void Fyuse_setSelectedFilterParameter(long self, Fyuse selfObj, String value);
  public final static native void Fyuse_setListOfAdjustmentFilters(long self, Fyuse selfObj, String value);
  public final static native void Fyuse_setListOfAdjustmentFilterParameters(long self, Fyuse selfObj, String value);

  public final static native long new_FyusePlacemark();
  public final static native void delete_FyusePlacemark(long cPtr);
  public final static native double FyusePlacemark_latitude_get(long self, FyusePlacemark selfObj);
  public final static native double FyusePlacemark_longitude_get(long self, FyusePlacemark selfObj);

  public final static native void delete_FyuseDate(long cPtr);
  public final static native double FyuseDate_seconds_since_1970_get(long self, FyuseDate selfObj);

  public final static native void delete_FyuseFrameInformation(long cPtr);
  public final static native void delete_VisualizationMeshFrameData(long cPtr);

  public final static native long new_BoolVec();
  public final static native void delete_BoolVec(long cPtr);

  public final static native long new_IMUData();
  public final static native void delete_IMUData(long cPtr);
}
