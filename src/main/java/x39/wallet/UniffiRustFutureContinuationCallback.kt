/*
 * JNA callback that the native side calls with the caller's data and a poll result.
 */
package x39.wallet

import com.sun.jna.Callback

public interface UniffiRustFutureContinuationCallback: Callback {
    public fun callback(`data`: Long,`pollResult`: Byte,)
}
