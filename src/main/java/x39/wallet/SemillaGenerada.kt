/*
 * Wraps a native seed object held by a Long handle. Each method borrows the handle through
 * callWithHandle, which counts calls in flight. The native object is freed only once destroy() and
 * the last running call have both finished. callCounter starts at 1 for the object's own
 * reference, and destroy() drops that reference once. Whichever step brings the count to 0 runs
 * the cleanable, which calls the native free. If destroy() is never called, the cleaner registered
 * in the constructor frees the handle once the object is unreachable.
 */
package x39.wallet

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A new seed held natively: the phrase's UTF-8 bytes, read one at a time and wiped by borrar().
 * Handle and lifetime work as in Billetera.
 */
open class SemillaGenerada : Disposable, AutoCloseable {

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * 1 is the object's own reference; 0 means destroyed and freed, and every later call throws.
     */
    private val callCounter = AtomicLong(1)

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // UniffiCleanAction is a nested class, not inner, and captures only the handle, so the
        // registration does not keep this object reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    override fun destroy() {
        // compareAndSet lets only the first of several destroy() calls drop the own reference;
        // later calls do nothing.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // The compare-and-set loop refuses a new call once the count is 0 and stops at
        // Long.MAX_VALUE rather than wrapping; it retries when another thread changed the count.
        while (true) {
            val count = this.callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (this.callCounter.compareAndSet(count, count + 1L)) {
                break
            }
        }
        try {
            // The block receives a fresh clone of the handle from uniffiCloneHandle, not the
            // stored handle itself.
            return block(this.uniffiCloneHandle())
        } finally {
            // Releases this call's count even if the block threw, so a call that finishes after
            // destroy() frees the object.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_x39wallet_fn_free_semillagenerada(handle, _status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        val _status = UniffiRustCallStatus()
        val result = UniffiLib.uniffi_x39wallet_fn_clone_semillagenerada(handle, _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        return result
    }

    fun `longitud`(): kotlin.UInt = FfiConverterUInt.lift(callWithHandle {
        val _status = UniffiRustCallStatus()
        val result = UniffiLib.uniffi_x39wallet_fn_method_semillagenerada_longitud(it, _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        result
    })

    fun `byteEn`(`indice`: kotlin.UInt): kotlin.UByte = FfiConverterUByte.lift(callWithHandle {
        val _status = UniffiRustCallStatus()
        val result = UniffiLib.uniffi_x39wallet_fn_method_semillagenerada_byte_en(it, FfiConverterUInt.lower(`indice`), _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        result
    })

    fun `borrar`() {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_x39wallet_fn_method_semillagenerada_borrar(it, _status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }
}
