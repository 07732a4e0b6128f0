/*
 * Defines the wallet's error kinds as one sealed hierarchy, so a when over them can be exhaustive;
 * each subclass carries only a message. Errors come back from Rust calls as a serialized buffer,
 * and the companion turns each one into the matching subclass.
 */
package x39.wallet

sealed class Exception(message: String): kotlin.Exception(message) {
    
    class Derivacion(message: String): Exception(message)
    
    class Direccion(message: String): Exception(message)
    
    class Envio(message: String): Exception(message)
    
    class EnvioEnCurso(message: String): Exception(message)
    
    class Fichero(message: String): Exception(message)
    
    class Firma(message: String): Exception(message)
    
    class Fondos(message: String): Exception(message)
    
    class HuellaServidor(message: String): Exception(message)
    
    class Pendiente(message: String): Exception(message)
    
    class Red(message: String): Exception(message)
    
    class RedProhibida(message: String): Exception(message)
    
    class RedServidor(message: String): Exception(message)
    
    class Revision(message: String): Exception(message)
    
    class Semilla(message: String): Exception(message)
    
    class Utxo(message: String): Exception(message)
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<Exception> {
        /**
         * Decoding the buffer, including working out which subclass it names, is left entirely to
         * FfiConverterTypeError.
         */
        override fun lift(error_buf: RustBuffer.ByValue): Exception = FfiConverterTypeError.lift(error_buf)
    }
}
