// Part of the stand-in for the native library x39wallet (stubs/x39wallet): x39wallet.c hands each
// uniffi call here by name (its symbol less "uniffi_x39wallet_fn_") with the arguments as they
// crossed (RustBuffer/ForeignBytes as byte[] copies, numbers boxed). Puente decodes them, keeps the
// handles (a Cartera, or a new seed's bytes), calls Cartera and encodes the results as the bindings'
// FfiConverters read them: big-endian; String = i32 length + UTF-8 (bare when it is the whole
// buffer), Optional = flag byte + value, sequence = i32 count + items, enum = i32 ordinal + 1.
package org.x39.cartera;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Puente {
    private static final List<String> REDES = List.of("mainnet", "signet", "regtest");
    private static final List<String> ESTADOS = List.of("FIRMADA", "DIFUNDIENDO", "ENVIADA", "FALLIDA",
            "INCIERTA", "CONFIRMADA", "CANCELADA");
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong SIGUIENTE = new AtomicLong(1);

    private Puente() {}

    public static Object llamar(String nombre, Object[] a) throws ErrorCartera {
        // A method gets a handle cloned for the call, and consumes it.
        Object h = nombre.startsWith("method_") ? HANDLES.remove((Long) a[0]) : null;
        Cartera c = h instanceof Cartera ? (Cartera) h : null;
        byte[] s = h instanceof byte[] ? (byte[]) h : null;
        try {
            switch (nombre) {
                case "clone_billetera": case "clone_semillagenerada": return guardar(HANDLES.get((Long) a[0]));
                case "free_billetera": case "free_semillagenerada": HANDLES.remove((Long) a[0]); return null;
                case "constructor_billetera_abrir": return guardar(Cartera.abrir(texto(a[0]), red(a[1])));
                case "constructor_billetera_crear": return guardar(Cartera.crear((byte[]) a[0], red(a[1]), texto(a[2])));
                case "func_altura_red":
                    return Cartera.alturaRed(red(a[0]), texto(a[1]), opcional(a[2]), (Integer) a[3], opcional(a[4]));
                case "func_comprobar_nodo":
                    return registro(Cartera.comprobarNodo(red(a[0]), texto(a[1]), opcional(a[2]), (Integer) a[3], opcional(a[4])));
                case "func_estimar_comision":
                    return Cartera.estimarComision(red(a[0]), texto(a[1]), (Integer) a[2], opcional(a[3]), (Integer) a[4], opcional(a[5]));
                case "func_huella_servidor": return utf8(Cartera.huellaServidor(texto(a[0]), opcional(a[1])));
                case "func_nueva_semilla": return guardar(Cartera.nuevaSemilla());
                case "func_redes_permitidas": return utf8(Cartera.redesPermitidas());
                case "func_version": return utf8(Cartera.version());
                case "method_billetera_altura": return c.altura();
                case "method_billetera_cancelar": return registro(c.cancelar(texto(a[1])));
                case "method_billetera_coincide_semilla": return c.coincideSemilla((byte[]) a[1]);
                case "method_billetera_difundir": return registro(c.difundir(texto(a[1]), texto(a[2])));
                case "method_billetera_envio_en_curso": return quizas(c.envioEnCurso());
                case "method_billetera_envios": return registro(c.envios());
                case "method_billetera_escanear": c.escanear(texto(a[1])); return null;
                case "method_billetera_estado_envio": return quizas(c.estadoEnvio(texto(a[1])));
                case "method_billetera_fijar_espera_s": c.fijarEsperaS((Long) a[1]); return null;
                case "method_billetera_fijar_huella_servidor": c.fijarHuellaServidor(opcional(a[1])); return null;
                case "method_billetera_fijar_proxy_socks5": c.fijarProxySocks5(opcional(a[1])); return null;
                case "method_billetera_firmar_y_extraer": return registro(c.firmarYExtraer(texto(a[1]), (byte[]) a[2]));
                case "method_billetera_movimientos": return registro(c.movimientos());
                case "method_billetera_nueva_direccion": return registro(c.nuevaDireccion());
                case "method_billetera_preparar_cancelacion": return registro(c.prepararCancelacion(texto(a[1]), (Double) a[2]));
                case "method_billetera_preparar_psbt":
                    return registro(c.prepararPsbt(texto(a[1]), (Long) a[2], (Double) a[3], (Long) a[4]));
                case "method_billetera_psbt_pendiente": return quizas(c.psbtPendiente());
                case "method_billetera_saldo": return registro(c.saldo());
                case "method_billetera_sincronizar": c.sincronizar(texto(a[1])); return null;
                case "method_semillagenerada_borrar": Arrays.fill(s, (byte) 0); return null;
                case "method_semillagenerada_byte_en": return s[(Integer) a[1]] & 0xff;
                case "method_semillagenerada_longitud": return s.length;
                default: throw new UnsupportedOperationException(nombre);
            }
        } finally {
            // The copies that crossed, the phrase's among them.
            for (Object x : a) if (x instanceof byte[]) Arrays.fill((byte[]) x, (byte) 0);
        }
    }

    /** The call status for what llamar threw: 1 + the serialized error, or 2 + its text. */
    public static byte[] fallo(Throwable t) {
        Salida o = new Salida();
        if (t instanceof ErrorCartera e) {
            o.write(1);
            o.i32(e.codigo).str(e.getMessage());
        } else {
            o.write(2);
            o.writeBytes(String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        }
        return o.toByteArray();
    }

    private static Long guardar(Object x) {
        if (x == null) throw new IllegalStateException("handle no válido");
        long h = SIGUIENTE.getAndIncrement();
        HANDLES.put(h, x);
        return h;
    }

    private static String texto(Object x) { return new String((byte[]) x, StandardCharsets.UTF_8); }

    private static String red(Object x) { return REDES.get(ByteBuffer.wrap((byte[]) x).getInt() - 1); }

    private static String opcional(Object x) {
        byte[] b = (byte[]) x;
        return b[0] == 0 ? null : new String(b, 5, ByteBuffer.wrap(b, 1, 4).getInt(), StandardCharsets.UTF_8);
    }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static byte[] registro(Object x) { return valor(new Salida(), x).toByteArray(); }

    private static byte[] quizas(Object x) { return opcion(new Salida(), x).toByteArray(); }

    private static Salida opcion(Salida o, Object x) {
        o.write(x == null ? 0 : 1);
        return x == null ? o : valor(o, x);
    }

    private static Salida valor(Salida o, Object x) {
        if (x instanceof Long n) return o.i64(n);
        if (x instanceof Integer n) return o.i32(n);
        if (x instanceof List<?> l) {
            o.i32(l.size());
            for (Object y : l) valor(o, y);
            return o;
        }
        if (x instanceof Registros.Saldo v) return o.i64(v.confirmado).i64(v.pendiente).i64(v.inmaduro).i64(v.total);
        if (x instanceof Registros.Direccion v) return o.i32(v.indice).str(v.direccion);
        if (x instanceof Registros.Movimiento v) {
            return opcion(opcion(o.str(v.txid).i64(v.recibidoSat).i64(v.enviadoSat), v.comisionSat), v.altura);
        }
        if (x instanceof Registros.Nodo v) {
            return o.str(v.servidor).str(v.versionServidor).str(v.protocolo).i32(v.altura).i64(v.latenciaMs)
                    .bool(v.cifrado).str(v.huellaVista).red(v.red);
        }
        if (x instanceof Registros.Psbt v) {
            return o.str(v.id).str(v.hashPsbt).red(v.red).str(v.destino).i64(v.importeSat).i64(v.comisionSat)
                    .i64(v.maxComisionSat).i64(v.vbytes).f64(v.satVb).str(v.cambio).i64(v.cambioSat)
                    .str(v.reemplazaA).i64(v.caducaEnS);
        }
        Registros.Envio v = (Registros.Envio) x;
        return o.str(v.id).str(v.txid).red(v.red).str(v.destino).i64(v.importeSat).i64(v.comisionSat).i64(v.vbytes)
                .f64(v.satVb).str(v.cambio).i64(v.cambioSat).str(v.reemplazaA).i32(ESTADOS.indexOf(v.estado) + 1)
                .str(v.motivo).i32(v.intentosDifusion).i64(v.firmadaEn).i64(v.actualizadaEn)
                .bool(v.puedeReintentar).bool(v.puedeCancelar).bool(v.puedeReemplazar);
    }

    private static final class Salida extends ByteArrayOutputStream {
        Salida i32(int v) {
            for (int k = 24; k >= 0; k -= 8) write(v >>> k);
            return this;
        }

        Salida i64(long v) { return i32((int) (v >>> 32)).i32((int) v); }

        Salida f64(double v) { return i64(Double.doubleToLongBits(v)); }

        Salida bool(boolean v) {
            write(v ? 1 : 0);
            return this;
        }

        Salida str(String s) {
            byte[] b = utf8(s == null ? "" : s);
            i32(b.length).writeBytes(b);
            return this;
        }

        Salida red(String r) { return i32(REDES.indexOf(r) + 1); }
    }
}
