/*
 * Stand-in for WireGuard's native library wg-go, which exists only for Android's ABIs: the six
 * natives of com.wireguard.android.backend.GoBackend, so that the class loads. Bringing a VPN
 * interface up is the device's part and cannot happen here: wgTurnOn answers -1 (no tunnel
 * handle), as the real library does when the interface cannot be created.
 */
#include <jni.h>

#define F(nombre) JNIEXPORT JNICALL Java_com_wireguard_android_backend_GoBackend_##nombre

jint F(wgTurnOn)(JNIEnv *e, jclass c, jstring nombre, jint fd, jstring ajustes) {
    return -1;
}

void F(wgTurnOff)(JNIEnv *e, jclass c, jint handle) {
}

jint F(wgGetSocketV4)(JNIEnv *e, jclass c, jint handle) {
    return -1;
}

jint F(wgGetSocketV6)(JNIEnv *e, jclass c, jint handle) {
    return -1;
}

jstring F(wgGetConfig)(JNIEnv *e, jclass c, jint handle) {
    return NULL;
}

jstring F(wgVersion)(JNIEnv *e, jclass c) {
    return (*e)->NewStringUTF(e, "x39-stand-in");
}
