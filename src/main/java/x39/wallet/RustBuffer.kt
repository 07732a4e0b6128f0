package x39.wallet

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A byte buffer owned by the native side: allocated and freed only through its rustbuffer
 * functions. len bytes of data are in use, out of capacity.
 */
@Structure.FieldOrder("capacity", "len", "data")
public open class RustBuffer : Structure() {
    @JvmField
    var capacity: Long = 0

    @JvmField
    var len: Long = 0

    @JvmField
    var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        internal fun alloc(size: ULong = 0UL): ByValue {
            val status = UniffiRustCallStatus()
            val buf = UniffiLib.ffi_x39wallet_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            if (buf.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
            }
            return buf
        }

        internal fun free(buf: ByValue) {
            val status = UniffiRustCallStatus()
            UniffiLib.ffi_x39wallet_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    /**
     * A view of the len bytes in use, big-endian as every FfiConverter reads and writes.
     */
    fun asByteBuffer(): ByteBuffer? = data?.getByteBuffer(0, len)?.order(ByteOrder.BIG_ENDIAN)
}
