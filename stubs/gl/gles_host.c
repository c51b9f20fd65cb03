/*
 * Stands in for the device's OpenGL ES 2.0 driver under Robolectric (whose GLES20 does nothing):
 * the GLES20 calls that ShadowGLES20 forwards here run on Mesa's software renderer (Debian's
 * libegl1/libgles2/libegl-mesa0). Each thread that makes a GL call gets its own context, made
 * current on first use, on a small pbuffer of Mesa's surfaceless platform; the app draws into its
 * framebuffer objects and reads the pixels back.
 */
#include <jni.h>
#include <EGL/egl.h>
#include <EGL/eglext.h>
#include <GLES2/gl2.h>
#include <pthread.h>
#include <stdlib.h>
#include <stdint.h>

static EGLDisplay display = EGL_NO_DISPLAY;
static EGLConfig config;
static pthread_mutex_t display_lock = PTHREAD_MUTEX_INITIALIZER;

static void ensure(void) {
    if (eglGetCurrentContext() != EGL_NO_CONTEXT) return;
    pthread_mutex_lock(&display_lock);
    if (display == EGL_NO_DISPLAY) {
        PFNEGLGETPLATFORMDISPLAYEXTPROC get_display =
            (PFNEGLGETPLATFORMDISPLAYEXTPROC) eglGetProcAddress("eglGetPlatformDisplayEXT");
        EGLDisplay d = get_display ? get_display(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, NULL)
                                   : eglGetDisplay(EGL_DEFAULT_DISPLAY);
        EGLint major, minor, count = 0;
        EGLint attributes[] = {EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_SURFACE_TYPE, EGL_PBUFFER_BIT,
                               EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8, EGL_NONE};
        if (eglInitialize(d, &major, &minor) && eglChooseConfig(d, attributes, &config, 1, &count) && count > 0) {
            eglBindAPI(EGL_OPENGL_ES_API);
            display = d;
        }
    }
    pthread_mutex_unlock(&display_lock);
    if (display == EGL_NO_DISPLAY) return;
    EGLint context_attributes[] = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE};
    EGLint surface_attributes[] = {EGL_WIDTH, 64, EGL_HEIGHT, 64, EGL_NONE};
    EGLContext context = eglCreateContext(display, config, EGL_NO_CONTEXT, context_attributes);
    EGLSurface surface = eglCreatePbufferSurface(display, config, surface_attributes);
    eglMakeCurrent(display, surface, surface, context);
}

static void *address(JNIEnv *env, jobject buffer, jlong offset) {
    if (buffer == NULL) return NULL;
    return (char *) (*env)->GetDirectBufferAddress(env, buffer) + offset;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_beltevik_fyuse_host_GlesHost_##name
#define ARGS JNIEnv *env, jclass cls

FN(jboolean, available)(ARGS) { ensure(); return eglGetCurrentContext() != EGL_NO_CONTEXT; }
FN(void, activeTexture)(ARGS, jint t) { ensure(); glActiveTexture(t); }
FN(void, attachShader)(ARGS, jint p, jint s) { ensure(); glAttachShader(p, s); }
FN(void, bindFramebuffer)(ARGS, jint t, jint f) { ensure(); glBindFramebuffer(t, f); }
FN(void, bindRenderbuffer)(ARGS, jint t, jint r) { ensure(); glBindRenderbuffer(t, r); }
FN(void, bindTexture)(ARGS, jint t, jint x) { ensure(); glBindTexture(t, x); }
FN(void, blendFunc)(ARGS, jint s, jint d) { ensure(); glBlendFunc(s, d); }
FN(jint, checkFramebufferStatus)(ARGS, jint t) { ensure(); return glCheckFramebufferStatus(t); }
FN(void, clear)(ARGS, jint m) { ensure(); glClear(m); }
FN(void, clearColor)(ARGS, jfloat r, jfloat g, jfloat b, jfloat a) { ensure(); glClearColor(r, g, b, a); }
FN(void, compileShader)(ARGS, jint s) { ensure(); glCompileShader(s); }
FN(jint, createProgram)(ARGS) { ensure(); return glCreateProgram(); }
FN(jint, createShader)(ARGS, jint t) { ensure(); return glCreateShader(t); }
FN(void, deleteProgram)(ARGS, jint p) { ensure(); glDeleteProgram(p); }
FN(void, deleteShader)(ARGS, jint s) { ensure(); glDeleteShader(s); }
FN(void, disable)(ARGS, jint c) { ensure(); glDisable(c); }
FN(void, disableVertexAttribArray)(ARGS, jint i) { ensure(); glDisableVertexAttribArray(i); }
FN(void, drawArrays)(ARGS, jint m, jint f, jint c) { ensure(); glDrawArrays(m, f, c); }
FN(void, enable)(ARGS, jint c) { ensure(); glEnable(c); }
FN(void, enableVertexAttribArray)(ARGS, jint i) { ensure(); glEnableVertexAttribArray(i); }
FN(void, framebufferRenderbuffer)(ARGS, jint t, jint a, jint rt, jint r) { ensure(); glFramebufferRenderbuffer(t, a, rt, r); }
FN(void, framebufferTexture2D)(ARGS, jint t, jint a, jint tt, jint x, jint l) { ensure(); glFramebufferTexture2D(t, a, tt, x, l); }
FN(jint, getError)(ARGS) { ensure(); return glGetError(); }
FN(void, linkProgram)(ARGS, jint p) { ensure(); glLinkProgram(p); }
FN(void, pixelStorei)(ARGS, jint n, jint v) { ensure(); glPixelStorei(n, v); }
FN(void, renderbufferStorage)(ARGS, jint t, jint f, jint w, jint h) { ensure(); glRenderbufferStorage(t, f, w, h); }
FN(void, texParameteri)(ARGS, jint t, jint n, jint v) { ensure(); glTexParameteri(t, n, v); }
FN(void, uniform1f)(ARGS, jint l, jfloat x) { ensure(); glUniform1f(l, x); }
FN(void, uniform1i)(ARGS, jint l, jint x) { ensure(); glUniform1i(l, x); }
FN(void, uniform2f)(ARGS, jint l, jfloat x, jfloat y) { ensure(); glUniform2f(l, x, y); }
FN(void, useProgram)(ARGS, jint p) { ensure(); glUseProgram(p); }
FN(void, viewport)(ARGS, jint x, jint y, jint w, jint h) { ensure(); glViewport(x, y, w, h); }

/* glGen* / glDelete* over the Java array from offset */
#define NAMES(name, call) \
FN(void, name)(ARGS, jint n, jintArray a, jint off) { \
    ensure(); jint *v = (*env)->GetIntArrayElements(env, a, NULL); \
    call(n, (GLuint *) (v + off)); (*env)->ReleaseIntArrayElements(env, a, v, 0); }
NAMES(genTextures, glGenTextures)
NAMES(deleteTextures, glDeleteTextures)
NAMES(genFramebuffers, glGenFramebuffers)
NAMES(deleteFramebuffers, glDeleteFramebuffers)
NAMES(genRenderbuffers, glGenRenderbuffers)
NAMES(deleteRenderbuffers, glDeleteRenderbuffers)

FN(jint, getProgramiv)(ARGS, jint p, jint n) { GLint v = 0; ensure(); glGetProgramiv(p, n, &v); return v; }
FN(jint, getShaderiv)(ARGS, jint s, jint n) { GLint v = 0; ensure(); glGetShaderiv(s, n, &v); return v; }

static jstring log_of(JNIEnv *env, GLuint object, int program) {
    char text[4096]; GLsizei length = 0;
    if (program) glGetProgramInfoLog(object, sizeof text - 1, &length, text);
    else glGetShaderInfoLog(object, sizeof text - 1, &length, text);
    text[length] = 0;
    return (*env)->NewStringUTF(env, text);
}
FN(jstring, getProgramInfoLog)(ARGS, jint p) { ensure(); return log_of(env, p, 1); }
FN(jstring, getShaderInfoLog)(ARGS, jint s) { ensure(); return log_of(env, s, 0); }

FN(void, shaderSource)(ARGS, jint s, jstring source) {
    ensure();
    const char *text = (*env)->GetStringUTFChars(env, source, NULL);
    glShaderSource(s, 1, &text, NULL);
    (*env)->ReleaseStringUTFChars(env, source, text);
}

FN(jint, getAttribLocation)(ARGS, jint p, jstring name) {
    ensure();
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    jint l = glGetAttribLocation(p, text);
    (*env)->ReleaseStringUTFChars(env, name, text);
    return l;
}

FN(jint, getUniformLocation)(ARGS, jint p, jstring name) {
    ensure();
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    jint l = glGetUniformLocation(p, text);
    (*env)->ReleaseStringUTFChars(env, name, text);
    return l;
}

FN(void, uniformMatrix3fv)(ARGS, jint l, jint count, jboolean transpose, jfloatArray a, jint off) {
    ensure(); jfloat *v = (*env)->GetFloatArrayElements(env, a, NULL);
    glUniformMatrix3fv(l, count, transpose, v + off);
    (*env)->ReleaseFloatArrayElements(env, a, v, JNI_ABORT);
}

FN(void, texImage2D)(ARGS, jint t, jint level, jint internal, jint w, jint h, jint border, jint format,
                      jint type, jobject pixels, jlong offset) {
    ensure(); glTexImage2D(t, level, internal, w, h, border, format, type, address(env, pixels, offset));
}

FN(void, readPixels)(ARGS, jint x, jint y, jint w, jint h, jint format, jint type, jobject pixels, jlong offset) {
    ensure(); glReadPixels(x, y, w, h, format, type, address(env, pixels, offset));
}

FN(void, vertexAttribPointer)(ARGS, jint i, jint size, jint type, jboolean normalized, jint stride,
                               jobject pointer, jlong offset) {
    ensure(); glVertexAttribPointer(i, size, type, normalized, stride, address(env, pointer, offset));
}
