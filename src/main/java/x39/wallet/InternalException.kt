/*
 * Plain Kotlin exception that carries only a message and no cause.
 */
package x39.wallet

public class InternalException(message: String) :
    kotlin.Exception(message)
