package org.x39.bolsillo;

import java.security.MessageDigest;

/**
 * Identidad local: semilla de firma, clave pública derivada y su huella
 * (BH: SHA-256 de la clave pública de firma, hex minúsculas).
 */
public final class Identidad {

    public final byte[] seed;
    public final byte[] sigPk;
    public final String bh;

    private Identidad(byte[] seed, byte[] sigPk, String bh) {
        this.seed = seed;
        this.sigPk = sigPk;
        this.bh = bh;
    }

    /** Genera una identidad con una semilla nueva del Core. */
    public static Identidad crear() {
        return desdeSemilla(X39Core.generateSigningSeed());
    }

    public static Identidad desdeSemilla(byte[] seed) {
        byte[] pk = X39Core.signingPublicKey(seed);
        return new Identidad(seed, pk, sha256Hex(pk));
    }

    /** BH de cualquier clave pública de firma (SHA-256 hex, 64 chars). */
    public static String huellaDe(byte[] sigPk) {
        return sha256Hex(sigPk);
    }

    /**
     * Each byte gives two lowercase hex digits, high nibble first. The & 0xF drops sign extension,
     * so byte -85 (0xAB) gives "ab". A 32-byte digest gives 64 chars.
     */
    private static String sha256Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(data);
            StringBuilder hex = new StringBuilder(64);
            for (byte b : h) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString(); // 64 chars, hex minúsculas
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new RuntimeException("sin SHA-256", e);
        }
    }

}
