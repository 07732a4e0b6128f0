package x39.wallet.android

import android.content.Context
import x39.wallet.R
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Traducción de las frases internas del núcleo a texto de Android.
 *
 * Los mensajes internos llevan texto castellano literal. La traducción
 * ocurre aquí: a cada texto interno que case entero con la frase base
 * castellana de una entrada se le asigna el recurso de esa entrada y se le
 * pasan los huecos capturados.
 *
 * Si la frase interna no es reconocible, sale TAL CUAL.
 */
internal object Textos {

    /**
     * Una frase base emparejada con su recurso. Los huecos `(.*)` se
     * capturan posicionalmente y se pasan en orden; los índices de
     * [anidados] se traducen a su vez antes de pasarlos al recurso.
     */
    class Entrada(
        val patron: Regex,
        val recurso: Int,
        val anidados: Set<Int> = emptySet(),
    )

    /** Frase base con huecos `(.*)` entre sus partes literales. */
    private fun con(recurso: Int, partes: Array<String>,
                    anidados: Set<Int> = emptySet(),
    ): Entrada = Entrada(
        Regex(partes.joinToString("(.*)") { Regex.escape(it) },
            RegexOption.DOT_MATCHES_ALL),
        recurso, anidados)

    /** Frase base sin huecos: emparejamiento exacto. */
    private fun fijo(texto: String, recurso: Int): Entrada =
        Entrada(Regex(Regex.escape(texto)), recurso)

    /** Frases base del núcleo y su recurso, en orden: gana la primera
     *  entrada que case con todo el texto interno. */
    val tabla: List<Entrada> = listOf(

        // ---- nodo / configuración ----

        // ---- estado, errores de cliente y motivo de suspensión del nodo.
        //      Los huecos anidados llegan traducidos a este mismo idioma. ----
        fijo("sin servidor Electrum", R.string.x39w_m_sin_servidor),
        fijo("el servidor debe empezar por ssl:// o tcp://",
            R.string.x39w_m_esquema),
        fijo("el servidor debe ser host:puerto (puerto entre 1 y 65535)",
            R.string.x39w_m_host_puerto),
        fijo("la huella solo se comprueba con ssl://",
            R.string.x39w_m_huella_solo_ssl),
        fijo("un servidor .onion solo se alcanza por un proxy SOCKS5 (Orbot): activa el proxy",
            R.string.x39w_m_onion_proxy),
        fijo("el proxy SOCKS5 debe ser IP:puerto (por ejemplo 127.0.0.1:9050), no un nombre: un nombre habría que resolverlo en este aparato",
            R.string.x39w_m_proxy_ip),
        fijo("el túnel propio todavía no está disponible",
            R.string.x39w_m_tunel_propio_no),
        fijo("sin configurar", R.string.x39w_m_sin_configurar),
        fijo("conectando", R.string.x39w_m_conectando),
        fijo("sano", R.string.x39w_m_sano),
        con(R.string.x39w_m_otra_red, arrayOf("es de otra red: ", "")),
        con(R.string.x39w_m_huella_no_esperada,
            arrayOf("la huella del certificado no es la esperada: ", "")),
        fijo("X-39 por túnel", R.string.x39w_m_x39_por_tunel),
        con(R.string.x39w_m_el_tuyo, arrayOf("el tuyo (", ")")),
        // Causas del fallo de conexión; el detalle técnico sobrevive entre
        // paréntesis.
        con(R.string.x39w_m_ll_rechazada,
            arrayOf("nadie responde en esa dirección y puerto (", ")")),
        con(R.string.x39w_m_ll_tiempo,
            arrayOf("sin respuesta a tiempo: comprueba la dirección, el túnel o el proxy (", ")")),
        con(R.string.x39w_m_ll_nombre,
            arrayOf("no se encuentra ese nombre de servidor (", ")")),
        con(R.string.x39w_m_ll_inalcanzable,
            arrayOf("red inalcanzable: sin conexión, o el túnel no está activo (", ")")),
        con(R.string.x39w_m_ll_corto,
            arrayOf("el servidor cortó la conexión: ¿seguro que ese puerto habla Electrum? (", ")")),
        con(R.string.x39w_m_ll_certificado,
            arrayOf("el certificado del servidor no lo reconoce ninguna autoridad: si es tu propio certificado, activa «certificado propio» (", ")")),
        con(R.string.x39w_m_ll_tls,
            arrayOf("fallo del cifrado TLS: ¿seguro que ese puerto habla ssl://? (", ")")),
        con(R.string.x39w_m_altura,
            arrayOf("ese nodo va por detrás de lo ya visto: bloque ", " frente a ", "")),
        fijo("túnel externo no activo: se exige una VPN activa en el aparato",
            R.string.x39w_m_tunel_externo),
        con(R.string.x39w_m_no_guardar_config,
            arrayOf("no se pudo guardar la configuración del nodo: ", ""),
            anidados = setOf(0)),
        fijo("la configuración del nodo cambió durante la comprobación: no se guarda",
            R.string.x39w_m_config_cambio),
        // Mensajes de borde de la edición.
        fijo("red no permitida en esta edición", R.string.x39w_m_red_no_permitida),
        con(R.string.x39w_m_red_no_permitida_x,
            arrayOf("red no permitida en esta edición: ", "")),
        fijo("no se pudo guardar la configuración del nodo en las preferencias " +
            "(el disco no aceptó la escritura; se conserva la anterior)",
            R.string.x39w_m_prefs_no_guardado),
        // del túnel al nodo.
        fijo("Túnel apagado. Activa el X39 Túnel; la billetera no se conecta por otra vía.",
            R.string.x39w_m_tunel_apagado),
        fijo("túnel activo pero el nodo X-39 no responde",
            R.string.x39w_m_nodo_no_responde),
        fijo("el nodo X-39 no responde y no se pudo saber si el túnel está activo",
            R.string.x39w_m_tunel_desconocido),

        // ---- nodo / conexión ----
        con(R.string.x39w_m_nodo_no_disponible,
            arrayOf("el nodo no está disponible: ", ""),
            anidados = setOf(0)),
        fijo("no hay nodo configurado: elígelo en Ajustes → Nodo",
            R.string.x39w_m_sin_nodo_configurado),

        // ---- errores de envío ----
        fijo("la billetera no está abierta", R.string.x39w_m_billetera_no_abierta),
        fijo("falta el escaneo completo tras restaurar: configura el servidor " +
            "y sincroniza antes de enviar", R.string.x39w_m_falta_escaneo),
        fijo("fondos insuficientes para el envío y la comisión",
            R.string.x39w_m_fondos),
        fijo("dirección inválida o de otra red",
            R.string.x39w_m_direccion_invalida),
        con(R.string.x39w_m_servidor_otra_red,
            arrayOf("ese servidor es de otra red: ", "")),
        con(R.string.x39w_m_sin_respuesta,
            arrayOf("sin respuesta del servidor: ", ""),
            anidados = setOf(0)),
        fijo("hay un envío sin resolver; reintenta o cancela antes",
            R.string.x39w_m_envio_sin_resolver),

        // ---- excepciones del núcleo ----
        con(R.string.x39w_m_revision_no_coincide,
            arrayOf("la revisión no coincide con lo que se iba a firmar: ", "")),
        fijo("la revisión caducó; prepara el envío otra vez",
            R.string.x39w_m_revision_caduco),
        fijo("la semilla no es la de esta billetera",
            R.string.x39w_m_semilla_otra),
        fijo("la billetera exige Android 6 o superior",
            R.string.x39w_m_android6),
        con(R.string.x39w_m_biblioteca_redes,
            arrayOf("biblioteca nativa con redes no permitidas: ", "")),
        fijo("la clave de la billetera ha quedado invalidada; restaura desde la semilla",
            R.string.x39w_m_clave_invalidada),
        fijo("no se pudo guardar la semilla cifrada",
            R.string.x39w_m_semilla_no_guardada),
        fijo("no hay semilla guardada", R.string.x39w_m_sin_semilla),
        fijo("fichero de semilla ilegible", R.string.x39w_m_semilla_ilegible),
        fijo("IV de GCM inesperado", R.string.x39w_m_iv),
        fijo("ya abierta en este proceso", R.string.x39w_m_ya_abierta),
        fijo("sin CryptoObject", R.string.x39w_m_sin_cryptoobject),
        con(R.string.x39w_m_marcador,
            arrayOf("marcador de redes desconocido: ", "")),
        fijo("el mnemónico ya se ha borrado", R.string.x39w_m_mn_borrado),
        fijo("la semilla ya se ha borrado", R.string.x39w_m_semilla_borrada),
        fijo("mnemónico no codificable en UTF-8", R.string.x39w_m_mn_utf8),
        fijo("hace falta un ByteBuffer directo", R.string.x39w_m_bytebuffer),
        fijo("longitud de semilla no válida", R.string.x39w_m_longitud_semilla),
        fijo("(sin huella: tcp://)", R.string.x39w_m_sin_huella_tcp),

        // ---- paquetes de emparejamiento ----
        con(R.string.x39w_m_fichero_grande,
            arrayOf("el fichero es demasiado grande para ser un paquete (más de ",
                " KB)")),
        fijo("no se pudo leer el fichero", R.string.x39w_m_no_leer_fichero),
        fijo("no se pudo abrir el fichero", R.string.x39w_m_no_abrir_fichero),
        fijo("paquete inválido", R.string.x39w_m_paquete_invalido),
        con(R.string.x39w_m_e_campo_privado,
            arrayOf("el paquete trae un campo que parece una clave privada («",
                "»): se rechaza entero")),
        con(R.string.x39w_m_e_valor_privado,
            arrayOf("el paquete trae un valor que parece una clave privada o una semilla (en ",
                "): se rechaza entero")),
        con(R.string.x39w_m_e_falta_campo,
            arrayOf("falta el campo «", "»")),
        con(R.string.x39w_m_e_campo_texto,
            arrayOf("el campo «", "» debe ser texto")),
        con(R.string.x39w_m_e_fecha_forma,
            arrayOf("la fecha «", "» debe tener exactamente la forma 2026-01-31T12:00:00Z (UTC)")),
        con(R.string.x39w_m_e_fecha_calendario,
            arrayOf("la fecha «", "» no es una fecha válida del calendario")),
        con(R.string.x39w_m_e_ipv6_puerto,
            arrayOf("«", "» debe ser [IPv6]:puerto")),
        con(R.string.x39w_m_e_ipv6_invalida,
            arrayOf("«", "»: «", "» no es una dirección IPv6 válida")),
        con(R.string.x39w_m_e_host_puerto,
            arrayOf("«", "» debe ser host:puerto")),
        con(R.string.x39w_m_e_ipv6_corchetes,
            arrayOf("«", "»: una dirección IPv6 va entre corchetes: [IPv6]:puerto")),
        con(R.string.x39w_m_e_ipv4_invalida,
            arrayOf("«", "»: «", "» no es una dirección IPv4 válida")),
        con(R.string.x39w_m_e_host_invalido,
            arrayOf("«", "»: «", "» no es un nombre de host válido")),
        con(R.string.x39w_m_e_host_privado,
            arrayOf("«", "»: el host contiene algo que parece una clave privada: se rechaza entero")),
        con(R.string.x39w_m_e_puerto_rango,
            arrayOf("«", "»: el puerto debe estar entre 1 y 65535")),
        con(R.string.x39w_m_e_tunel_campo_desconocido,
            arrayOf("campo desconocido en «tunel»: «", "»")),
        fijo("«tunel.clave_publica_nodo» debe ser una clave pública de 32 bytes en base64",
            R.string.x39w_m_e_tunel_clave),
        fijo("«tunel.ips_permitidas» debe ser una lista",
            R.string.x39w_m_e_tunel_ips_lista),
        fijo("«tunel.ips_permitidas» está vacía",
            R.string.x39w_m_e_tunel_ips_vacia),
        fijo("«tunel.ips_permitidas» debe contener textos",
            R.string.x39w_m_e_tunel_ips_textos),
        con(R.string.x39w_m_e_tunel_ips_red,
            arrayOf("«tunel.ips_permitidas»: «", "» no es una red válida (forma A.B.C.D/n o IPv6/n)")),
        fijo("«tunel.direccion_movil» no es una dirección válida (forma A.B.C.D/32)",
            R.string.x39w_m_e_tunel_movil),
        con(R.string.x39w_m_e_grande,
            arrayOf("el paquete es demasiado grande (más de ", " KB)")),
        con(R.string.x39w_m_e_json_invalido_x,
            arrayOf("no es un paquete de emparejamiento (JSON inválido: ", ")"),
            anidados = setOf(0)),
        fijo("no es un paquete de emparejamiento (JSON inválido)",
            R.string.x39w_m_e_json_invalido),
        fijo("no es un objeto", R.string.x39w_m_j_no_objeto),
        fijo("texto sobrante", R.string.x39w_m_j_sobrante),
        con(R.string.x39w_m_e_campo_desconocido,
            arrayOf("campo desconocido: «", "»")),
        fijo("falta la versión del paquete («v»)",
            R.string.x39w_m_e_falta_version),
        con(R.string.x39w_m_e_version,
            arrayOf("versión del paquete desconocida (", "); esta billetera entiende la ", "")),
        con(R.string.x39w_m_e_red_desconocida,
            arrayOf("red desconocida: «", "»")),
        con(R.string.x39w_m_e_red_distinta,
            arrayOf("el paquete es de ", " y la billetera es de ", "")),
        fijo("«electrum» debe empezar por ssl:// o tcp://",
            R.string.x39w_m_e_electrum_esquema),
        fijo("falta la huella SPKI del certificado (obligatoria con ssl://)",
            R.string.x39w_m_e_falta_huella),
        fijo("la huella SPKI debe tener 64 caracteres hexadecimales",
            R.string.x39w_m_e_huella_64),
        fijo("con tcp:// no hay certificado: el paquete no debe traer huella",
            R.string.x39w_m_e_tcp_sin_huella),
        fijo("«tunel» debe ser un objeto", R.string.x39w_m_e_tunel_objeto),
        fijo("el nombre del nodo está vacío", R.string.x39w_m_e_nombre_vacio),
        fijo("el nombre del nodo no puede tener saltos de línea ni caracteres de control",
            R.string.x39w_m_e_nombre_control),
        con(R.string.x39w_m_e_nombre_largo,
            arrayOf("el nombre del nodo es demasiado largo (máximo ", " caracteres)")),
        fijo("«caduca» debe ser posterior a «emitido»",
            R.string.x39w_m_e_caduca_posterior),
        fijo("el paquete pretende valer más de 24 h: no se acepta",
            R.string.x39w_m_e_24h),
        con(R.string.x39w_m_e_futuro,
            arrayOf("el paquete está emitido más de 5 min en el futuro (",
                "; se toleran 5 min de desajuste de reloj): revisa el reloj del nodo o del móvil")),
        con(R.string.x39w_m_e_caducado,
            arrayOf("el paquete caducó el ", ": pide uno nuevo en el nodo")),

        // ---- JSON del paquete de emparejamiento ----
        fijo("texto vacío", R.string.x39w_m_j_vacio),
        fijo("el paquete debe ser un objeto JSON", R.string.x39w_m_j_objeto_json),
        con(R.string.x39w_m_j_sobrante_pos,
            arrayOf("texto sobrante tras el JSON (posición ", ")")),
        fijo("fin inesperado del texto", R.string.x39w_m_j_fin),
        fijo("anidamiento excesivo", R.string.x39w_m_j_anidamiento),
        con(R.string.x39w_m_j_caracter,
            arrayOf("carácter inesperado «", "» en la posición ", "")),
        con(R.string.x39w_m_j_clave_comillas,
            arrayOf("se esperaba una clave entre comillas dobles en la posición ", "")),
        con(R.string.x39w_m_j_clave_duplicada,
            arrayOf("clave duplicada: «", "»")),
        con(R.string.x39w_m_j_dos_puntos,
            arrayOf("se esperaba «:» en la posición ", "")),
        con(R.string.x39w_m_j_coma_llave,
            arrayOf("se esperaba «,» o «}» en la posición ", "")),
        con(R.string.x39w_m_j_coma_corchete,
            arrayOf("se esperaba «,» o «]» en la posición ", "")),
        fijo("cadena sin cerrar", R.string.x39w_m_j_cadena),
        fijo("escape incompleto", R.string.x39w_m_j_escape_incompleto),
        fijo("escape \\u incompleto", R.string.x39w_m_j_escape_u_incompleto),
        fijo("escape \\u inválido", R.string.x39w_m_j_escape_u_invalido),
        con(R.string.x39w_m_j_escape_invalido,
            arrayOf("escape inválido «", "»")),
        fijo("carácter de control sin escapar dentro de una cadena",
            R.string.x39w_m_j_control),
        con(R.string.x39w_m_j_literal,
            arrayOf("literal inválido en la posición ", "")),
        con(R.string.x39w_m_j_numero,
            arrayOf("número inválido en la posición ", "")),
        fijo("número inválido (fracción vacía)", R.string.x39w_m_j_fraccion),
        fijo("número inválido (exponente vacío)", R.string.x39w_m_j_exponente),
    )

    /**
     * Traduce [interno] con la primera entrada que case con todo el texto.
     * [obtener] resuelve el recurso con los huecos capturados (los
     * anidados, ya traducidos). Si ninguna entrada casa, sale tal cual.
     */
    fun traducir(interno: String,
                 obtener: (recurso: Int, args: List<String>) -> String,
    ): String {
        // Entries are tried in list order and the first whole-text match wins, so moving an entry
        // only changes results when two patterns can both match the same text. The scan is linear
        // over the table on every call and on every nested hole. The Regex objects are built once,
        // when the object initialises `tabla`, not on each call.
        for (entrada in tabla) {
            // `matchEntire` requires the pattern to cover the whole string, so an internal text
            // that merely contains a base phrase, or adds a suffix to it, falls through to later
            // entries or to the verbatim return. Every literal part was passed through
            // `Regex.escape`, so characters such as "(", "." or "?" in the base phrases match only
            // themselves. The holes use DOT_MATCHES_ALL, so a captured detail may span line
            // breaks. Holes are greedy `(.*)`: with several holes, the earlier ones take as much
            // text as still lets the rest match. For example, "el paquete es de A y la billetera
            // es de B y la billetera es de C" yields ["A y la billetera es de B", "C"], because
            // the first hole absorbs the repeated separator.
            val casa = entrada.patron.matchEntire(interno) ?: continue
            // `groupValues[0]` is the whole match, so `drop(1)` leaves only the holes, in
            // left-to-right order. The index `i` is therefore zero-based over holes, and `anidados
            // = setOf(0)` means the first hole. For example, "el nodo no está disponible: sin
            // servidor Electrum" captures ["sin servidor Electrum"]. Index 0 is nested, so it is
            // first turned into the text of `x39w_m_sin_servidor`, and that text is passed to
            // `x39w_m_nodo_no_disponible`. Holes not listed in `anidados` go through raw, such as
            // the two block numbers of `x39w_m_altura`. The recursion always ends because every
            // entry with nested holes has a non-empty literal part, so each captured hole is
            // strictly shorter than `interno`. An empty hole, such as "sin respuesta del servidor:
            // " with nothing after it, matches no entry, because every entry has some non-empty
            // literal text. It therefore comes back as "" unchanged.
            val args = casa.groupValues.drop(1).mapIndexed { i, a ->
                if (i in entrada.anidados) traducir(a, obtener) else a
            }
            // `obtener` receives the entry's resource and exactly one argument per hole, already
            // translated where nested. `fijo` entries have no holes, so they always get an empty
            // list. Nested holes call `obtener` first, from inside the recursion, and the outer
            // call follows with their results. The method returns as soon as one entry matches, so
            // later entries are never consulted for that text, whatever `obtener` produces.
            return obtener(entrada.recurso, args)
        }
        // Ninguna entrada casa: sale tal cual.
        return interno
    }
}

/**
 * Resuelve un texto de pantalla con los recursos localizados del Context;
 * la lista de cadenas vive en Textos.
 */
fun textoPantalla(c: Context, interno: String?): String =
    Textos.traducir(interno ?: "") { i, args -> c.getString(i, *args.toTypedArray()) }
