/*
 * Stand-in for the native library x39wallet, which JNA loads for the bindings x39.wallet (UniffiLib,
 * IntegrityCheckingUniffiLib): their uniffi_x39wallet_* and ffi_x39wallet_* symbols with uniffi's C
 * ABI, contract version 30 and the checksums the bindings expect. Each wallet function hands on
 * through JNI to org.x39.cartera.Puente.llamar(name, args) (stubs/x39wallet/java), name being the
 * symbol less "uniffi_x39wallet_fn_": RustBuffer and ForeignBytes go as byte[] copies (the
 * RustBuffers are freed here, they are passed to the library), numbers boxed; a RustBuffer comes
 * back as byte[], any other result as a boxed number or Boolean. What Puente throws becomes the
 * call status Puente.fallo gives (1: a wallet error, 2: anything else). The build compiles it into
 * target/lib/libx39wallet.so.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int64_t capacity; int64_t len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

static RustBuffer nuevo(int64_t n) {
    RustBuffer b = {n, n, calloc(n > 0 ? n : 1, 1)};
    return b;
}

static RustBuffer copia(const void *p, int64_t n) {
    RustBuffer b = nuevo(n);
    if (n > 0) memcpy(b.data, p, n);
    return b;
}

static void estado(RustCallStatus *st, int8_t codigo, const char *texto) {
    st->code = codigo;
    st->error_buf = copia(texto, strlen(texto));
}

/* JNA loads the library with dlopen: the VM is found, not given; the call comes on a Java thread. */
static JNIEnv *entorno(void) {
    JavaVM *vm;
    jsize n = 0;
    JNIEnv *e = NULL;
    if (JNI_GetCreatedJavaVMs(&vm, 1, &n) != JNI_OK || n < 1) return NULL;
    if ((*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_8) == JNI_EDETACHED)
        (*vm)->AttachCurrentThread(vm, (void **)&e, NULL);
    return e;
}

/* Puente through the thread's context class loader (Robolectric's sandbox), else FindClass. */
static jclass puente(JNIEnv *e) {
    jclass hilo = (*e)->FindClass(e, "java/lang/Thread");
    jobject t = (*e)->CallStaticObjectMethod(e, hilo,
            (*e)->GetStaticMethodID(e, hilo, "currentThread", "()Ljava/lang/Thread;"));
    jobject cl = (*e)->CallObjectMethod(e, t,
            (*e)->GetMethodID(e, hilo, "getContextClassLoader", "()Ljava/lang/ClassLoader;"));
    if (cl != NULL) {
        jclass k = (*e)->FindClass(e, "java/lang/ClassLoader");
        jobject c = (*e)->CallObjectMethod(e, cl,
                (*e)->GetMethodID(e, k, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
                (*e)->NewStringUTF(e, "org.x39.cartera.Puente"));
        if (!(*e)->ExceptionCheck(e)) return c;
        (*e)->ExceptionClear(e);
    }
    return (*e)->FindClass(e, "org/x39/cartera/Puente");
}

static jobject caja(JNIEnv *e, const char *clase, const char *firma, ...) {
    jclass k = (*e)->FindClass(e, clase);
    va_list a;
    va_start(a, firma);
    jobject r = (*e)->CallStaticObjectMethodV(e, k, (*e)->GetStaticMethodID(e, k, "valueOf", firma), a);
    va_end(a);
    return r;
}

static jbyteArray bytes(JNIEnv *e, const void *p, jsize n) {
    jbyteArray b = (*e)->NewByteArray(e, n);
    if (n > 0) (*e)->SetByteArrayRegion(e, b, 0, n, p);
    return b;
}

/* Stores Puente's result o into *r as tipo: b RustBuffer, j i64, i i32, c i8, d f64, v none. */
static void valor(JNIEnv *e, jobject o, char tipo, void *r) {
    if (tipo == 'b') {
        jsize n = o ? (*e)->GetArrayLength(e, o) : 0;
        *(RustBuffer *)r = nuevo(n);
        if (n > 0) (*e)->GetByteArrayRegion(e, o, 0, n, (jbyte *)((RustBuffer *)r)->data);
        return;
    }
    if (o == NULL || tipo == 'v') return;
    jclass bo = (*e)->FindClass(e, "java/lang/Boolean"), nu = (*e)->FindClass(e, "java/lang/Number");
    jlong n;
    jdouble d;
    if ((*e)->IsInstanceOf(e, o, bo)) {
        n = d = (*e)->CallBooleanMethod(e, o, (*e)->GetMethodID(e, bo, "booleanValue", "()Z"));
    } else {
        n = (*e)->CallLongMethod(e, o, (*e)->GetMethodID(e, nu, "longValue", "()J"));
        d = (*e)->CallDoubleMethod(e, o, (*e)->GetMethodID(e, nu, "doubleValue", "()D"));
    }
    switch (tipo) {
    case 'j': *(int64_t *)r = n; break;
    case 'i': *(int32_t *)r = (int32_t)n; break;
    case 'c': *(int8_t *)r = (int8_t)n; break;
    case 'd': *(double *)r = d; break;
    }
}

/* The one path of every wallet function: args spells the arguments (b RustBuffer, f ForeignBytes,
 * j i64, i i32, d f64). */
static void llamar(RustCallStatus *st, void *r, char tipo, const char *nombre, const char *args, ...) {
    JNIEnv *e = entorno();
    if (e != NULL && (*e)->PushLocalFrame(e, 64) != 0) e = NULL;
    jobjectArray v = e ? (*e)->NewObjectArray(e, strlen(args), (*e)->FindClass(e, "java/lang/Object"), NULL) : NULL;
    va_list a;
    va_start(a, args);
    for (int i = 0; args[i]; i++) {
        jobject x = NULL;
        switch (args[i]) {
        case 'b': { RustBuffer b = va_arg(a, RustBuffer); if (e) x = bytes(e, b.data, b.len); free(b.data); break; }
        case 'f': { ForeignBytes b = va_arg(a, ForeignBytes); if (e) x = bytes(e, b.data, b.len); break; }
        case 'j': { jlong n = va_arg(a, int64_t); if (e) x = caja(e, "java/lang/Long", "(J)Ljava/lang/Long;", n); break; }
        case 'i': { jint n = va_arg(a, int32_t); if (e) x = caja(e, "java/lang/Integer", "(I)Ljava/lang/Integer;", n); break; }
        case 'd': { jdouble n = va_arg(a, double); if (e) x = caja(e, "java/lang/Double", "(D)Ljava/lang/Double;", n); break; }
        }
        if (e) (*e)->SetObjectArrayElement(e, v, i, x);
    }
    va_end(a);
    if (e == NULL) {
        estado(st, 2, "x39wallet: no Java VM");
        return;
    }
    jclass k = puente(e);
    jmethodID m = k ? (*e)->GetStaticMethodID(e, k, "llamar",
            "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;") : NULL;
    if (m == NULL) {
        (*e)->ExceptionClear(e);
        estado(st, 2, "x39wallet: org.x39.cartera.Puente not found");
    } else {
        jobject o = (*e)->CallStaticObjectMethod(e, k, m, (*e)->NewStringUTF(e, nombre), v);
        jthrowable t = (*e)->ExceptionOccurred(e);
        if (t == NULL) {
            valor(e, o, tipo, r);
        } else {
            (*e)->ExceptionClear(e);
            jbyteArray f = (*e)->CallStaticObjectMethod(e, k,
                    (*e)->GetStaticMethodID(e, k, "fallo", "(Ljava/lang/Throwable;)[B"), t);
            jsize n = f ? (*e)->GetArrayLength(e, f) : 0;
            if ((*e)->ExceptionCheck(e) || n < 1) {
                (*e)->ExceptionClear(e);
                estado(st, 2, "x39wallet: Puente.fallo failed");
            } else {
                jbyte c;
                (*e)->GetByteArrayRegion(e, f, 0, 1, &c);
                st->code = c;
                st->error_buf = nuevo(n - 1);
                (*e)->GetByteArrayRegion(e, f, 1, n - 1, (jbyte *)st->error_buf.data);
            }
        }
    }
    (*e)->PopLocalFrame(e, NULL);
}

/* A wallet function's body: its Java name is its own name less the 20 chars "uniffi_x39wallet_fn_". */
#define R(T, tipo, args, ...) { T r; memset(&r, 0, sizeof r); llamar(st, &r, tipo, __func__ + 20, args, ##__VA_ARGS__); return r; }
#define V(args, ...) { llamar(st, NULL, 'v', __func__ + 20, args, ##__VA_ARGS__); }
#define FN(nombre) uniffi_x39wallet_fn_##nombre
#define RB RustBuffer
#define ST RustCallStatus *st

int64_t FN(clone_billetera)(int64_t h, ST) R(int64_t, 'j', "j", h)
int64_t FN(clone_semillagenerada)(int64_t h, ST) R(int64_t, 'j', "j", h)
int64_t FN(constructor_billetera_abrir)(RB fichero, RB red, ST) R(int64_t, 'j', "bb", fichero, red)
int64_t FN(constructor_billetera_crear)(ForeignBytes m, RB red, RB fichero, ST) R(int64_t, 'j', "fbb", m, red, fichero)
void FN(free_billetera)(int64_t h, ST) V("j", h)
void FN(free_semillagenerada)(int64_t h, ST) V("j", h)
int32_t FN(func_altura_red)(RB red, RB s, RB huella, int32_t altura, RB proxy, ST) R(int32_t, 'i', "bbbib", red, s, huella, altura, proxy)
RB FN(func_comprobar_nodo)(RB red, RB s, RB huella, int32_t altura, RB proxy, ST) R(RB, 'b', "bbbib", red, s, huella, altura, proxy)
double FN(func_estimar_comision)(RB red, RB s, int32_t bloques, RB huella, int32_t altura, RB proxy, ST)
    R(double, 'd', "bbibib", red, s, bloques, huella, altura, proxy)
RB FN(func_huella_servidor)(RB s, RB proxy, ST) R(RB, 'b', "bb", s, proxy)
int64_t FN(func_nueva_semilla)(ST) R(int64_t, 'j', "")
RB FN(func_redes_permitidas)(ST) R(RB, 'b', "")
RB FN(func_version)(ST) R(RB, 'b', "")
int32_t FN(method_billetera_altura)(int64_t h, ST) R(int32_t, 'i', "j", h)
RB FN(method_billetera_cancelar)(int64_t h, RB txid, ST) R(RB, 'b', "jb", h, txid)
int8_t FN(method_billetera_coincide_semilla)(int64_t h, ForeignBytes m, ST) R(int8_t, 'c', "jf", h, m)
RB FN(method_billetera_difundir)(int64_t h, RB s, RB txid, ST) R(RB, 'b', "jbb", h, s, txid)
RB FN(method_billetera_envio_en_curso)(int64_t h, ST) R(RB, 'b', "j", h)
RB FN(method_billetera_envios)(int64_t h, ST) R(RB, 'b', "j", h)
void FN(method_billetera_escanear)(int64_t h, RB s, ST) V("jb", h, s)
RB FN(method_billetera_estado_envio)(int64_t h, RB txid, ST) R(RB, 'b', "jb", h, txid)
void FN(method_billetera_fijar_espera_s)(int64_t h, int64_t s, ST) V("jj", h, s)
void FN(method_billetera_fijar_huella_servidor)(int64_t h, RB huella, ST) V("jb", h, huella)
void FN(method_billetera_fijar_proxy_socks5)(int64_t h, RB proxy, ST) V("jb", h, proxy)
RB FN(method_billetera_firmar_y_extraer)(int64_t h, RB id, ForeignBytes m, ST) R(RB, 'b', "jbf", h, id, m)
RB FN(method_billetera_movimientos)(int64_t h, ST) R(RB, 'b', "j", h)
RB FN(method_billetera_nueva_direccion)(int64_t h, ST) R(RB, 'b', "j", h)
RB FN(method_billetera_preparar_cancelacion)(int64_t h, RB txid, double satvb, ST) R(RB, 'b', "jbd", h, txid, satvb)
RB FN(method_billetera_preparar_psbt)(int64_t h, RB destino, int64_t sat, double satvb, int64_t max, ST)
    R(RB, 'b', "jbjdj", h, destino, sat, satvb, max)
RB FN(method_billetera_psbt_pendiente)(int64_t h, ST) R(RB, 'b', "j", h)
RB FN(method_billetera_saldo)(int64_t h, ST) R(RB, 'b', "j", h)
void FN(method_billetera_sincronizar)(int64_t h, RB s, ST) V("jb", h, s)
void FN(method_semillagenerada_borrar)(int64_t h, ST) V("j", h)
int32_t FN(method_semillagenerada_byte_en)(int64_t h, int32_t i, ST) R(int32_t, 'i', "ji", h, i)
int32_t FN(method_semillagenerada_longitud)(int64_t h, ST) R(int32_t, 'i', "j", h)

/* Buffers: allocated zeroed with len = capacity = size, as the bindings fill them in place. */
RB ffi_x39wallet_rustbuffer_alloc(int64_t n, ST) { return nuevo(n); }
RB ffi_x39wallet_rustbuffer_from_bytes(ForeignBytes b, ST) { return copia(b.data, b.len); }
void ffi_x39wallet_rustbuffer_free(RB b, ST) { free(b.data); }
RB ffi_x39wallet_rustbuffer_reserve(RB b, int64_t mas, ST) {
    if (b.capacity - b.len < mas) {
        b.capacity = b.len + mas;
        b.data = realloc(b.data, b.capacity > 0 ? b.capacity : 1);
    }
    return b;
}

/* No function is async: the futures' functions exist and do nothing. */
#define FUTURO(s, T) \
    void ffi_x39wallet_rust_future_poll_##s(int64_t h, void *cb, int64_t d) {} \
    void ffi_x39wallet_rust_future_cancel_##s(int64_t h) {} \
    void ffi_x39wallet_rust_future_free_##s(int64_t h) {} \
    T ffi_x39wallet_rust_future_complete_##s(int64_t h, ST) { T r; memset(&r, 0, sizeof r); return r; }
FUTURO(u8, uint8_t) FUTURO(i8, int8_t) FUTURO(u16, uint16_t) FUTURO(i16, int16_t)
FUTURO(u32, uint32_t) FUTURO(i32, int32_t) FUTURO(u64, uint64_t) FUTURO(i64, int64_t)
FUTURO(f32, float) FUTURO(f64, double) FUTURO(rust_buffer, RB)
void ffi_x39wallet_rust_future_poll_void(int64_t h, void *cb, int64_t d) {}
void ffi_x39wallet_rust_future_cancel_void(int64_t h) {}
void ffi_x39wallet_rust_future_free_void(int64_t h) {}
void ffi_x39wallet_rust_future_complete_void(int64_t h, ST) {}

uint32_t ffi_x39wallet_uniffi_contract_version(void) { return 30; }

#define SUMA(nombre, v) uint16_t uniffi_x39wallet_checksum_##nombre(void) { return v; }
SUMA(func_altura_red, 20164) SUMA(func_comprobar_nodo, 35246) SUMA(func_estimar_comision, 47739)
SUMA(func_huella_servidor, 20738) SUMA(func_nueva_semilla, 5282) SUMA(func_redes_permitidas, 19888)
SUMA(func_version, 48391) SUMA(method_billetera_altura, 39621) SUMA(method_billetera_cancelar, 64148)
SUMA(method_billetera_coincide_semilla, 6919) SUMA(method_billetera_difundir, 31716)
SUMA(method_billetera_envio_en_curso, 4497) SUMA(method_billetera_envios, 8861)
SUMA(method_billetera_escanear, 28576) SUMA(method_billetera_estado_envio, 52104)
SUMA(method_billetera_fijar_espera_s, 19882) SUMA(method_billetera_fijar_huella_servidor, 12205)
SUMA(method_billetera_fijar_proxy_socks5, 41711) SUMA(method_billetera_firmar_y_extraer, 34)
SUMA(method_billetera_movimientos, 9114) SUMA(method_billetera_nueva_direccion, 31360)
SUMA(method_billetera_preparar_cancelacion, 31847) SUMA(method_billetera_preparar_psbt, 28534)
SUMA(method_billetera_psbt_pendiente, 57397) SUMA(method_billetera_saldo, 41955)
SUMA(method_billetera_sincronizar, 31986) SUMA(method_semillagenerada_borrar, 18929)
SUMA(method_semillagenerada_byte_en, 15047) SUMA(method_semillagenerada_longitud, 14446)
SUMA(constructor_billetera_abrir, 61592) SUMA(constructor_billetera_crear, 39561)
