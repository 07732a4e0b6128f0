// Part of the stand-in for the native library x39wallet (stubs/x39wallet): the wallet work, on
// bitcoinj. Puente turns each uniffi call into one of these; a handle of the bindings is one Cartera.
// Strings that may be absent (huella, proxy) are null when absent; red is "mainnet"/"signet"/"regtest".
package org.x39.cartera;

import java.util.List;

public final class Cartera {

    // ---- top-level functions ----
    public static String version() { throw new UnsupportedOperationException(); }
    public static String redesPermitidas() { throw new UnsupportedOperationException(); }
    /** The 12 words, UTF-8, separated by single spaces. */
    public static byte[] nuevaSemilla() throws ErrorCartera { throw new UnsupportedOperationException(); }
    public static int alturaRed(String red, String servidor, String huellaSpki, int alturaVista, String proxy) throws ErrorCartera { throw new UnsupportedOperationException(); }
    public static Registros.Nodo comprobarNodo(String red, String servidor, String huellaSpki, int alturaMinima, String proxy) throws ErrorCartera { throw new UnsupportedOperationException(); }
    public static double estimarComision(String red, String servidor, int bloques, String huellaSpki, int alturaVista, String proxy) throws ErrorCartera { throw new UnsupportedOperationException(); }
    public static String huellaServidor(String servidor, String proxy) throws ErrorCartera { throw new UnsupportedOperationException(); }

    // ---- constructors (mnemonico: the phrase's UTF-8 bytes, the caller wipes its copy) ----
    public static Cartera abrir(String fichero, String red) throws ErrorCartera { throw new UnsupportedOperationException(); }
    public static Cartera crear(byte[] mnemonico, String red, String fichero) throws ErrorCartera { throw new UnsupportedOperationException(); }

    // ---- methods ----
    public int altura() { throw new UnsupportedOperationException(); }
    public Registros.Envio cancelar(String txid) throws ErrorCartera { throw new UnsupportedOperationException(); }
    public boolean coincideSemilla(byte[] mnemonico) { throw new UnsupportedOperationException(); }
    public Registros.Envio difundir(String servidor, String txid) throws ErrorCartera { throw new UnsupportedOperationException(); }
    public Registros.Envio envioEnCurso() { throw new UnsupportedOperationException(); }
    public List<Registros.Envio> envios() { throw new UnsupportedOperationException(); }
    public void escanear(String servidor) throws ErrorCartera { throw new UnsupportedOperationException(); }
    public Registros.Envio estadoEnvio(String txid) { throw new UnsupportedOperationException(); }
    public void fijarEsperaS(long segundos) { throw new UnsupportedOperationException(); }
    public void fijarHuellaServidor(String huellaSpki) { throw new UnsupportedOperationException(); }
    public void fijarProxySocks5(String proxy) { throw new UnsupportedOperationException(); }
    public Registros.Envio firmarYExtraer(String id, byte[] mnemonico) throws ErrorCartera { throw new UnsupportedOperationException(); }
    public List<Registros.Movimiento> movimientos() { throw new UnsupportedOperationException(); }
    public Registros.Direccion nuevaDireccion() throws ErrorCartera { throw new UnsupportedOperationException(); }
    public Registros.Psbt prepararCancelacion(String txid, double satVb) throws ErrorCartera { throw new UnsupportedOperationException(); }
    public Registros.Psbt prepararPsbt(String destino, long cantidadSat, double satVb, long maxComisionSat) throws ErrorCartera { throw new UnsupportedOperationException(); }
    public Registros.Psbt psbtPendiente() { throw new UnsupportedOperationException(); }
    public Registros.Saldo saldo() { throw new UnsupportedOperationException(); }
    public void sincronizar(String servidor) throws ErrorCartera { throw new UnsupportedOperationException(); }
}
