// Stand-in for the device's H.264 hardware codec (what MediaCodec's "video/avc" encoder and
// decoder do on a phone), for the Java class com.beltevik.fyuse.device.H264. Debian's openh264
// (libopenh264) does the work: frames in YUV 4:2:0 in, an Annex-B stream (start codes, with the
// parameter sets before each key frame) out, and back.
#include <jni.h>
#include <wels/codec_api.h>

#include <cstring>
#include <vector>

namespace {

struct Encoder {
    ISVCEncoder* codec = nullptr;
    int width = 0, height = 0;
    std::vector<unsigned char> i420;
};

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_beltevik_fyuse_device_H264_createEncoder(JNIEnv*, jclass, jint width, jint height,
                                                                          jint bitRate, jfloat frameRate,
                                                                          jint keyFrameInterval) {
    Encoder* e = new Encoder();
    if (WelsCreateSVCEncoder(&e->codec) != 0 || e->codec == nullptr) {
        delete e;
        return 0;
    }
    int quiet = WELS_LOG_ERROR;
    e->codec->SetOption(ENCODER_OPTION_TRACE_LEVEL, &quiet);
    SEncParamExt p;
    e->codec->GetDefaultParams(&p);
    p.iUsageType = CAMERA_VIDEO_REAL_TIME;
    p.iPicWidth = width;
    p.iPicHeight = height;
    p.iTargetBitrate = bitRate;
    p.iMaxBitrate = bitRate * 2;
    p.iRCMode = RC_BITRATE_MODE;
    p.fMaxFrameRate = frameRate;
    p.bEnableFrameSkip = false;  // a camera encoder gives an output for every input
    p.uiIntraPeriod = keyFrameInterval;
    p.iMultipleThreadIdc = 1;
    p.iSpatialLayerNum = 1;
    p.sSpatialLayers[0].iVideoWidth = width;
    p.sSpatialLayers[0].iVideoHeight = height;
    p.sSpatialLayers[0].fFrameRate = frameRate;
    p.sSpatialLayers[0].iSpatialBitrate = bitRate;
    p.sSpatialLayers[0].iMaxSpatialBitrate = bitRate * 2;
    if (e->codec->InitializeExt(&p) != 0) {
        WelsDestroySVCEncoder(e->codec);
        delete e;
        return 0;
    }
    int format = videoFormatI420;
    e->codec->SetOption(ENCODER_OPTION_DATAFORMAT, &format);
    e->width = width;
    e->height = height;
    e->i420.resize(static_cast<size_t>(width) * height * 3 / 2);
    return reinterpret_cast<jlong>(e);
}

// Encodes one NV12 frame; returns the bytes written into out, or -1.
JNIEXPORT jint JNICALL Java_com_beltevik_fyuse_device_H264_encode(JNIEnv* env, jclass, jlong handle, jbyteArray nv12,
                                                                  jlong timestampMs, jbyteArray out) {
    Encoder* e = reinterpret_cast<Encoder*>(handle);
    const int luma = e->width * e->height, quarter = luma / 4;
    if (env->GetArrayLength(nv12) < luma + 2 * quarter) return -1;
    env->GetByteArrayRegion(nv12, 0, luma, reinterpret_cast<jbyte*>(e->i420.data()));
    std::vector<unsigned char> uv(2 * quarter);
    env->GetByteArrayRegion(nv12, luma, 2 * quarter, reinterpret_cast<jbyte*>(uv.data()));
    for (int i = 0; i < quarter; i++) {
        e->i420[luma + i] = uv[2 * i];
        e->i420[luma + quarter + i] = uv[2 * i + 1];
    }
    SSourcePicture pic;
    std::memset(&pic, 0, sizeof pic);
    pic.iColorFormat = videoFormatI420;
    pic.iPicWidth = e->width;
    pic.iPicHeight = e->height;
    pic.iStride[0] = e->width;
    pic.iStride[1] = pic.iStride[2] = e->width / 2;
    pic.pData[0] = e->i420.data();
    pic.pData[1] = e->i420.data() + luma;
    pic.pData[2] = e->i420.data() + luma + quarter;
    pic.uiTimeStamp = timestampMs;
    SFrameBSInfo info;
    std::memset(&info, 0, sizeof info);
    if (e->codec->EncodeFrame(&pic, &info) != cmResultSuccess) return -1;
    if (info.eFrameType == videoFrameTypeSkip) return 0;
    const jint capacity = env->GetArrayLength(out);
    jint written = 0;
    for (int l = 0; l < info.iLayerNum; l++) {
        const SLayerBSInfo& layer = info.sLayerInfo[l];
        int size = 0;
        for (int n = 0; n < layer.iNalCount; n++) size += layer.pNalLengthInByte[n];
        if (written + size > capacity) return -1;
        env->SetByteArrayRegion(out, written, size, reinterpret_cast<const jbyte*>(layer.pBsBuf));
        written += size;
    }
    return written;
}

JNIEXPORT void JNICALL Java_com_beltevik_fyuse_device_H264_destroyEncoder(JNIEnv*, jclass, jlong handle) {
    Encoder* e = reinterpret_cast<Encoder*>(handle);
    e->codec->Uninitialize();
    WelsDestroySVCEncoder(e->codec);
    delete e;
}

JNIEXPORT jlong JNICALL Java_com_beltevik_fyuse_device_H264_createDecoder(JNIEnv*, jclass) {
    ISVCDecoder* d = nullptr;
    if (WelsCreateDecoder(&d) != 0 || d == nullptr) return 0;
    SDecodingParam p;
    std::memset(&p, 0, sizeof p);
    p.sVideoProperty.eVideoBsType = VIDEO_BITSTREAM_AVC;
    if (d->Initialize(&p) != 0) {
        WelsDestroyDecoder(d);
        return 0;
    }
    return reinterpret_cast<jlong>(d);
}

// Decodes one NAL unit (with its start code); when a picture is complete, writes it as I420 into
// out, its width and height into size, and returns 1; else 0, or -1 on an error.
JNIEXPORT jint JNICALL Java_com_beltevik_fyuse_device_H264_decode(JNIEnv* env, jclass, jlong handle, jbyteArray data,
                                                                  jint offset, jint length, jbyteArray out,
                                                                  jintArray size) {
    ISVCDecoder* d = reinterpret_cast<ISVCDecoder*>(handle);
    std::vector<unsigned char> nal(length);
    env->GetByteArrayRegion(data, offset, length, reinterpret_cast<jbyte*>(nal.data()));
    unsigned char* planes[3] = {nullptr, nullptr, nullptr};
    SBufferInfo info;
    std::memset(&info, 0, sizeof info);
    if (d->DecodeFrameNoDelay(nal.data(), length, planes, &info) != dsErrorFree) return -1;
    if (info.iBufferStatus != 1) return 0;
    const int w = info.UsrData.sSystemBuffer.iWidth, h = info.UsrData.sSystemBuffer.iHeight;
    if (env->GetArrayLength(out) < w * h * 3 / 2) return -1;
    jint offsetOut = 0;
    for (int p = 0; p < 3; p++) {
        const int pw = p == 0 ? w : w / 2, ph = p == 0 ? h : h / 2;
        const int stride = info.UsrData.sSystemBuffer.iStride[p == 0 ? 0 : 1];
        for (int y = 0; y < ph; y++) {
            env->SetByteArrayRegion(out, offsetOut, pw, reinterpret_cast<const jbyte*>(planes[p] + y * stride));
            offsetOut += pw;
        }
    }
    jint wh[2] = {w, h};
    env->SetIntArrayRegion(size, 0, 2, wh);
    return 1;
}

JNIEXPORT void JNICALL Java_com_beltevik_fyuse_device_H264_destroyDecoder(JNIEnv*, jclass, jlong handle) {
    ISVCDecoder* d = reinterpret_cast<ISVCDecoder*>(handle);
    d->Uninitialize();
    WelsDestroyDecoder(d);
}

}  // extern "C"
