/*
 * Binds the external functions below to the native library through JNA direct mapping the first
 * time the object is touched, then passes this object to the contract-version check and the
 * checksum check. Each checksum function returns a Short for one constructor, function or method
 * of the native API, and the contract-version function returns an Int. Other code calls
 * ensureInitialized to force this setup before it uses the library.
 */
package x39.wallet

import com.sun.jna.Native

// Loads the native library and checks its contract version and API checksums.
public object IntegrityCheckingUniffiLib {
    init {
        // Registration has to come before the two checks, because an external function called
        // before Native.register has no native binding.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName("x39wallet"))
        uniffiCheckContractApiVersion(this)
        uniffiCheckApiChecksums(this)
    }

    /**
     * The empty body is enough, since any call first runs the object's init block once, so
     * registration and checks happen before first use.
     */
    internal fun ensureInitialized() {}

    /**
     * These functions take no arguments, and JNA binds each one by its exact name, so renaming one
     * breaks its link to the native symbol.
     */
    external fun uniffi_x39wallet_checksum_constructor_billetera_abrir(
    ): Short
    external fun uniffi_x39wallet_checksum_constructor_billetera_crear(
    ): Short
    external fun uniffi_x39wallet_checksum_func_altura_red(
    ): Short
    external fun uniffi_x39wallet_checksum_func_comprobar_nodo(
    ): Short
    external fun uniffi_x39wallet_checksum_func_estimar_comision(
    ): Short
    external fun uniffi_x39wallet_checksum_func_huella_servidor(
    ): Short
    external fun uniffi_x39wallet_checksum_func_nueva_semilla(
    ): Short
    external fun uniffi_x39wallet_checksum_func_redes_permitidas(
    ): Short
    external fun uniffi_x39wallet_checksum_func_version(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_altura(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_cancelar(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_coincide_semilla(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_difundir(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_envio_en_curso(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_envios(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_escanear(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_estado_envio(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_fijar_espera_s(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_fijar_huella_servidor(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_fijar_proxy_socks5(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_firmar_y_extraer(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_movimientos(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_nueva_direccion(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_preparar_cancelacion(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_preparar_psbt(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_psbt_pendiente(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_saldo(
    ): Short
    external fun uniffi_x39wallet_checksum_method_billetera_sincronizar(
    ): Short
    external fun uniffi_x39wallet_checksum_method_semillagenerada_borrar(
    ): Short
    external fun uniffi_x39wallet_checksum_method_semillagenerada_byte_en(
    ): Short
    external fun uniffi_x39wallet_checksum_method_semillagenerada_longitud(
    ): Short
    /**
     * Unlike the checksum functions, this one returns an Int, the native side's contract version.
     */
    external fun ffi_x39wallet_uniffi_contract_version(
    ): Int
    
}
