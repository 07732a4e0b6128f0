/*
 * Mirrors the native call-status struct that calls fill in: code marks success, error or
 * unexpected error, and error_buf carries any error payload. FieldOrder fixes the layout JNA uses,
 * so code must stay first.
 */
package x39.wallet

import com.sun.jna.Structure

@Structure.FieldOrder("code", "error_buf")
public open class UniffiRustCallStatus : Structure() {
    @JvmField
    var code: Byte = 0

    @JvmField
    var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    public fun isSuccess(): Boolean {
        return code == UNIFFI_CALL_SUCCESS
    }

    public fun isError(): Boolean {
        return code == UNIFFI_CALL_ERROR
    }

    public fun isPanic(): Boolean {
        return code == UNIFFI_CALL_UNEXPECTED_ERROR
    }

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }

    /**
     * The ByValue subclass passes the struct by value instead of by pointer, and create returns
     * this form.
     */
    class ByValue: UniffiRustCallStatus(), Structure.ByValue
}
