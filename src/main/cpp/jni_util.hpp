// vislib_jni: helpers shared by the JNI bindings (strings, exceptions, native registration).
#pragma once

#include <jni.h>

#include <string>
#include <vector>

namespace vislib_jni {

// A native object travels to Java as its address in a long (SWIG convention).
template <class T> inline T* ptr(jlong p) { return reinterpret_cast<T*>(static_cast<intptr_t>(p)); }
template <class T> inline jlong handle(T* p) { return static_cast<jlong>(reinterpret_cast<intptr_t>(p)); }

inline void throwJava(JNIEnv* env, const char* cls, const std::string& message) {
    jclass c = env->FindClass(cls);
    if (c != nullptr) env->ThrowNew(c, message.c_str());
}

// A Java string as UTF-8 (null gives "").
inline std::string toStd(JNIEnv* env, jstring s) {
    if (s == nullptr) return std::string();
    const jsize n = env->GetStringLength(s);
    const jchar* c = env->GetStringChars(s, nullptr);
    std::string out;
    for (jsize i = 0; i < n; ++i) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            ++i;
        }
        if (cp < 0x80) {
            out += static_cast<char>(cp);
        } else if (cp < 0x800) {
            out += static_cast<char>(0xC0 | (cp >> 6));
            out += static_cast<char>(0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            out += static_cast<char>(0xE0 | (cp >> 12));
            out += static_cast<char>(0x80 | ((cp >> 6) & 0x3F));
            out += static_cast<char>(0x80 | (cp & 0x3F));
        } else {
            out += static_cast<char>(0xF0 | (cp >> 18));
            out += static_cast<char>(0x80 | ((cp >> 12) & 0x3F));
            out += static_cast<char>(0x80 | ((cp >> 6) & 0x3F));
            out += static_cast<char>(0x80 | (cp & 0x3F));
        }
    }
    env->ReleaseStringChars(s, c);
    return out;
}

// UTF-8 to a Java string (bytes that are not UTF-8 become U+FFFD).
inline jstring toJava(JNIEnv* env, const std::string& s) {
    std::vector<jchar> u;
    for (size_t i = 0; i < s.size();) {
        const unsigned char b = static_cast<unsigned char>(s[i]);
        uint32_t cp = 0xFFFD;
        size_t len = 1;
        if (b < 0x80) { cp = b; }
        else if ((b >> 5) == 0x6) { len = 2; cp = b & 0x1F; }
        else if ((b >> 4) == 0xE) { len = 3; cp = b & 0x0F; }
        else if ((b >> 3) == 0x1E) { len = 4; cp = b & 0x07; }
        if (len > 1) {
            if (i + len > s.size()) { cp = 0xFFFD; len = 1; }
            else {
                for (size_t k = 1; k < len; ++k) {
                    const unsigned char c = static_cast<unsigned char>(s[i + k]);
                    if ((c >> 6) != 0x2) { cp = 0xFFFD; len = 1; break; }
                    cp = (cp << 6) | (c & 0x3F);
                }
            }
        }
        i += len;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u.push_back(static_cast<jchar>(0xD800 + (cp >> 10)));
            u.push_back(static_cast<jchar>(0xDC00 + (cp & 0x3FF)));
        } else {
            u.push_back(static_cast<jchar>(cp));
        }
    }
    return env->NewString(u.data(), static_cast<jsize>(u.size()));
}

// Collects the natives of one Java class and registers them in one call.
class Registrar {
public:
    Registrar(JNIEnv* env, const char* className) : env_(env), className_(className) {}

    Registrar& add(const std::string& name, const std::string& signature, void* fn) {
        names_.push_back(name);
        signatures_.push_back(signature);
        fns_.push_back(fn);
        return *this;
    }

    bool commit() {
        jclass cls = env_->FindClass(className_.c_str());
        if (cls == nullptr) return false;
        std::vector<JNINativeMethod> methods;
        for (size_t i = 0; i < names_.size(); ++i) {
            methods.push_back({const_cast<char*>(names_[i].c_str()),
                               const_cast<char*>(signatures_[i].c_str()), fns_[i]});
        }
        return env_->RegisterNatives(cls, methods.data(), static_cast<jint>(methods.size())) == JNI_OK;
    }

private:
    JNIEnv* env_;
    std::string className_;
    std::vector<std::string> names_, signatures_;
    std::vector<void*> fns_;
};

// "Lbeltevik/vislib/<name>;"
inline std::string L(const std::string& name) { return "Lbeltevik/vislib/" + name + ";"; }

bool registerFyuseWrapper(JNIEnv* env);
bool registerMeshRendering(JNIEnv* env);
bool registerTransformations(JNIEnv* env);
bool registerHelpers(JNIEnv* env);

}  // namespace vislib_jni
