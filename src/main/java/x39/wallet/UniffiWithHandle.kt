package x39.wallet

/**
 * @suppress
 */

public object UniffiWithHandle
