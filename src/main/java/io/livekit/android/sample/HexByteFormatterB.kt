package io.livekit.android.sample

object HexByteFormatterB: (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence {
        // Same as HexByteFormatterA: -1 gives "ff" and 10 gives "0a".
        return "%02x".format(b)
    }
}
