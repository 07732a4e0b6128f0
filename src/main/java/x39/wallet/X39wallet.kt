/*
 * Connects Kotlin callers to a native Rust library through UniFFI. Each public function lowers its
 * arguments with FfiConverter objects, calls the matching UniffiLib entry point with a fresh
 * UniffiRustCallStatus, and lifts the result. uniffiCheckCallStatus then reads that status,
 * throwing the handler's error type for expected errors and InternalException for panics. For
 * calls going the other way, where Rust invokes Kotlin code, the uniffiTraitInterfaceCall helpers
 * write failures into the status instead of throwing. The contract version and per-function
 * checksums are compared against the loaded library, and any difference raises RuntimeException.
 */
package x39.wallet

import android.os.Build

/**
 * Values written to UniffiRustCallStatus.code. 1 means error_buf holds a lowered error of the
 * declared type. 2 means it holds a plain message string, which here is a stack trace.
 */
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

/**
 * Returns the native library name. A system property takes precedence, so componentName
 * "x39wallet" reads uniffi.component.x39wallet.libraryOverride. Without that property the fixed
 * name "x39wallet" is returned whatever componentName is.
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "x39wallet"
}

/**
 * A new status object is made for every call and checked only after the callback returns. On
 * failure the check throws, so the callback's return value is dropped. The exception type is
 * whatever errorHandler lifts.
 */
private inline fun <U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    var status = UniffiRustCallStatus()
    val return_value = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

/**
 * The status is tested in order: success, expected error, panic, then any other code. Only success
 * returns normally.
 */
internal fun<E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The handler decodes error_buf into an exception of type E, and that exception is thrown
        // here.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustBuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            // A non-empty buffer carries the panic message as a lowered string. An empty one means
            // building that message also failed, so the fixed text below is used.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // Reached for any code outside the three known values.
        throw InternalException("Unknown rust call status: $status.code")
    }
}

/**
 * Used by functions with no declared error type. A panic or unknown status still ends in
 * InternalException through uniffiCheckCallStatus.
 */
private fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

// Runs a foreign-implemented call and reports any exception back to Rust as an unexpected error.
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn runs only when makeCall completes. An exception from either one lands in the
        // catch below.
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // Converting the trace can itself throw. In that case an empty string is used, so the
        // status is still filled in.
        val trace = try {
            e.stackTraceToString()
        } catch (_: Throwable) {
            ""
        }
        // Code 2 tells Rust the buffer holds text rather than a lowered error value.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(trace)
    }
}

// Like uniffiTraitInterfaceCall, but errors of type E are lowered and reported as expected errors.
internal inline fun <T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    // Only kotlin.Exception is caught. Throwables that are not Exceptions propagate to the caller
    // even if E would cover them.
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // Because E is reified, this type test works at runtime. A matching exception becomes an
        // expected error lowered by lowerError. Anything else is reported as unexpected with its
        // stack trace.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            var trace = ""
            try {
                trace = e.stackTraceToString()
            } catch (_: Throwable) {
            }
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(trace)
        }
    }
}

/**
 * The bindings expect contract version 30. Any other value reported by the library throws before
 * further use.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 30
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_x39wallet_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // Each checksum from the library is a Short compared with a constant. A library whose exported
    // functions differ from what these bindings expect fails on the first mismatch.
    if (lib.uniffi_x39wallet_checksum_func_altura_red() != 20164.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_func_comprobar_nodo() != 35246.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // toShort keeps the low 16 bits, so constants above 32767 wrap negative. For example, 47739
    // becomes 47739 − 65536 = −17797, which is what the Short return value is compared with.
    if (lib.uniffi_x39wallet_checksum_func_estimar_comision() != 47739.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_func_huella_servidor() != 20738.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_func_nueva_semilla() != 5282.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_func_redes_permitidas() != 19888.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_func_version() != 48391.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_altura() != 39621.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_cancelar() != 64148.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_coincide_semilla() != 6919.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_difundir() != 31716.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_envio_en_curso() != 4497.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_envios() != 8861.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_escanear() != 28576.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_estado_envio() != 52104.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_fijar_espera_s() != 19882.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_fijar_huella_servidor() != 12205.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_fijar_proxy_socks5() != 41711.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_firmar_y_extraer() != 34.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_movimientos() != 9114.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_nueva_direccion() != 31360.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_preparar_cancelacion() != 31847.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_preparar_psbt() != 28534.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_psbt_pendiente() != 57397.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_saldo() != 41955.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_billetera_sincronizar() != 31986.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_semillagenerada_borrar() != 18929.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_semillagenerada_byte_en() != 15047.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_method_semillagenerada_longitud() != 14446.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Constructors are checked the same way as free functions and methods.
    if (lib.uniffi_x39wallet_checksum_constructor_billetera_abrir() != 61592.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_x39wallet_checksum_constructor_billetera_crear() != 39561.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

private const val UNIFFI_HANDLEMAP_INITIAL = 1L

private const val UNIFFI_HANDLEMAP_DELTA = 2L

/**
 * Initializes the integrity-checking library object first, then the main UniffiLib object.
 */
fun `uniffiEnsureInitialized`() {
    IntegrityCheckingUniffiLib.ensureInitialized()
    UniffiLib.ensureInitialized()
}

// Runs the block and then destroys the receiver, ignoring any error from destroy().
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        // destroy runs whether block returns or throws. The safe call skips it when the receiver
        // is null, since T may be nullable.
        block(this)
    } finally {
        try {
            // Any Throwable from destroy is swallowed. The block's result, or its exception, is
            // what reaches the caller.
            this?.destroy()
        } catch (e: Throwable) {
        }
    }

// The system cleaner is only used from API 34 on; older devices fall back to JNA's cleaner.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        AndroidSystemCleaner()
    } else {
        UniffiJnaCleaner()
    }

/**
 * Here Exception is passed as an error handler, so it names a class in this package with a handler
 * companion. kotlin.Exception has no such companion. Arguments are lowered in the native
 * function's parameter order, and nullable strings go through FfiConverterOptionalString.
 */
@Throws(Exception::class)
fun `alturaRed`(`red`: Red, `servidor`: String, `huellaSpki`: String?, `alturaVista`: UInt, `proxySocks5`: String?): UInt {
    return FfiConverterUInt.lift(
        uniffiRustCallWithError(Exception) { _status ->
            UniffiLib.uniffi_x39wallet_fn_func_altura_red(
                FfiConverterTypeRed.lower(`red`),
                FfiConverterString.lower(`servidor`),
                FfiConverterOptionalString.lower(`huellaSpki`),
                FfiConverterUInt.lower(`alturaVista`),
                FfiConverterOptionalString.lower(`proxySocks5`),
                _status
            )
        }
    )
}

/**
 * Uses the same call pattern as alturaRed. The fourth argument is alturaMinima, and the result is
 * lifted into a NodoInfo record.
 */
@Throws(Exception::class)
fun `comprobarNodo`(`red`: Red, `servidor`: String, `huellaSpki`: String?, `alturaMinima`: UInt, `proxySocks5`: String?): NodoInfo {
    return FfiConverterTypeNodoInfo.lift(
        uniffiRustCallWithError(Exception) { _status ->
            UniffiLib.uniffi_x39wallet_fn_func_comprobar_nodo(
                FfiConverterTypeRed.lower(`red`),
                FfiConverterString.lower(`servidor`),
                FfiConverterOptionalString.lower(`huellaSpki`),
                FfiConverterUInt.lower(`alturaMinima`),
                FfiConverterOptionalString.lower(`proxySocks5`),
                _status
            )
        }
    )
}

/**
 * bloques sits between servidor and huellaSpki, and this order must match the native signature.
 * The returned value is lifted as a Double.
 */
@Throws(Exception::class)
fun `estimarComision`(`red`: Red, `servidor`: String, `bloques`: UInt, `huellaSpki`: String?, `alturaVista`: UInt, `proxySocks5`: String?): Double {
    return FfiConverterDouble.lift(
        uniffiRustCallWithError(Exception) { _status ->
            UniffiLib.uniffi_x39wallet_fn_func_estimar_comision(
                FfiConverterTypeRed.lower(`red`),
                FfiConverterString.lower(`servidor`),
                FfiConverterUInt.lower(`bloques`),
                FfiConverterOptionalString.lower(`huellaSpki`),
                FfiConverterUInt.lower(`alturaVista`),
                FfiConverterOptionalString.lower(`proxySocks5`),
                _status
            )
        }
    )
}

/**
 * Takes only the server and an optional proxy, and returns the lifted string.
 */
@Throws(Exception::class)
fun `huellaServidor`(`servidor`: String, `proxySocks5`: String?): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(Exception) { _status ->
            UniffiLib.uniffi_x39wallet_fn_func_huella_servidor(
                FfiConverterString.lower(`servidor`),
                FfiConverterOptionalString.lower(`proxySocks5`),
                _status
            )
        }
    )
}

/**
 * Takes no arguments. The native result is lifted into a SemillaGenerada object.
 */
@Throws(Exception::class)
fun `nuevaSemilla`(): SemillaGenerada {
    return FfiConverterTypeSemillaGenerada.lift(
        uniffiRustCallWithError(Exception) { _status ->
            UniffiLib.uniffi_x39wallet_fn_func_nueva_semilla(_status)
        }
    )
}

/**
 * Has no declared error type, so it uses uniffiRustCall. Only a panic or an unknown status can
 * make it throw.
 */
fun `redesPermitidas`(): String {
    return FfiConverterString.lift(
        uniffiRustCall { _status ->
            UniffiLib.uniffi_x39wallet_fn_func_redes_permitidas(_status)
        }
    )
}

/**
 * Follows the same no-error-type path as redesPermitidas and returns the lifted string.
 */
fun `version`(): String {
    return FfiConverterString.lift(
        uniffiRustCall { _status ->
            UniffiLib.uniffi_x39wallet_fn_func_version(_status)
        }
    )
}
