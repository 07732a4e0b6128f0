// Part of the stand-in for the native library x39wallet (stubs/x39wallet): a small Electrum client
// (JSON-RPC lines over TCP, ssl:// pinned by the SHA-256 of the certificate's SubjectPublicKeyInfo
// or checked against the system's authorities when no pin is given, optional SOCKS5 proxy) that
// also tells the server's network from its genesis block.
package org.x39.cartera;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import javax.net.ssl.*;

import org.json.*;

final class ClienteElectrum implements Closeable {
    static final HexFormat HEX = HexFormat.of();
    /** Genesis block hash of each network (as block explorers show it). */
    private static final Map<String, String> GENESIS = Map.of(
            "000000000019d6689c085ae165831e934ff763ae46a2a6c172b3f1b60a8ce26f", "mainnet",
            "000000000933ea01ad0ee984209779baaec3ced90fa3f408719526f8d77f4943", "testnet",
            "00000008819873e925422c1ff0f99f7cc9bbb232af63a077a480a3633bee1ef6", "signet",
            "0f9188f13cb7b2c71f2a335e3a4fc328bf5beb436012afca590b1a11466e2206", "regtest");

    private final Socket socket;
    private final BufferedReader entrada;
    private final OutputStream salida;
    private int id;
    final boolean cifrado;
    /** SPKI SHA-256 of the server's certificate when it was pinned or read; "" otherwise. */
    String huellaVista = "";
    String versionServidor = "", red = "";
    /** How the last call ended: the request was written / the server answered with an error. */
    boolean escrito, rechazado;

    /** Opens the connection; leerHuella trusts any certificate and just records its SPKI. */
    ClienteElectrum(String servidor, String huella, String proxy, int esperaMs, boolean leerHuella) throws ErrorCartera {
        cifrado = servidor.startsWith("ssl://");
        if (!cifrado && !servidor.startsWith("tcp://"))
            throw new ErrorCartera(ErrorCartera.RED, "el servidor debe empezar por ssl:// o tcp://");
        // A pin only binds ssl:// connections; tcp:// has no certificate to read.
        if (!cifrado && leerHuella) throw new ErrorCartera(ErrorCartera.HUELLA_SERVIDOR, "la huella solo se comprueba con ssl://");
        String resto = servidor.substring(6);
        int p = resto.lastIndexOf(':');
        String host = p > 0 ? resto.substring(0, p).replace("[", "").replace("]", "") : "";
        int puerto = p > 0 ? entero(resto.substring(p + 1)) : -1;
        if (host.isEmpty() || puerto < 1 || puerto > 65535)
            throw new ErrorCartera(ErrorCartera.RED, "el servidor debe ser host:puerto (puerto entre 1 y 65535)");
        Socket plano = null;
        try {
            Proxy px = Proxy.NO_PROXY;
            if (proxy != null) {
                int q = proxy.lastIndexOf(':');
                if (q <= 0 || entero(proxy.substring(q + 1)) < 1) throw new ErrorCartera(ErrorCartera.RED,
                        "el proxy SOCKS5 debe ser IP:puerto (por ejemplo 127.0.0.1:9050), no un nombre: un nombre habría que resolverlo en este aparato");
                px = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(
                        proxy.substring(0, q).replace("[", "").replace("]", ""), entero(proxy.substring(q + 1))));
            }
            plano = new Socket(px);
            // Through the proxy the name travels unresolved (a .onion is resolved by the proxy).
            plano.connect(proxy != null ? InetSocketAddress.createUnresolved(host, puerto)
                    : new InetSocketAddress(host, puerto), esperaMs);
            plano.setSoTimeout(esperaMs);
            Socket s = plano;
            if (cifrado) {
                boolean anclado = huella != null || leerHuella;
                SSLSocket t = (SSLSocket) fabrica(anclado).createSocket(plano, host, puerto, true);
                if (!anclado) {
                    SSLParameters sp = t.getSSLParameters();
                    sp.setEndpointIdentificationAlgorithm("HTTPS");
                    t.setSSLParameters(sp);
                }
                t.startHandshake();
                String vista = spki((X509Certificate) t.getSession().getPeerCertificates()[0]);
                if (huella != null && !vista.equals(huella.replace(":", "").trim().toLowerCase())) {
                    t.close();
                    throw new ErrorCartera(ErrorCartera.HUELLA_SERVIDOR, "el servidor presenta " + vista);
                }
                if (anclado) huellaVista = vista;
                s = t;
            }
            socket = s;
            entrada = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            salida = s.getOutputStream();
        } catch (IOException e) {
            cerrar(plano);
            String m = texto(e);
            throw new ErrorCartera(ErrorCartera.RED, proxy != null && !(e instanceof SSLException) ? "proxy SOCKS5 " + proxy + ": " + m : m);
        }
    }

    /** Connects and checks that the server is a node of network red (else RED_SERVIDOR). */
    static ClienteElectrum conectar(String red, String servidor, String huella, String proxy, int esperaMs) throws ErrorCartera {
        ClienteElectrum c = new ClienteElectrum(servidor, huella, proxy, esperaMs, false);
        try {
            JSONArray v = (JSONArray) c.llamar("server.version", Cartera.version(), "1.4");
            c.versionServidor = v.optString(0);
            String genesis = "";
            try {
                byte[] cabecera = HEX.parseHex((String) c.llamar("blockchain.block.header", 0));
                genesis = HEX.formatHex(invertir(sha256(sha256(cabecera))));
            } catch (ErrorCartera | IllegalArgumentException | ClassCastException e) {
                // No header 0: the features' genesis_hash below tells the network.
            }
            String vista = GENESIS.get(genesis);
            if (vista == null) {
                genesis = ((JSONObject) c.llamar("server.features")).optString("genesis_hash");
                vista = GENESIS.get(genesis);
            }
            if (vista == null) throw new ErrorCartera(ErrorCartera.RED_SERVIDOR, "red desconocida (génesis " + genesis + ")");
            if (!vista.equals(red)) throw new ErrorCartera(ErrorCartera.RED_SERVIDOR, vista + " (la billetera es de " + red + ")");
            c.red = vista;
            return c;
        } catch (ErrorCartera | RuntimeException e) {
            c.close();
            if (e instanceof ClassCastException) throw new ErrorCartera(ErrorCartera.RED, "respuesta no válida del servidor");
            throw e;
        }
    }

    /** The server's chain height (blockchain.headers.subscribe). */
    int altura() throws ErrorCartera {
        try {
            return ((JSONObject) llamar("blockchain.headers.subscribe")).getInt("height");
        } catch (JSONException | ClassCastException e) {
            throw new ErrorCartera(ErrorCartera.RED, "respuesta no válida a blockchain.headers.subscribe");
        }
    }

    Object llamar(String metodo, Object... params) throws ErrorCartera {
        int n = ++id;
        escrito = rechazado = false;
        try {
            JSONObject pet = new JSONObject().put("jsonrpc", "2.0").put("id", n).put("method", metodo)
                    .put("params", new JSONArray(Arrays.asList(params)));
            salida.write((pet + "\n").getBytes(StandardCharsets.UTF_8));
            salida.flush();
            escrito = true;
            while (true) {
                String linea = entrada.readLine();
                if (linea == null) throw new EOFException("unexpected eof");
                JSONObject r = new JSONObject(linea);
                if (r.optInt("id", -1) != n) continue;   // notifications
                Object error = r.opt("error");
                if (error != null && error != JSONObject.NULL) {
                    rechazado = true;
                    String m = error instanceof JSONObject ? ((JSONObject) error).optString("message", error.toString()) : error.toString();
                    throw new ErrorCartera(ErrorCartera.RED, "el servidor rechazó " + metodo + ": " + m);
                }
                return r.opt("result");
            }
        } catch (IOException e) {
            throw new ErrorCartera(ErrorCartera.RED, texto(e));
        } catch (JSONException e) {
            throw new ErrorCartera(ErrorCartera.RED, "respuesta no válida a " + metodo);
        }
    }

    /** The SPKI SHA-256 of the certificate of an ssl:// server, whatever signed it. */
    static String huella(String servidor, String proxy, int esperaMs) throws ErrorCartera {
        try (ClienteElectrum c = new ClienteElectrum(servidor, null, proxy, esperaMs, true)) {
            return c.huellaVista;
        }
    }

    @Override public void close() { cerrar(socket); }

    private static void cerrar(Socket s) {
        try { if (s != null) s.close(); } catch (IOException ignorada) { }
    }

    private static int entero(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    /** The failure in the words NodeBridgeKt.mensajeLlano recognises. */
    private static String texto(IOException e) {
        String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        if (e instanceof UnknownHostException) return "resolviendo " + m + ": name or service not known";
        if (e instanceof SSLException) {
            for (Throwable c = e; c != null; c = c.getCause())
                if (c instanceof CertificateException) return "invalid peer certificate: " + m;
            return "tls: " + m;
        }
        return m;
    }

    private static SSLSocketFactory fabrica(boolean aceptarCualquiera) throws IOException {
        if (!aceptarCualquiera) return (SSLSocketFactory) SSLSocketFactory.getDefault();
        try {
            // The pin, checked after the handshake, is what vouches for the server.
            X509TrustManager todos = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] {todos}, null);
            return ctx.getSocketFactory();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("tls: " + e.getMessage(), e);
        }
    }

    static String spki(X509Certificate c) { return HEX.formatHex(sha256(c.getPublicKey().getEncoded())); }

    static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] invertir(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }
}
