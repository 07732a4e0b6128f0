/*
 * Wallet error for an unavailable node, keeping the state text.
 */
package x39.wallet.android

/**
 * The state text is kept readable and also appended to the message.
 */
class NodoNoDisponible(val estadoNodo: String) :
    ErrorBilletera("el nodo no está disponible: $estadoNodo")
