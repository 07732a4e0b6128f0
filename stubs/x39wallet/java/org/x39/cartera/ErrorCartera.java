// Part of the stand-in for the native library x39wallet (stubs/x39wallet): a wallet error with the
// code FfiConverterTypeError reads (1 Semilla … 15 HuellaServidor) and its message.
package org.x39.cartera;

public final class ErrorCartera extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int SEMILLA = 1, DERIVACION = 2, DIRECCION = 3, FONDOS = 4, UTXO = 5,
            FIRMA = 6, FICHERO = 7, RED = 8, ENVIO = 9, RED_PROHIBIDA = 10, RED_SERVIDOR = 11,
            REVISION = 12, PENDIENTE = 13, ENVIO_EN_CURSO = 14, HUELLA_SERVIDOR = 15;

    public final int codigo;

    public ErrorCartera(int codigo, String mensaje) {
        super(mensaje);
        this.codigo = codigo;
    }
}
