// Part of the stand-in for the native library x39wallet (stubs/x39wallet): the records the wallet
// work hands back, field for field as the bindings' FfiConverterType… read them. A network travels
// as its lowercase name ("mainnet", "signet", "regtest"); amounts are satoshis, times Unix seconds.
package org.x39.cartera;

public final class Registros {
    private Registros() {}

    public static final class Saldo {
        public long confirmado, pendiente, inmaduro, total;
    }

    public static final class Direccion {
        public int indice;
        public String direccion;
    }

    public static final class Movimiento {
        public String txid;
        public long recibidoSat, enviadoSat;
        public Long comisionSat;   // null: not known
        public Integer altura;     // null: not mined
    }

    public static final class Nodo {
        public String servidor, versionServidor, protocolo;
        public int altura;
        public long latenciaMs;
        public boolean cifrado;
        public String huellaVista, red;
    }

    public static final class Psbt {
        public String id, hashPsbt, red, destino;
        public long importeSat, comisionSat, maxComisionSat, vbytes;
        public double satVb;
        public String cambio;
        public long cambioSat;
        public String reemplazaA;
        public long caducaEnS;
    }

    /** A send; estado is the EstadoEnvio name (FIRMADA, DIFUNDIENDO, ENVIADA, FALLIDA, INCIERTA, CONFIRMADA, CANCELADA). */
    public static final class Envio {
        public String id, txid, red, destino;
        public long importeSat, comisionSat, vbytes;
        public double satVb;
        public String cambio;
        public long cambioSat;
        public String reemplazaA, estado, motivo;
        public int intentosDifusion;
        public long firmadaEn, actualizadaEn;
        public boolean puedeReintentar, puedeCancelar, puedeReemplazar;
    }
}
