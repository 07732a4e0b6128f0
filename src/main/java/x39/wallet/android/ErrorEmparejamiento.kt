/*
 * An exception whose message is exactly the given motivo string.
 */
package x39.wallet.android

class ErrorEmparejamiento(motivo: String) : Exception(motivo)
