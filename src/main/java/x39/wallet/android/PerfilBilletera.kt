package x39.wallet.android

import java.io.File

/**
 * Aislamiento de una billetera por red: cada perfil usa su propio
 * directorio, sus preferencias y su alias de semilla, para que una billetera
 * de pruebas y una principal no compartan estado.
 */
internal enum class PerfilBilletera(
    val nombreDirectorio: String,
    val preferencias: String,
    val aliasSemilla: String,
) {
    /**
     * Each profile must keep all three names distinct from the other profile, or both wallets
     * would share directory, preferences or seed alias.
     */
    PRUEBAS(
        nombreDirectorio = "x39-wallet",
        preferencias = "x39-wallet",
        aliasSemilla = "x39-wallet-semilla",
    ),
    MAINNET(
        nombreDirectorio = "x39-wallet-mainnet",
        preferencias = "x39-wallet-mainnet",
        aliasSemilla = "x39-wallet-semilla-mainnet",
    ),
    ;

    fun directorio(noBackup: File): File = File(noBackup, nombreDirectorio)

    /**
     * The state file sits inside the profile directory, so it is separate per profile as well.
     */
    fun ficheroEstado(noBackup: File): File = File(directorio(noBackup), "estado.dat")

    companion object {
        /** Perfil de esta edición, según su marcador de redes. */
        val actual: PerfilBilletera
            get() = deMarcador("x39wallet-redes=mainnet")

        // Only the two exact marker strings are accepted; any other value throws
        // IllegalStateException rather than falling back to a profile.
        fun deMarcador(marcador: String): PerfilBilletera =
            when (marcador) {
                "x39wallet-redes=solo-prueba" -> PRUEBAS
                "x39wallet-redes=mainnet" -> MAINNET
                else -> error("marcador de redes desconocido: $marcador")
            }
    }
}
