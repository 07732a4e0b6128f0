package x39.wallet

import com.sun.jna.Native
import java.nio.ByteBuffer

/**
 * Bytes lent to the native side for one call: the ForeignBytes point at the remaining bytes of the
 * caller's direct buffer, with no copy, so nothing else holds them. The buffer must stay alive and
 * unchanged until the call returns.
 */
public object FfiConverterByRefBytes {
    fun lower(value: ByteBuffer): ForeignBytes.ByValue {
        require(value.isDirect) { "ByteBuffer must be direct" }
        val bytes = ForeignBytes.ByValue()
        bytes.len = value.remaining()
        bytes.data = Native.getDirectBufferPointer(value).share(value.position().toLong())
        return bytes
    }
}
