/*
 * Stand-in for libnativeSbox, the app's native library, which can't be had.
 * SboxNative.sboxJniCall(json) lands here; the request is handed to the Java stand-in
 * standin.NativeSbox.call(json), which does the function's work against the replacement
 * servers on this machine.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_synedor_leanback_utils_SboxNative_sboxJniCall(JNIEnv *env, jobject self, jstring request)
{
    jclass standIn = (*env)->FindClass(env, "standin/NativeSbox");
    if (standIn == NULL) return NULL;
    jmethodID call = (*env)->GetStaticMethodID(env, standIn, "call", "(Ljava/lang/String;)Ljava/lang/String;");
    if (call == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, standIn, call, request);
}
