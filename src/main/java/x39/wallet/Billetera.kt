/*
 * Wraps a native wallet object, reached through a Long handle, in a Kotlin class whose instance
 * methods all follow one path. callWithHandle raises a call counter and passes a freshly cloned
 * handle to the block. The block lowers the Kotlin arguments with FfiConverter objects, calls a
 * UniffiLib function, and checks the returned UniffiRustCallStatus. The raw result is then lifted
 * back into Kotlin types. Instances come from the companion's abrir and crear or from an existing
 * handle. destroy or close releases an instance only once, and the registered cleanable frees the
 * native object when no call is still running.
 */
package x39.wallet

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Every BilleteraInterface method below sits on the shared counter and handle, so a call made
 * after destroy fails in callWithHandle before any native code runs.
 */
open class Billetera : Disposable, AutoCloseable, BilleteraInterface {

    /**
     * A value of 0 marks a fake object built with NoHandle. uniffiCloneHandle refuses such an
     * object, and UniffiCleanAction skips freeing it.
     */
    protected val handle: Long
    /**
     * This is null only for NoHandle objects, so the `cleanable?.clean()` calls do nothing for
     * them.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * The counter starts at 1 to stand for the object's own reference, and each running call adds
     * one. Whichever decrement reaches 0 triggers the clean. For example, with one call in flight
     * the count is 2; destroy lowers it to 1, and the call's finally block lowers it to 0 and
     * cleans.
     */
    private val callCounter = AtomicLong(1)

    /**
     * @suppress
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The action receives only the handle value, so it can free the native object without
        // reaching this instance.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     *
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    /**
     * A true value means destroy or close has run, not that the native object is already freed: a
     * call still in flight delays the clean.
     */
    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    /**
     * If calls are still running when this runs, the count stays above zero. The last call to
     * finish in callWithHandle then performs the clean instead.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Only close is synchronized; destroy relies on its own compareAndSet, so calling both or
     * calling either twice still decrements only once.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Once the counter hits 0 it can never rise again, because the loop below throws on 0 instead
     * of incrementing. So no call can start after the clean has run.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs to be a loop in order to retry if the `compareAndSet` call fails.
        while (true) {
            val count = this.callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses the increment rather than letting count + 1 wrap to a negative count.
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (this.callCounter.compareAndSet(count, count + 1L)) {
                break
            }
        }

        try {
            // The block gets a new handle from uniffiCloneHandle, not the stored one. If the clone
            // or the block throws, the finally still gives back the increment.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs the native free for the stored handle and checks the status with the null handler.
         */
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_x39wallet_fn_free_billetera(handle, _status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        // A NoHandle object has no native counterpart to clone, so any method call on it ends
        // here.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val _status = UniffiRustCallStatus()
        val result = UniffiLib.uniffi_x39wallet_fn_clone_billetera(handle, _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        return result
    }

    companion object {

        @Throws(Exception::class)
        fun abrir(`fichero`: kotlin.String, `red`: Red): Billetera {
            val _status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_x39wallet_fn_constructor_billetera_abrir(
        FfiConverterString.lower(`fichero`),FfiConverterTypeRed.lower(`red`),_status)
            uniffiCheckCallStatus(Exception, _status)
            return FfiConverterTypeBilletera.lift(result)
    }

        @Throws(Exception::class)
        fun crear(`mnemonico`: ByteBuffer, `red`: Red, `fichero`: kotlin.String): Billetera {
            val _status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_x39wallet_fn_constructor_billetera_crear(
        FfiConverterByRefBytes.lower(`mnemonico`),FfiConverterTypeRed.lower(`red`),FfiConverterString.lower(`fichero`),_status)
            uniffiCheckCallStatus(Exception, _status)
            return FfiConverterTypeBilletera.lift(result)
    }

    }

    override fun `altura`(): kotlin.UInt {
        return FfiConverterUInt.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_altura(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
    }
    )
    }
    
    
    @Throws(Exception::class)
    override fun `cancelar`(`txid`: kotlin.String): EnvioInfo {
        // The methods declared with @Throws(Exception::class) pass Exception to
        // uniffiCheckCallStatus, so a failed native status surfaces as a thrown exception before
        // FfiConverterTypeEnvioInfo lifts anything.
        return FfiConverterTypeEnvioInfo.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_cancelar(
        it,
        FfiConverterString.lower(`txid`),
        _status)
    uniffiCheckCallStatus(Exception, _status)
    result
    }
    )
    }
    
    
    /**
     * The ByteBuffer goes through the same by-reference byte lowering as in crear, and the native
     * result is lifted to a Kotlin Boolean.
     */
    override fun `coincideSemilla`(`mnemonico`: ByteBuffer): kotlin.Boolean {
        return FfiConverterBoolean.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_coincide_semilla(
        it,
        FfiConverterByRefBytes.lower(`mnemonico`),
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
    }
    )
    }
    
    
    @Throws(Exception::class)
    override fun `difundir`(`servidor`: kotlin.String, `txid`: kotlin.String): EnvioInfo {
        return FfiConverterTypeEnvioInfo.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_difundir(
        it,
        FfiConverterString.lower(`servidor`),
        FfiConverterString.lower(`txid`),
        _status)
    uniffiCheckCallStatus(Exception, _status)
    result
    }
    )
    }
    
    
    /**
     * The optional converter lifts to null when the native side returns no EnvioInfo.
     */
    override fun `envioEnCurso`(): EnvioInfo? {
        return FfiConverterOptionalTypeEnvioInfo.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_envio_en_curso(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
    }
    )
    }
    
    
    /**
     * The sequence converter builds a List, which is empty when the native side returns no
     * entries.
     */
    override fun `envios`(): List<EnvioInfo> {
        return FfiConverterSequenceTypeEnvioInfo.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_envios(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
    }
    )
    }
    
    
    @Throws(Exception::class)
    override fun `escanear`(`servidor`: kotlin.String) {
        // The native function here returns nothing, so the lambda yields Unit and nothing is
        // lifted.
        callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_x39wallet_fn_method_billetera_escanear(
        it,
        FfiConverterString.lower(`servidor`),
        _status)
    uniffiCheckCallStatus(Exception, _status)
    }
    }
    
    
    override fun `estadoEnvio`(`txid`: kotlin.String): EnvioInfo? {
        return FfiConverterOptionalTypeEnvioInfo.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_estado_envio(
        it,
        FfiConverterString.lower(`txid`),
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
    }
    )
    }
    
    
    /**
     * The ULong is lowered as given, with no range check on the Kotlin side.
     */
    override fun `fijarEsperaS`(`segundos`: kotlin.ULong) {
        callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_x39wallet_fn_method_billetera_fijar_espera_s(
        it,
        FfiConverterULong.lower(`segundos`),
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    }
    
    
    /**
     * A null argument is lowered as an absent optional string rather than being rejected.
     */
    override fun `fijarHuellaServidor`(`huellaSpki`: kotlin.String?) {
        callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_x39wallet_fn_method_billetera_fijar_huella_servidor(
        it,
        FfiConverterOptionalString.lower(`huellaSpki`),
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    }
    
    
    /**
     * This follows the same optional-string lowering as fijarHuellaServidor, so null passes
     * through to the native call.
     */
    override fun `fijarProxySocks5`(`proxy`: kotlin.String?) {
        callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_x39wallet_fn_method_billetera_fijar_proxy_socks5(
        it,
        FfiConverterOptionalString.lower(`proxy`),
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    }
    
    
    @Throws(Exception::class)
    override fun `firmarYExtraer`(`id`: kotlin.String, `mnemonico`: ByteBuffer): EnvioInfo {
        // The id string and the by-reference ByteBuffer are lowered in declaration order, and a
        // failed status throws before the EnvioInfo is lifted.
        return FfiConverterTypeEnvioInfo.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_firmar_y_extraer(
        it,
        FfiConverterString.lower(`id`),
        FfiConverterByRefBytes.lower(`mnemonico`),
        _status)
    uniffiCheckCallStatus(Exception, _status)
    result
    }
    )
    }
    
    
    override fun `movimientos`(): List<Movimiento> {
        return FfiConverterSequenceTypeMovimiento.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_movimientos(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
    }
    )
    }
    
    
    @Throws(Exception::class)
    override fun `nuevaDireccion`(): DireccionInfo {
        return FfiConverterTypeDireccionInfo.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_nueva_direccion(
        it,
        _status)
    uniffiCheckCallStatus(Exception, _status)
    result
    }
    )
    }
    
    
    @Throws(Exception::class)
    override fun `prepararCancelacion`(`txid`: kotlin.String, `satVb`: kotlin.Double): PsbtPendiente {
        // The Double is lowered unchanged, so NaN or negative values reach the native call as they
        // are.
        return FfiConverterTypePsbtPendiente.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_preparar_cancelacion(
        it,
        FfiConverterString.lower(`txid`),
        FfiConverterDouble.lower(`satVb`),
        _status)
    uniffiCheckCallStatus(Exception, _status)
    result
    }
    )
    }
    
    
    @Throws(Exception::class)
    override fun `prepararPsbt`(`destino`: kotlin.String, `cantidadSat`: kotlin.ULong, `satVb`: kotlin.Double, `maxComisionSat`: kotlin.ULong): PsbtPendiente {
        // The four arguments are lowered in the same order as the native parameters: destination
        // string, two ULong amounts around a Double.
        return FfiConverterTypePsbtPendiente.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_preparar_psbt(
        it,
        FfiConverterString.lower(`destino`),
        FfiConverterULong.lower(`cantidadSat`),
        FfiConverterDouble.lower(`satVb`),
        FfiConverterULong.lower(`maxComisionSat`),
        _status)
    uniffiCheckCallStatus(Exception, _status)
    result
    }
    )
    }
    
    
    override fun `psbtPendiente`(): PsbtPendiente? {
        // The result is lifted through the optional converter, so it is null when the native side
        // reports no PsbtPendiente.
        return FfiConverterOptionalTypePsbtPendiente.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_psbt_pendiente(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
    }
    )
    }
    
    
    override fun `saldo`(): Saldo {
        // The Saldo record is lifted from the raw native result by FfiConverterTypeSaldo.
        return FfiConverterTypeSaldo.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_x39wallet_fn_method_billetera_saldo(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
    }
    )
    }
    
    
    @Throws(Exception::class)
    override fun `sincronizar`(`servidor`: kotlin.String) {
        // Like escanear, this takes one server string, returns Unit and throws on a failed status.
        callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_x39wallet_fn_method_billetera_sincronizar(
        it,
        FfiConverterString.lower(`servidor`),
        _status)
    uniffiCheckCallStatus(Exception, _status)
    }
    }
    
    
}
