/*
 * Stand-in for libsecurexNative, the secure peer server's native library, which can't be had.
 * Each SecurexNative method (start, stop, add, reset, count) lands here and is handed to the Java
 * stand-in standin.SecurexPeerServer, which serves the stream directory to peers on this machine.
 */
#include <jni.h>
#include <stdarg.h>

static jclass server(JNIEnv *env)
{
    return (*env)->FindClass(env, "standin/SecurexPeerServer");
}

static jint callInt(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls = server(env);
    if (cls == NULL) return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (m == NULL) return -1;
    va_list args;
    va_start(args, sig);
    jint r = (*env)->CallStaticIntMethodV(env, cls, m, args);
    va_end(args);
    return r;
}

JNIEXPORT jint JNICALL
Java_com_synedor_secure5_SecurexNative_start(JNIEnv *env, jobject self, jobjectArray args, jstring name)
{
    return callInt(env, "start", "([Ljava/lang/String;Ljava/lang/String;)I", args, name);
}

JNIEXPORT jint JNICALL
Java_com_synedor_secure5_SecurexNative_stop(JNIEnv *env, jobject self)
{
    return callInt(env, "stop", "()I");
}

JNIEXPORT jint JNICALL
Java_com_synedor_secure5_SecurexNative_add(JNIEnv *env, jobject self, jint port)
{
    return callInt(env, "add", "(I)I", port);
}

JNIEXPORT jint JNICALL
Java_com_synedor_secure5_SecurexNative_reset(JNIEnv *env, jobject self)
{
    return callInt(env, "reset", "()I");
}

JNIEXPORT jint JNICALL
Java_com_synedor_secure5_SecurexNative_count(JNIEnv *env, jobject self)
{
    return callInt(env, "count", "()I");
}
