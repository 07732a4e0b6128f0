package org.x39.chat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Las tramas del servidor de señalización que no son de la llamada: el registro y el chat.
 *
 * <ul>
 *   <li>Registro (al abrir cada conexión): {@code {"type":"register","bh","pk","ts","sig"}}: pk es
 *   la clave de firma en base64, ts los milisegundos de ahora y sig la firma de
 *   {@code "X39-REGISTRO/" + bh + "/" + ts} con la semilla. El servidor responde
 *   {@code {"type":"registered"}}.</li>
 *   <li>Mensaje entrante: {@code {"type":"msg_in","from","id","sobre"}}.</li>
 *   <li>Acuse de un {@code msg} enviado: {@code {"type":"msg_ack","id","entregado"}}.</li>
 * </ul>
 */
public final class Protocolo {

    public static final String REGISTRO = "register";
    public static final String ENTRANTE = "msg_in";
    public static final String ACUSE = "msg_ack";

    /** Quien recibe lo que llega del chat. */
    public interface Escucha {
        void sobreRecibido(String deBh, String id, String sobre);
        void acuseRecibo(String id, boolean entregado);
    }

    private Protocolo() {}

    /** El texto que firma el registro. */
    public static byte[] textoRegistro(String bh, long ts) {
        return ("X39-REGISTRO/" + bh + "/" + ts).getBytes(StandardCharsets.UTF_8);
    }

    /** La trama de registro, firmada con la semilla. */
    public static String registro(Motor m, byte[] seed, byte[] sigPk, String bh) throws Exception {
        long ts = System.currentTimeMillis();
        return new JSONObject()
                .put("type", REGISTRO)
                .put("bh", bh)
                .put("pk", Base64.getEncoder().encodeToString(sigPk))
                .put("ts", ts)
                .put("sig", Base64.getEncoder().encodeToString(m.firmar(textoRegistro(bh, ts), seed)))
                .toString();
    }

    /** ¿Es {@code tipo} una trama del chat? */
    public static boolean esDelChat(String tipo) {
        return ENTRANTE.equals(tipo) || ACUSE.equals(tipo);
    }

    /** Reparte una trama del chat a su escucha. Una trama mal formada se descarta. */
    public static void repartir(String tipo, String json, Escucha e) {
        try {
            JSONObject o = new JSONObject(json);
            if (ENTRANTE.equals(tipo)) {
                e.sobreRecibido(o.getString("from"), o.getString("id"), o.getString("sobre"));
            } else if (ACUSE.equals(tipo)) {
                e.acuseRecibo(o.getString("id"), o.optBoolean("entregado", false));
            }
        } catch (Exception ignorada) {
            // Corre en el hilo del núcleo: una trama rota no debe tumbarlo.
        }
    }
}
