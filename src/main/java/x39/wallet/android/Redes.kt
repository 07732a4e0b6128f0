package x39.wallet.android

import android.os.Build
import x39.wallet.Red
import x39.wallet.redesPermitidas

/** Qué redes permite esta aplicación. */
object Redes {
    const val SERVIDOR_PUBLICO_SIGNET = "ssl://mempool.space:60602"

    /**
     * Comma-separated list. With only "mainnet", disponibles() returns just Red.MAINNET.
     */
    private val permitidas: Set<String> =
        "mainnet".split(',').map { it.trim() }.toSet()

    fun permitida(red: Red): Boolean = red.name.lowercase() in permitidas

    fun disponibles(): List<Red> = listOf(Red.MAINNET, Red.SIGNET, Red.REGTEST).filter(::permitida)

    /** Red inicial de esta edición: mainnet si está permitida, si no signet. */
    fun porDefecto(): Red = if (permitida(Red.MAINNET)) Red.MAINNET else Red.SIGNET

    /** Comprueba que la biblioteca nativa se compiló con las redes de esta edición. */
    fun comprobarBiblioteca() {
        val marcador = redesPermitidas()
        // Requires an exact match, so a native library built with any other marker fails here.
        check(marcador == "x39wallet-redes=mainnet") {
            "biblioteca nativa con redes no permitidas: $marcador"
        }
    }

    fun exigir(red: Red) {
        check(permitida(red)) {
            "red no permitida en esta edición: ${red.name.lowercase()}"
        }
        // Also checks the native library, so an allowed network still fails against a mismatched
        // library.
        comprobarBiblioteca()
    }

    /**
     * API level 23 is Android 6.0.
     */
    fun androidCompatible(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    fun exigirAndroid() {
        check(androidCompatible()) { "la billetera exige Android 6 o superior" }
    }
}
