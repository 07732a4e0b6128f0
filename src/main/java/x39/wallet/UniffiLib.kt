/*
 * Binds Kotlin declarations to the native x39wallet library through JNA direct mapping, so each
 * external fun calls the native symbol of the same name. Native objects are held as Long handles:
 * constructors return one, clone_ functions return another, method functions take one as ptr, and
 * free_ releases it. Strings and structured values cross as RustBuffer.ByValue, which the
 * ffi_x39wallet_rustbuffer functions allocate, grow and free. Most calls end with a
 * UniffiRustCallStatus that the native side fills, and the caller must check it before trusting
 * the return value. The init block runs once, on first access to the object, so registration
 * happens before any native call.
 */
package x39.wallet

import com.sun.jna.Native

/**
 * One object holds every binding, so a single Native.register call against this class binds all of
 * its external funs in one pass.
 */
internal object UniffiLib {
    init {
        // This must run before any external fun is called; if the library can't be loaded, JNA
        // throws UnsatisfiedLinkError here and the object fails to initialize.
        Native.register(UniffiLib::class.java, findLibraryName("x39wallet"))
        // Loads the library through IntegrityCheckingUniffiLib too: contract version and checksums.
        uniffiEnsureInitialized()
    }

    /**
     * clone_ returns a new handle to the same native object, and every handle obtained this way or
     * from a constructor must reach the matching free_ exactly once.
     */
    external fun uniffi_x39wallet_fn_clone_billetera(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Long
    external fun uniffi_x39wallet_fn_clone_semillagenerada(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Long
    /**
     * Constructors return a fresh handle; when the status reports an error, the returned Long must
     * not be used as a handle.
     */
    external fun uniffi_x39wallet_fn_constructor_billetera_abrir(`fichero`: RustBuffer.ByValue,`red`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Long
    /**
     * mnemonico goes in as ForeignBytes, bytes owned by the caller and borrowed for the duration
     * of the call, rather than a RustBuffer the native side would take over.
     */
    external fun uniffi_x39wallet_fn_constructor_billetera_crear(`mnemonico`: ForeignBytes.ByValue,`red`: RustBuffer.ByValue,`fichero`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Long
    /**
     * Passing a handle that was already freed, or freeing one twice, hands released memory to the
     * native side.
     */
    external fun uniffi_x39wallet_fn_free_billetera(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    external fun uniffi_x39wallet_fn_free_semillagenerada(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    /**
     * The func_ exports take no handle; each call stands alone and returns its result directly
     * rather than through a future handle.
     */
    external fun uniffi_x39wallet_fn_func_altura_red(`red`: RustBuffer.ByValue,`servidor`: RustBuffer.ByValue,`huellaSpki`: RustBuffer.ByValue,`alturaVista`: Int,`proxySocks5`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Int
    external fun uniffi_x39wallet_fn_func_comprobar_nodo(`red`: RustBuffer.ByValue,`servidor`: RustBuffer.ByValue,`huellaSpki`: RustBuffer.ByValue,`alturaMinima`: Int,`proxySocks5`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_func_estimar_comision(`red`: RustBuffer.ByValue,`servidor`: RustBuffer.ByValue,`bloques`: Int,`huellaSpki`: RustBuffer.ByValue,`alturaVista`: Int,`proxySocks5`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Double
    external fun uniffi_x39wallet_fn_func_huella_servidor(`servidor`: RustBuffer.ByValue,`proxySocks5`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_func_nueva_semilla(`uniffiOutErr`: UniffiRustCallStatus, ): Long
    external fun uniffi_x39wallet_fn_func_redes_permitidas(`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_func_version(`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Method functions take the object handle as ptr, so the caller must keep that handle from
     * being freed until the call returns.
     */
    external fun uniffi_x39wallet_fn_method_billetera_altura(`ptr`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Int
    external fun uniffi_x39wallet_fn_method_billetera_cancelar(`ptr`: Long,`txid`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * The Byte is a lowered boolean, 1 for true and 0 for false, because the call returns no
     * Kotlin Boolean across this boundary.
     */
    external fun uniffi_x39wallet_fn_method_billetera_coincide_semilla(`ptr`: Long,`mnemonico`: ForeignBytes.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Byte
    external fun uniffi_x39wallet_fn_method_billetera_difundir(`ptr`: Long,`servidor`: RustBuffer.ByValue,`txid`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_method_billetera_envio_en_curso(`ptr`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_method_billetera_envios(`ptr`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Calls returning Unit report failure only through uniffiOutErr, so skipping the status check
     * silently ignores errors.
     */
    external fun uniffi_x39wallet_fn_method_billetera_escanear(`ptr`: Long,`servidor`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    external fun uniffi_x39wallet_fn_method_billetera_estado_envio(`ptr`: Long,`txid`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_method_billetera_fijar_espera_s(`ptr`: Long,`segundos`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    external fun uniffi_x39wallet_fn_method_billetera_fijar_huella_servidor(`ptr`: Long,`huellaSpki`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    external fun uniffi_x39wallet_fn_method_billetera_fijar_proxy_socks5(`ptr`: Long,`proxy`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    external fun uniffi_x39wallet_fn_method_billetera_firmar_y_extraer(`ptr`: Long,`id`: RustBuffer.ByValue,`mnemonico`: ForeignBytes.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_method_billetera_movimientos(`ptr`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_method_billetera_nueva_direccion(`ptr`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_method_billetera_preparar_cancelacion(`ptr`: Long,`txid`: RustBuffer.ByValue,`satVb`: Double,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_method_billetera_preparar_psbt(`ptr`: Long,`destino`: RustBuffer.ByValue,`cantidadSat`: Long,`satVb`: Double,`maxComisionSat`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_method_billetera_psbt_pendiente(`ptr`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_method_billetera_saldo(`ptr`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun uniffi_x39wallet_fn_method_billetera_sincronizar(`ptr`: Long,`servidor`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    external fun uniffi_x39wallet_fn_method_semillagenerada_borrar(`ptr`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    /**
     * indice and the Int result read one element per call instead of returning the contents in a
     * RustBuffer.
     */
    external fun uniffi_x39wallet_fn_method_semillagenerada_byte_en(`ptr`: Long,`indice`: Int,`uniffiOutErr`: UniffiRustCallStatus, ): Int
    external fun uniffi_x39wallet_fn_method_semillagenerada_longitud(`ptr`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Int
    /**
     * Every buffer returned by alloc, from_bytes or reserve is native memory that must end in
     * exactly one rustbuffer_free call.
     */
    external fun ffi_x39wallet_rustbuffer_alloc(`size`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * from_bytes copies the borrowed ForeignBytes into a new buffer owned by the native allocator.
     */
    external fun ffi_x39wallet_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun ffi_x39wallet_rustbuffer_free(`buf`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    /**
     * reserve returns a buffer with room for additional more bytes; the returned ByValue replaces
     * buf, which must not be used or freed afterwards.
     */
    external fun ffi_x39wallet_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Each result type has poll, cancel, free and complete: poll until the callback reports ready,
     * call complete once to read the result and status, then free the handle; cancel stops a
     * future that won't be awaited. callbackData comes back unchanged as the callback's data
     * argument, so it can identify the waiter to resume.
     */
    external fun ffi_x39wallet_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_u8(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_u8(`handle`: Long,): Unit
    /**
     * u8 and u16 results arrive in an Int, which is wide enough to hold their full range without
     * sign problems.
     */
    external fun ffi_x39wallet_rust_future_complete_u8(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Int
    external fun ffi_x39wallet_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_i8(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_i8(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_complete_i8(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Byte
    external fun ffi_x39wallet_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_u16(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_u16(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_complete_u16(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Int
    external fun ffi_x39wallet_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_i16(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_i16(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_complete_i16(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Short
    external fun ffi_x39wallet_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_u32(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_u32(`handle`: Long,): Unit
    /**
     * u32 results share Int's width, so large values wrap: 4_000_000_000 arrives as -294_967_296
     * and needs toUInt() to read back correctly.
     */
    external fun ffi_x39wallet_rust_future_complete_u32(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Int
    external fun ffi_x39wallet_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_i32(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_i32(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_complete_i32(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Int
    external fun ffi_x39wallet_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_u64(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_u64(`handle`: Long,): Unit
    /**
     * u64 results share Long's width, so values above Long.MAX_VALUE read as negative until
     * converted with toULong().
     */
    external fun ffi_x39wallet_rust_future_complete_u64(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Long
    external fun ffi_x39wallet_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_i64(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_i64(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_complete_i64(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Long
    external fun ffi_x39wallet_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_f32(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_f32(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_complete_f32(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Float
    external fun ffi_x39wallet_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_f64(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_f64(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_complete_f64(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Double
    external fun ffi_x39wallet_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_rust_buffer(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_rust_buffer(`handle`: Long,): Unit
    /**
     * The RustBuffer returned here belongs to the caller, who must free it after reading.
     */
    external fun ffi_x39wallet_rust_future_complete_rust_buffer(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    external fun ffi_x39wallet_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, ): Unit
    external fun ffi_x39wallet_rust_future_cancel_void(`handle`: Long,): Unit
    external fun ffi_x39wallet_rust_future_free_void(`handle`: Long,): Unit
    /**
     * complete_void returns nothing, but its status still has to be checked to learn whether the
     * future failed.
     */
    external fun ffi_x39wallet_rust_future_complete_void(`handle`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): Unit

    /**
     * The empty body is enough, because calling any member of the object first runs the init
     * block, which does the registration.
     */
    internal fun ensureInitialized() {
    }
    /**
     * The cleaner is created on first use rather than in init; lazy's default synchronization
     * gives concurrent first callers the same instance.
     */
    internal val CLEANER: UniffiCleaner by lazy {
        UniffiCleaner.create()
    }
}
