package org.x39.bolsillo;

import java.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Agenda local de contactos indexada por huella (BH): clave pública de
 * firma, nombre, estado "verificado" y clave pública de cifrado opcional.
 *
 * Persistencia: una línea por contacto (base64 y campos separados por
 * tabuladores) en el almacén si lo hay, o en un fichero de texto.
 * Si no se puede leer, la agenda empieza vacía.
 */
public final class Agenda implements Llamada.Contactos {

    /**
     * Plain-text file. It may be null, and then only the store, if there is one, keeps the data.
     */
    private final File fichero;

    /**
     * Almacén opcional. Si está y funciona, la agenda se guarda en él;
     * si escribir lanza, se cae al fichero plano.
     */
    public interface Almacen {
        byte[] leer();
        void escribir(byte[] plano);
    }

    private final Almacen almacen;
    private final Map<String, Contacto> porHuella
            = new LinkedHashMap<>();

    public static final class Contacto {
        public final String bh;
        public final byte[] sigPk;
        public final String nombre;
        public final boolean verificado;
        /** clave pública de cifrado; null si aún no conocida */
        public final byte[] kemPk;

        Contacto(String bh, byte[] sigPk, String nombre, boolean verificado, byte[] kemPk) {
            this.bh = bh;
            this.sigPk = sigPk;
            this.nombre = nombre;
            this.verificado = verificado;
            this.kemPk = kemPk;
        }

        public boolean puedeRecibirMensajes() {
            return kemPk != null;
        }
    }

    /** Sólo fichero plano, sin almacén. */
    public Agenda(File fichero) {
        this(fichero, null);
    }

    public Agenda(File fichero, Almacen almacen) {
        this.fichero = fichero;
        this.almacen = almacen;
        cargar();
    }

    private synchronized void cargar() {
        porHuella.clear();
        try {
            byte[] bytes = null;
            if (almacen != null) {
                bytes = almacen.leer();
            }
            List<String> lineas;
            // If the store returns bytes, they are used and the file is not read. If the store
            // returns null, the file is read instead.
            if (bytes != null) {
                lineas = Arrays.asList(new String(bytes, StandardCharsets.UTF_8).split("\r?\n"));
            } else if (fichero != null && fichero.exists()) {
                // Fichero plano: si hay almacén, se migra a él.
                lineas = Files.readAllLines(fichero.toPath(), StandardCharsets.UTF_8);
                if (almacen != null) {
                    // The file bytes are copied unchanged and the file is then deleted, so later
                    // loads read only the store. If escribir throws, the file stays and its lines
                    // are still loaded below.
                    try {
                        almacen.escribir(Files.readAllBytes(fichero.toPath()));
                        fichero.delete();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                return;
            }
            for (String ln : lineas) {
                // A line without a tab cannot hold both key and name. The -1 limit keeps empty
                // trailing fields, so an empty name still gives two fields.
                if (ln.isEmpty() || ln.indexOf('\t') < 0) continue;
                String[] c = ln.split("\t", -1);
                if (c.length < 2) continue;
                // A bad key skips only that line. A bad kem field below only leaves that contact
                // without kemPk.
                byte[] sigPk;
                try {
                    sigPk = Base64.getDecoder().decode(c[0]);
                } catch (IllegalArgumentException mala) {
                    continue;
                }
                String nombre = c[1];
                boolean verificado = false;
                byte[] kemPk = null;
                // Extra fields can come in any order, and unknown ones are ignored.
                for (int i = 2; i < c.length; i++) {
                    if ("verificado".equals(c[i])) verificado = true;
                    else if (c[i].startsWith("kem:")) {
                        try {
                            kemPk = Base64.getDecoder().decode(c[i].substring("kem:".length()));
                        } catch (Exception ignored) {
                        }
                    }
                }
                String bh = Identidad.huellaDe(sigPk);
                // The key is the hash recomputed from sigPk. When two lines have the same key, the
                // later line wins.
                porHuella.put(bh, new Contacto(bh, sigPk, nombre, verificado, kemPk));
            }
        } catch (Exception e) {
            porHuella.clear(); // agenda dañada: se empieza de cero, no se cae
        }
    }

    /** Guarda (o renombra) un contacto por su clave de firma. Devuelve su BH. */
    public synchronized String guardar(String nombre, byte[] sigPk) {
        return guardar(nombre, sigPk, null);
    }

    /** Guarda (o renombra) un contacto incluyendo su clave pública de cifrado. */
    public synchronized String guardar(String nombre, byte[] sigPk, byte[] kemPk) {
        String bh = Identidad.huellaDe(sigPk);
        Contacto previo = porHuella.get(bh);
        /* Si no se aporta clave de cifrado nueva, se conserva la previa
         * (no borrar kem conocido sólo por renombrar). */
        byte[] kem = kemPk != null ? kemPk
                : (previo != null ? previo.kemPk : null);
        // Arrays.equals treats two nulls as equal. A verified contact renamed with kemPk null
        // stays verified. It loses verification if it gets a different kem, or a first kem where
        // none was known.
        boolean cambioLlave = previo != null
                && !Arrays.equals(previo.kemPk, kem);
        /* Si la clave kem cambió respecto a la conocida, hay que volver a
         * verificar: no se arrastra el verificado anterior. */
        porHuella.put(bh, new Contacto(bh, sigPk, nombre,
                previo != null && previo.verificado
                        && (kemPk == null || !cambioLlave), kem));
        reescribir();
        return bh;
    }

    /** Marca (o desmarca) la verificación por huella. */
    public synchronized void marcarVerificado(String bh, boolean verificado) {
        Contacto previo = porHuella.get(bh);
        if (previo == null) return;
        porHuella.put(bh, new Contacto(bh, previo.sigPk, previo.nombre, verificado, previo.kemPk));
        reescribir();
    }

    public synchronized void borrar(String bh) {
        if (porHuella.remove(bh) != null) reescribir();
    }

    public synchronized Contacto contacto(String bh) {
        return porHuella.get(bh);
    }

    public synchronized List<Contacto> todos() {
        // This is a copy, so later changes do not appear in the returned list.
        return Collections.unmodifiableList(new ArrayList<>(porHuella.values()));
    }

    public synchronized byte[] claveCifrado(String bh) {
        Contacto c = porHuella.get(bh);
        return c == null ? null : c.kemPk;
    }

    /** Implementa Llamada.Contactos. */
    @Override
    public synchronized byte[] claveFirma(String bh) {
        Contacto c = porHuella.get(bh);
        return c == null ? null : c.sigPk;
    }

    /**
     * Only synchronized methods call this, so porHuella cannot change while it is written out.
     * Keys are written without padding, and the decoder in cargar accepts that.
     */
    private void reescribir() {
        StringBuilder sb = new StringBuilder();
        for (Contacto c : porHuella.values()) {
            sb.append(Base64.getEncoder().withoutPadding().encodeToString(c.sigPk))
                    .append('\t').append(c.nombre.replaceAll("[\t\r\n]", " "));
            if (c.verificado) sb.append("\tverificado");
            if (c.kemPk != null) {
                sb.append("\tkem:").append(Base64.getEncoder().withoutPadding()
                        .encodeToString(c.kemPk));
            }
            sb.append('\n');
        }
        byte[] plano = sb.toString().getBytes(StandardCharsets.UTF_8);
        /* Al almacén si lo hay; si falla, al fichero plano. */
        if (almacen != null) {
            try {
                almacen.escribir(plano);
                // The plain file is removed after a successful store write. This leaves only one
                // copy of the agenda.
                if (fichero != null && fichero.exists()) fichero.delete(); // quita el fichero plano
                return;
            } catch (Exception ignored) {
            }
        }
        if (fichero == null) return;
        try {
            // Writing to .tmp and then renaming avoids leaving a half-written file. If the rename
            // fails, the file is overwritten directly.
            File tmp = new File(fichero.getParentFile(), fichero.getName() + ".tmp");
            Files.write(tmp.toPath(), plano);
            if (!tmp.renameTo(fichero)) {
                Files.write(fichero.toPath(), plano);
                tmp.delete();
            }
        } catch (IOException ignored) { /* sigue en memoria */ }
    }
}
