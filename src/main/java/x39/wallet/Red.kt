package x39.wallet

/**
 * Red de Bitcoin. Travels as ordinal + 1 (FfiConverterTypeRed), so the order is the wire's.
 */
enum class Red {
    MAINNET,
    SIGNET,
    REGTEST;

    companion object
}
