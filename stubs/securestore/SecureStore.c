/*
 * Stand-in for the app's native library libSecureStore (loaded by App with
 * System.loadLibrary("SecureStore")). The real library is not part of the project; this one is
 * built for the machine that runs the app and holds no secret:
 *  - getSSLSKPI returns a well-formed certificate pin ("sha256/" + base64 of 32 bytes, all
 *    zero) that matches no certificate, so certificate pinning stays in force;
 *  - getPaymentKey returns an empty string for every key name, so no purchase can be verified
 *    with it.
 */
#include <jni.h>

/* "sha256/" followed by the base64 form of 32 zero bytes. */
static const char PIN[] = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";

JNIEXPORT jstring JNICALL
Java_com_brivarex_chat_App_getSSLSKPI(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return (*env)->NewStringUTF(env, PIN);
}

JNIEXPORT jstring JNICALL
Java_com_brivarex_chat_App_getPaymentKey(JNIEnv *env, jobject thiz, jstring keyName)
{
    (void) thiz;
    (void) keyName;
    return (*env)->NewStringUTF(env, "");
}
