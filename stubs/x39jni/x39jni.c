/*
 * Stand-in for the native library x39jni: one JNI function per native of
 * org.x39.bolsillo.X39Core, each handing on to the static method of the same name in
 * org.x39.jni.X39Jni (stubs/x39jni), which does the work. An exception thrown there reaches the
 * caller of the native. The build compiles it into target/lib/libx39jni.so.
 */
#include <jni.h>
#include <stdarg.h>

#define CLASE "org/x39/jni/X39Jni"
#define BYTES "[B"
#define TEXTO "Ljava/lang/String;"

static jmethodID metodo(JNIEnv *e, jclass *k, const char *nombre, const char *firma) {
    *k = (*e)->FindClass(e, CLASE);
    if (*k == NULL) return NULL;
    return (*e)->GetStaticMethodID(e, *k, nombre, firma);
}

static jobject objeto(JNIEnv *e, const char *nombre, const char *firma, ...) {
    jclass k;
    jmethodID m = metodo(e, &k, nombre, firma);
    if (m == NULL) return NULL;
    va_list a;
    va_start(a, firma);
    jobject r = (*e)->CallStaticObjectMethodV(e, k, m, a);
    va_end(a);
    return r;
}

static jint entero(JNIEnv *e, const char *nombre, const char *firma, ...) {
    jclass k;
    jmethodID m = metodo(e, &k, nombre, firma);
    if (m == NULL) return -1;
    va_list a;
    va_start(a, firma);
    jint r = (*e)->CallStaticIntMethodV(e, k, m, a);
    va_end(a);
    return r;
}

#define F(nombre) JNIEXPORT JNICALL Java_org_x39_bolsillo_X39Core_##nombre

/* ── Key agreement ── */

jbyteArray F(generateKeypair)(JNIEnv *e, jclass c) {
    return objeto(e, "generateKeypair", "()" BYTES);
}

jbyteArray F(callEncapsulate)(JNIEnv *e, jclass c, jbyteArray pk) {
    return objeto(e, "callEncapsulate", "(" BYTES ")" BYTES, pk);
}

jbyteArray F(callDecapsulate)(JNIEnv *e, jclass c, jbyteArray a, jbyteArray b) {
    return objeto(e, "callDecapsulate", "(" BYTES BYTES ")" BYTES, a, b);
}

jbyteArray F(callDerive)(JNIEnv *e, jclass c, jstring s1, jstring s2, jbyteArray b1, jbyteArray b2,
        jbyteArray b3, jbyteArray b4, jstring s3, jbyteArray b5, jint n) {
    return objeto(e, "callDerive", "(" TEXTO TEXTO BYTES BYTES BYTES BYTES TEXTO BYTES "I)" BYTES,
            s1, s2, b1, b2, b3, b4, s3, b5, n);
}

jbyteArray F(callOffer)(JNIEnv *e, jclass c, jstring s1, jstring s2, jstring s3, jint v,
        jbyteArray b1, jbyteArray b2, jstring s4) {
    return objeto(e, "callOffer", "(" TEXTO TEXTO TEXTO "I" BYTES BYTES TEXTO ")" BYTES,
            s1, s2, s3, v, b1, b2, s4);
}

jint F(callVerifyOffer)(JNIEnv *e, jclass c, jstring s1, jstring s2, jstring s3, jint v,
        jbyteArray b1, jbyteArray b2, jstring s4, jbyteArray b3, jbyteArray b4) {
    return entero(e, "callVerifyOffer", "(" TEXTO TEXTO TEXTO "I" BYTES BYTES TEXTO BYTES BYTES ")I",
            s1, s2, s3, v, b1, b2, s4, b3, b4);
}

/* ── SAS / KEM ── */

jstring F(callSas)(JNIEnv *e, jclass c, jbyteArray b, jstring s) {
    return objeto(e, "callSas", "(" BYTES TEXTO ")" TEXTO, b, s);
}

jbyteArray F(callKemSign)(JNIEnv *e, jclass c, jstring s1, jstring s2, jstring s3, jint v,
        jbyteArray b1, jstring s4, jbyteArray b2) {
    return objeto(e, "callKemSign", "(" TEXTO TEXTO TEXTO "I" BYTES TEXTO BYTES ")" BYTES,
            s1, s2, s3, v, b1, s4, b2);
}

jint F(callKemVerify)(JNIEnv *e, jclass c, jstring s1, jstring s2, jstring s3, jint v,
        jbyteArray b1, jstring s4, jbyteArray b2, jbyteArray b3) {
    return entero(e, "callKemVerify", "(" TEXTO TEXTO TEXTO "I" BYTES TEXTO BYTES BYTES ")I",
            s1, s2, s3, v, b1, s4, b2, b3);
}

/* ── Identity ── */

jbyteArray F(generateSigningSeed)(JNIEnv *e, jclass c) {
    return objeto(e, "generateSigningSeed", "()" BYTES);
}

jbyteArray F(signingPublicKey)(JNIEnv *e, jclass c, jbyteArray b) {
    return objeto(e, "signingPublicKey", "(" BYTES ")" BYTES, b);
}

jstring F(identityToText)(JNIEnv *e, jclass c, jbyteArray a, jbyteArray b) {
    return objeto(e, "identityToText", "(" BYTES BYTES ")" TEXTO, a, b);
}

jbyteArray F(identityFromText)(JNIEnv *e, jclass c, jstring s) {
    return objeto(e, "identityFromText", "(" TEXTO ")" BYTES, s);
}

jstring F(publicKeyToText)(JNIEnv *e, jclass c, jbyteArray b) {
    return objeto(e, "publicKeyToText", "(" BYTES ")" TEXTO, b);
}

jbyteArray F(publicKeyFromText)(JNIEnv *e, jclass c, jstring s) {
    return objeto(e, "publicKeyFromText", "(" TEXTO ")" BYTES, s);
}

jstring F(identityFingerprint)(JNIEnv *e, jclass c, jbyteArray a, jbyteArray b) {
    return objeto(e, "identityFingerprint", "(" BYTES BYTES ")" TEXTO, a, b);
}

jbyteArray F(qrMatrix)(JNIEnv *e, jclass c, jbyteArray b) {
    return objeto(e, "qrMatrix", "(" BYTES ")" BYTES, b);
}

/* ── Protocol ── */

jbyteArray F(signMessage)(JNIEnv *e, jclass c, jbyteArray a, jbyteArray b) {
    return objeto(e, "signMessage", "(" BYTES BYTES ")" BYTES, a, b);
}

jstring F(sealSigned)(JNIEnv *e, jclass c, jbyteArray a, jbyteArray b, jbyteArray d, jlong t) {
    return objeto(e, "sealSigned", "(" BYTES BYTES BYTES "J)" TEXTO, a, b, d, t);
}

jbyteArray F(open)(JNIEnv *e, jclass c, jbyteArray a, jstring s, jlong t1, jlong t2) {
    return objeto(e, "open", "(" BYTES TEXTO "JJ)" BYTES, a, s, t1, t2);
}

jbyteArray F(unverifiedPayload)(JNIEnv *e, jclass c, jbyteArray a) {
    return objeto(e, "unverifiedPayload", "(" BYTES ")" BYTES, a);
}

jbyteArray F(verifySigned)(JNIEnv *e, jclass c, jbyteArray a, jbyteArray b, jbyteArray d) {
    return objeto(e, "verifySigned", "(" BYTES BYTES BYTES ")" BYTES, a, b, d);
}

/* ── Tunnel ── */

jstring F(tunelHuellaServidor)(JNIEnv *e, jclass c, jbyteArray b) {
    return objeto(e, "tunelHuellaServidor", "(" BYTES ")" TEXTO, b);
}

jbyteArray F(tunelPedirPsk)(JNIEnv *e, jclass c, jbyteArray a, jbyteArray b, jbyteArray d,
        jlong t1, jlong t2) {
    return objeto(e, "tunelPedirPsk", "(" BYTES BYTES BYTES "JJ)" BYTES, a, b, d, t1, t2);
}
