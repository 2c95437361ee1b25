/*
 * Stand-in for the Unreal engine's side of the JNI bridge: exports the three callbackMessageUnreal
 * natives (core, auth and billing PluginWrapper), prints each call and hands it to unreal.UnrealHost,
 * which keeps it for the host.
 */
#include <jni.h>
#include <stdio.h>

static void deliver(JNIEnv *env, const char *part, jstring method, jstring data) {
    const char *m = method ? (*env)->GetStringUTFChars(env, method, NULL) : NULL;
    const char *d = data ? (*env)->GetStringUTFChars(env, data, NULL) : NULL;
    printf("callbackMessageUnreal[%s] %s(%s)\n", part, m ? m : "null", d ? d : "null");
    fflush(stdout);
    if (m) (*env)->ReleaseStringUTFChars(env, method, m);
    if (d) (*env)->ReleaseStringUTFChars(env, data, d);

    jclass host = (*env)->FindClass(env, "unreal/UnrealHost");
    if (host == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID received = (*env)->GetStaticMethodID(env, host, "received",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (received == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->CallStaticVoidMethod(env, host, received, (*env)->NewStringUTF(env, part), method, data);
}

JNIEXPORT void JNICALL Java_com_valdaria_wmsdk_core_plugin_PluginWrapper_callbackMessageUnreal(
        JNIEnv *env, jclass cls, jstring method, jstring data) {
    deliver(env, "core", method, data);
}

JNIEXPORT void JNICALL Java_com_valdaria_wmsdk_auth_plugin_PluginWrapper_callbackMessageUnreal(
        JNIEnv *env, jclass cls, jstring method, jstring data) {
    deliver(env, "auth", method, data);
}

JNIEXPORT void JNICALL Java_com_valdaria_wmsdk_billing_plugin_PluginWrapper_callbackMessageUnreal(
        JNIEnv *env, jclass cls, jstring method, jstring data) {
    deliver(env, "billing", method, data);
}
