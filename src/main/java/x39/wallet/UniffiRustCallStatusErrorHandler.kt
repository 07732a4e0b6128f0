/*
 * Converts a native error buffer into an error value of type E.
 */
package x39.wallet

public interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
