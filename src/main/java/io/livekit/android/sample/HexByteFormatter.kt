/*
 * Formats a byte as two lowercase hex digits, e.g. 10 gives 0a.
 */
package io.livekit.android.sample

object HexByteFormatter: (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence {
        return "%02x".format(b)
    }
}
