// vislib_jni: the std::vector proxies (SWIG convention: FooVec_size(self, selfObj), ...).
#pragma once

#include <vector>

#include "jni_util.hpp"

namespace vislib_jni {

template <class T> struct Vec {
    typedef std::vector<T> V;
    static V* self(jlong p) { return ptr<V>(p); }
    static bool inRange(JNIEnv* env, V* v, jint i) {
        if (i >= 0 && static_cast<size_t>(i) < v->size()) return true;
        throwJava(env, "java/lang/IndexOutOfBoundsException", "vector index out of range");
        return false;
    }

    static jlong new0(JNIEnv*, jclass) { return handle(new V()); }
    static jlong new1(JNIEnv*, jclass, jlong n) { return handle(new V(static_cast<size_t>(n))); }
    static void del(JNIEnv*, jclass, jlong p) { delete self(p); }
    static jlong size(JNIEnv*, jclass, jlong p, jobject) { return static_cast<jlong>(self(p)->size()); }
    static jlong capacity(JNIEnv*, jclass, jlong p, jobject) { return static_cast<jlong>(self(p)->capacity()); }
    static void reserve(JNIEnv*, jclass, jlong p, jobject, jlong n) { self(p)->reserve(static_cast<size_t>(n)); }
    static jboolean isEmpty(JNIEnv*, jclass, jlong p, jobject) { return self(p)->empty() ? JNI_TRUE : JNI_FALSE; }
    static void clear(JNIEnv*, jclass, jlong p, jobject) { self(p)->clear(); }

    // Elements that are structures travel as pointers; get hands out the element in place.
    static bool notNull(JNIEnv* env, jlong e) {
        if (e != 0) return true;
        throwJava(env, "java/lang/NullPointerException", "element reference is null");
        return false;
    }
    static void addObj(JNIEnv* env, jclass, jlong p, jobject, jlong e, jobject) {
        if (notNull(env, e)) self(p)->push_back(*ptr<T>(e));
    }
    static jlong getObj(JNIEnv* env, jclass, jlong p, jobject, jint i) {
        V* v = self(p);
        return inRange(env, v, i) ? handle(&(*v)[i]) : 0;
    }
    static void setObj(JNIEnv* env, jclass, jlong p, jobject, jint i, jlong e, jobject) {
        V* v = self(p);
        if (inRange(env, v, i) && notNull(env, e)) (*v)[i] = *ptr<T>(e);
    }

    // Elements that are numbers travel by value.
    template <class J> static void addVal(JNIEnv*, jclass, jlong p, jobject, J x) { self(p)->push_back(static_cast<T>(x)); }
    template <class J> static J getVal(JNIEnv* env, jclass, jlong p, jobject, jint i) {
        V* v = self(p);
        return inRange(env, v, i) ? static_cast<J>((*v)[i]) : J();
    }
    template <class J> static void setVal(JNIEnv* env, jclass, jlong p, jobject, jint i, J x) {
        V* v = self(p);
        if (inRange(env, v, i)) (*v)[i] = static_cast<T>(x);
    }

    // The natives every vector proxy has.
    static void registerCommon(Registrar& r, const std::string& name) {
        const std::string self = "(J" + L(name);
        r.add("new_" + name + "__SWIG_0", "()J", (void*)&new0)
         .add("new_" + name + "__SWIG_1", "(J)J", (void*)&new1)
         .add("delete_" + name, "(J)V", (void*)&del)
         .add(name + "_size", self + ")J", (void*)&size)
         .add(name + "_capacity", self + ")J", (void*)&capacity)
         .add(name + "_reserve", self + "J)V", (void*)&reserve)
         .add(name + "_isEmpty", self + ")Z", (void*)&isEmpty)
         .add(name + "_clear", self + ")V", (void*)&clear);
    }

    static void registerObjects(Registrar& r, const std::string& name, const std::string& element) {
        registerCommon(r, name);
        const std::string self = "(J" + L(name);
        r.add(name + "_add", self + "J" + L(element) + ")V", (void*)&addObj)
         .add(name + "_get", self + "I)J", (void*)&getObj)
         .add(name + "_set", self + "IJ" + L(element) + ")V", (void*)&setObj);
    }

    template <class J> static void registerValues(Registrar& r, const std::string& name, const std::string& code) {
        registerCommon(r, name);
        const std::string self = "(J" + L(name);
        r.add(name + "_add", self + code + ")V", (void*)&addVal<J>)
         .add(name + "_get", self + "I)" + code, (void*)&getVal<J>)
         .add(name + "_set", self + "I" + code + ")V", (void*)&setVal<J>);
    }
};

}  // namespace vislib_jni
