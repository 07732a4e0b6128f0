package x39.wallet;

/** Indices del catalogo de recursos del APK. */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int x39w_ahora_no = 2131689877;

        public static int x39w_ajustes = 2131689878;

        public static int x39w_ajustes_nodo_boton = 2131689879;

        public static int x39w_altura_linea = 2131689880;

        public static int x39w_android6 = 2131689881;

        public static int x39w_atras = 2131689882;

        public static int x39w_autocustodia = 2131689883;

        public static int x39w_billetera_titulo = 2131689884;

        public static int x39w_cancelar = 2131689885;

        public static int x39w_cancelar_libera = 2131689886;

        public static int x39w_cancelar_reemplazo_historial = 2131689887;

        public static int x39w_cert_propio_aviso = 2131689888;

        public static int x39w_clave_invalidada_msg = 2131689889;

        public static int x39w_clave_invalidada_titulo = 2131689890;

        public static int x39w_crear_comprobacion = 2131689891;

        public static int x39w_crear_confirma_copia = 2131689892;

        public static int x39w_crear_copialas = 2131689893;

        public static int x39w_crear_creada = 2131689894;

        public static int x39w_crear_he_copiado = 2131689895;

        public static int x39w_crear_nueva = 2131689896;

        public static int x39w_crear_palabra_k = 2131689897;

        public static int x39w_crear_palabra_no_coincide = 2131689898;

        public static int x39w_crear_proteger_crear = 2131689899;

        public static int x39w_crear_red = 2131689900;

        public static int x39w_crear_restaurar = 2131689901;

        public static int x39w_crear_sin_nodo = 2131689902;

        public static int x39w_crear_titulo = 2131689903;

        public static int x39w_crear_tus_12 = 2131689904;

        public static int x39w_descartar = 2131689905;

        public static int x39w_emp_caduca = 2131689906;

        public static int x39w_emp_comprobando = 2131689907;

        public static int x39w_emp_confirmar = 2131689908;

        public static int x39w_emp_emitido = 2131689909;

        public static int x39w_emp_escanear = 2131689910;

        public static int x39w_emp_fila = 2131689911;

        public static int x39w_emp_huella = 2131689912;

        public static int x39w_emp_importar = 2131689913;

        public static int x39w_emp_nada_guardado = 2131689914;

        public static int x39w_emp_no_guardado_motivo = 2131689915;

        public static int x39w_emp_no_trae = 2131689916;

        public static int x39w_emp_nombre = 2131689917;

        public static int x39w_emp_rechazado = 2131689918;

        public static int x39w_emp_red = 2131689919;

        public static int x39w_emp_sano = 2131689920;

        public static int x39w_emp_servidor = 2131689921;

        public static int x39w_emp_sin_camara = 2131689922;

        public static int x39w_emp_sin_cifrar = 2131689923;

        public static int x39w_emp_texto = 2131689924;

        public static int x39w_emp_titulo = 2131689925;

        public static int x39w_emp_trae = 2131689926;

        public static int x39w_emp_tunel = 2131689927;

        public static int x39w_emp_tunel_aviso = 2131689928;

        public static int x39w_emp_tunel_clave = 2131689929;

        public static int x39w_emp_tunel_endpoint = 2131689930;

        public static int x39w_emp_tunel_movil = 2131689931;

        public static int x39w_emp_tunel_redes = 2131689932;

        public static int x39w_emp_ver_huella = 2131689933;

        public static int x39w_emparejar_boton = 2131689934;

        public static int x39w_env_cambio = 2131689935;

        public static int x39w_env_comision_linea = 2131689936;

        public static int x39w_env_destino = 2131689937;

        public static int x39w_env_destino_linea = 2131689938;

        public static int x39w_env_difundiendo = 2131689939;

        public static int x39w_env_estado = 2131689940;

        public static int x39w_env_estimar = 2131689941;

        public static int x39w_env_fallo_difusion = 2131689942;

        public static int x39w_env_faltan_datos = 2131689943;

        public static int x39w_env_firmada = 2131689944;

        public static int x39w_env_firmar_enviar = 2131689945;

        public static int x39w_env_firmar_sub = 2131689946;

        public static int x39w_env_firmar_titulo = 2131689947;

        public static int x39w_env_importe = 2131689948;

        public static int x39w_env_importe_linea = 2131689949;

        public static int x39w_env_maximo = 2131689950;

        public static int x39w_env_motor_recomprueba = 2131689951;

        public static int x39w_env_red_caduca = 2131689952;

        public static int x39w_env_revisa = 2131689953;

        public static int x39w_env_sin_cambio = 2131689954;

        public static int x39w_env_tasa = 2131689955;

        public static int x39w_env_titulo = 2131689956;

        public static int x39w_env_txid = 2131689957;

        public static int x39w_env_volver = 2131689958;

        public static int x39w_enviar = 2131689959;

        public static int x39w_envio_cancelada = 2131689960;

        public static int x39w_envio_confirmada = 2131689961;

        public static int x39w_envio_difundiendo = 2131689962;

        public static int x39w_envio_enviada = 2131689963;

        public static int x39w_envio_fallida = 2131689964;

        public static int x39w_envio_firmada = 2131689965;

        public static int x39w_envio_incierta = 2131689966;

        public static int x39w_envio_resumen = 2131689967;

        public static int x39w_envio_sin_resolver = 2131689968;

        public static int x39w_error = 2131689969;

        public static int x39w_escaneo_pendiente_aviso = 2131689970;

        public static int x39w_escribir_12 = 2131689971;

        public static int x39w_esperando_confirmacion = 2131689972;

        public static int x39w_fallo_generico = 2131689973;

        public static int x39w_frase_privacidad = 2131689974;

        public static int x39w_his_bloque = 2131689975;

        public static int x39w_his_cancelacion_de = 2131689976;

        public static int x39w_his_cancelar_libera = 2131689977;

        public static int x39w_his_cancelar_reemplazo = 2131689978;

        public static int x39w_his_envio_linea = 2131689979;

        public static int x39w_his_firmados = 2131689980;

        public static int x39w_his_firmar_difundir = 2131689981;

        public static int x39w_his_firmar_reemplazo = 2131689982;

        public static int x39w_his_mempool = 2131689983;

        public static int x39w_his_movimientos = 2131689984;

        public static int x39w_his_ninguno = 2131689985;

        public static int x39w_his_reemplazo_de = 2131689986;

        public static int x39w_his_reemplazo_detalle = 2131689987;

        public static int x39w_his_reemplazo_estado = 2131689988;

        public static int x39w_his_reemplazo_texto = 2131689989;

        public static int x39w_his_reintentar = 2131689990;

        public static int x39w_his_revisa_reemplazo = 2131689991;

        public static int x39w_his_sin_movimientos = 2131689992;

        public static int x39w_his_tasa_invalida = 2131689993;

        public static int x39w_his_tasa_reemplazo = 2131689994;

        public static int x39w_his_titulo = 2131689995;

        public static int x39w_his_txid_intentos = 2131689996;

        public static int x39w_historial_envios = 2131689997;

        public static int x39w_huella_comprobada_corto = 2131689998;

        public static int x39w_huella_incorrecta_linea = 2131689999;

        public static int x39w_m_altura = 2131690000;

        public static int x39w_m_android6 = 2131690001;

        public static int x39w_m_biblioteca_redes = 2131690002;

        public static int x39w_m_billetera_no_abierta = 2131690003;

        public static int x39w_m_bytebuffer = 2131690004;

        public static int x39w_m_clave_invalidada = 2131690005;

        public static int x39w_m_conectando = 2131690006;

        public static int x39w_m_config_cambio = 2131690007;

        public static int x39w_m_direccion_invalida = 2131690008;

        public static int x39w_m_e_24h = 2131690009;

        public static int x39w_m_e_caduca_posterior = 2131690010;

        public static int x39w_m_e_caducado = 2131690011;

        public static int x39w_m_e_campo_desconocido = 2131690012;

        public static int x39w_m_e_campo_privado = 2131690013;

        public static int x39w_m_e_campo_texto = 2131690014;

        public static int x39w_m_e_electrum_esquema = 2131690015;

        public static int x39w_m_e_falta_campo = 2131690016;

        public static int x39w_m_e_falta_huella = 2131690017;

        public static int x39w_m_e_falta_version = 2131690018;

        public static int x39w_m_e_fecha_calendario = 2131690019;

        public static int x39w_m_e_fecha_forma = 2131690020;

        public static int x39w_m_e_futuro = 2131690021;

        public static int x39w_m_e_grande = 2131690022;

        public static int x39w_m_e_host_invalido = 2131690023;

        public static int x39w_m_e_host_privado = 2131690024;

        public static int x39w_m_e_host_puerto = 2131690025;

        public static int x39w_m_e_huella_64 = 2131690026;

        public static int x39w_m_e_ipv4_invalida = 2131690027;

        public static int x39w_m_e_ipv6_corchetes = 2131690028;

        public static int x39w_m_e_ipv6_invalida = 2131690029;

        public static int x39w_m_e_ipv6_puerto = 2131690030;

        public static int x39w_m_e_json_invalido = 2131690031;

        public static int x39w_m_e_json_invalido_x = 2131690032;

        public static int x39w_m_e_nombre_control = 2131690033;

        public static int x39w_m_e_nombre_largo = 2131690034;

        public static int x39w_m_e_nombre_vacio = 2131690035;

        public static int x39w_m_e_puerto_rango = 2131690036;

        public static int x39w_m_e_red_desconocida = 2131690037;

        public static int x39w_m_e_red_distinta = 2131690038;

        public static int x39w_m_e_tcp_sin_huella = 2131690039;

        public static int x39w_m_e_tunel_campo_desconocido = 2131690040;

        public static int x39w_m_e_tunel_clave = 2131690041;

        public static int x39w_m_e_tunel_ips_lista = 2131690042;

        public static int x39w_m_e_tunel_ips_red = 2131690043;

        public static int x39w_m_e_tunel_ips_textos = 2131690044;

        public static int x39w_m_e_tunel_ips_vacia = 2131690045;

        public static int x39w_m_e_tunel_movil = 2131690046;

        public static int x39w_m_e_tunel_objeto = 2131690047;

        public static int x39w_m_e_valor_privado = 2131690048;

        public static int x39w_m_e_version = 2131690049;

        public static int x39w_m_el_tuyo = 2131690050;

        public static int x39w_m_envio_sin_resolver = 2131690051;

        public static int x39w_m_esquema = 2131690052;

        public static int x39w_m_falta_escaneo = 2131690053;

        public static int x39w_m_fichero_grande = 2131690054;

        public static int x39w_m_fondos = 2131690055;

        public static int x39w_m_host_puerto = 2131690056;

        public static int x39w_m_huella_no_esperada = 2131690057;

        public static int x39w_m_huella_solo_ssl = 2131690058;

        public static int x39w_m_iv = 2131690059;

        public static int x39w_m_j_anidamiento = 2131690060;

        public static int x39w_m_j_cadena = 2131690061;

        public static int x39w_m_j_caracter = 2131690062;

        public static int x39w_m_j_clave_comillas = 2131690063;

        public static int x39w_m_j_clave_duplicada = 2131690064;

        public static int x39w_m_j_coma_corchete = 2131690065;

        public static int x39w_m_j_coma_llave = 2131690066;

        public static int x39w_m_j_control = 2131690067;

        public static int x39w_m_j_dos_puntos = 2131690068;

        public static int x39w_m_j_escape_incompleto = 2131690069;

        public static int x39w_m_j_escape_invalido = 2131690070;

        public static int x39w_m_j_escape_u_incompleto = 2131690071;

        public static int x39w_m_j_escape_u_invalido = 2131690072;

        public static int x39w_m_j_exponente = 2131690073;

        public static int x39w_m_j_fin = 2131690074;

        public static int x39w_m_j_fraccion = 2131690075;

        public static int x39w_m_j_literal = 2131690076;

        public static int x39w_m_j_no_objeto = 2131690077;

        public static int x39w_m_j_numero = 2131690078;

        public static int x39w_m_j_objeto_json = 2131690079;

        public static int x39w_m_j_sobrante = 2131690080;

        public static int x39w_m_j_sobrante_pos = 2131690081;

        public static int x39w_m_j_vacio = 2131690082;

        public static int x39w_m_ll_certificado = 2131690083;

        public static int x39w_m_ll_corto = 2131690084;

        public static int x39w_m_ll_inalcanzable = 2131690085;

        public static int x39w_m_ll_nombre = 2131690086;

        public static int x39w_m_ll_rechazada = 2131690087;

        public static int x39w_m_ll_tiempo = 2131690088;

        public static int x39w_m_ll_tls = 2131690089;

        public static int x39w_m_longitud_semilla = 2131690090;

        public static int x39w_m_marcador = 2131690091;

        public static int x39w_m_mn_borrado = 2131690092;

        public static int x39w_m_mn_utf8 = 2131690093;

        public static int x39w_m_no_abrir_fichero = 2131690094;

        public static int x39w_m_no_guardar_config = 2131690095;

        public static int x39w_m_no_leer_fichero = 2131690096;

        public static int x39w_m_nodo_no_disponible = 2131690097;

        public static int x39w_m_nodo_no_responde = 2131690098;

        public static int x39w_m_onion_proxy = 2131690099;

        public static int x39w_m_otra_red = 2131690100;

        public static int x39w_m_paquete_invalido = 2131690101;

        public static int x39w_m_prefs_no_guardado = 2131690102;

        public static int x39w_m_proxy_ip = 2131690103;

        public static int x39w_m_red_no_permitida = 2131690104;

        public static int x39w_m_red_no_permitida_x = 2131690105;

        public static int x39w_m_revision_caduco = 2131690106;

        public static int x39w_m_revision_no_coincide = 2131690107;

        public static int x39w_m_sano = 2131690108;

        public static int x39w_m_semilla_borrada = 2131690109;

        public static int x39w_m_semilla_ilegible = 2131690110;

        public static int x39w_m_semilla_no_guardada = 2131690111;

        public static int x39w_m_semilla_otra = 2131690112;

        public static int x39w_m_servidor_otra_red = 2131690113;

        public static int x39w_m_sin_configurar = 2131690114;

        public static int x39w_m_sin_cryptoobject = 2131690115;

        public static int x39w_m_sin_huella_tcp = 2131690116;

        public static int x39w_m_sin_nodo_configurado = 2131690117;

        public static int x39w_m_sin_respuesta = 2131690118;

        public static int x39w_m_sin_semilla = 2131690119;

        public static int x39w_m_sin_servidor = 2131690120;

        public static int x39w_m_tunel_apagado = 2131690121;

        public static int x39w_m_tunel_desconocido = 2131690122;

        public static int x39w_m_tunel_externo = 2131690123;

        public static int x39w_m_tunel_propio_no = 2131690124;

        public static int x39w_m_x39_por_tunel = 2131690125;

        public static int x39w_m_ya_abierta = 2131690126;

        public static int x39w_no_preparar_cifrado = 2131690127;

        public static int x39w_no_preparar_descifrado = 2131690128;

        public static int x39w_nodo_aviso_onion = 2131690129;

        public static int x39w_nodo_aviso_tcp = 2131690130;

        public static int x39w_nodo_caido_linea = 2131690131;

        public static int x39w_nodo_campo_huella = 2131690132;

        public static int x39w_nodo_campo_proxy = 2131690133;

        public static int x39w_nodo_campo_servidor = 2131690134;

        public static int x39w_nodo_cert_propio = 2131690135;

        public static int x39w_nodo_comprobando = 2131690136;

        public static int x39w_nodo_comprobando_antes = 2131690137;

        public static int x39w_nodo_comprobando_x39 = 2131690138;

        public static int x39w_nodo_con_proxy = 2131690139;

        public static int x39w_nodo_conectando_linea = 2131690140;

        public static int x39w_nodo_emparejado = 2131690141;

        public static int x39w_nodo_en_uso = 2131690142;

        public static int x39w_nodo_estado_caido = 2131690143;

        public static int x39w_nodo_estado_conectando = 2131690144;

        public static int x39w_nodo_estado_huella = 2131690145;

        public static int x39w_nodo_estado_otra_red = 2131690146;

        public static int x39w_nodo_estado_sano = 2131690147;

        public static int x39w_nodo_estado_sano_autoridad = 2131690148;

        public static int x39w_nodo_estado_sano_huella = 2131690149;

        public static int x39w_nodo_estado_sano_tcp = 2131690150;

        public static int x39w_nodo_estado_sin_configurar = 2131690151;

        public static int x39w_nodo_guardado = 2131690152;

        public static int x39w_nodo_guardado_escaneo = 2131690153;

        public static int x39w_nodo_huella_leida = 2131690154;

        public static int x39w_nodo_intro = 2131690155;

        public static int x39w_nodo_leyendo_cert = 2131690156;

        public static int x39w_nodo_mi_nodo = 2131690157;

        public static int x39w_nodo_modo_propio = 2131690158;

        public static int x39w_nodo_modo_x39 = 2131690159;

        public static int x39w_nodo_no_cambiado = 2131690160;

        public static int x39w_nodo_no_leer_cert = 2131690161;

        public static int x39w_nodo_otra_red_linea = 2131690162;

        public static int x39w_nodo_privacidad_seccion = 2131690163;

        public static int x39w_nodo_probar = 2131690164;

        public static int x39w_nodo_probar_propio = 2131690165;

        public static int x39w_nodo_propio_seccion = 2131690166;

        public static int x39w_nodo_propio_texto = 2131690167;

        public static int x39w_nodo_proxy_texto = 2131690168;

        public static int x39w_nodo_red_fija = 2131690169;

        public static int x39w_nodo_red_seccion = 2131690170;

        public static int x39w_nodo_sano_linea = 2131690171;

        public static int x39w_nodo_signet_boton = 2131690172;

        public static int x39w_nodo_signet_texto = 2131690173;

        public static int x39w_nodo_sin_probar = 2131690174;

        public static int x39w_nodo_sin_x39_para_red = 2131690175;

        public static int x39w_nodo_titulo = 2131690176;

        public static int x39w_nodo_usar_propio = 2131690177;

        public static int x39w_nodo_usar_x39 = 2131690178;

        public static int x39w_nodo_x39_en_uso_ahora = 2131690179;

        public static int x39w_nodo_x39_en_uso_sano = 2131690180;

        public static int x39w_nodo_x39_seccion = 2131690181;

        public static int x39w_nodo_x39_servidor = 2131690182;

        public static int x39w_nodo_x39_texto = 2131690183;

        public static int x39w_operacion_cancelada = 2131690184;

        public static int x39w_pantalla_bloqueo = 2131690185;

        public static int x39w_por_proxy = 2131690186;

        public static int x39w_proteger_semilla = 2131690187;

        public static int x39w_proteger_semilla_sub = 2131690188;

        public static int x39w_qr_sin_camara = 2131690189;

        public static int x39w_qr_texto = 2131690190;

        public static int x39w_qr_titulo = 2131690191;

        public static int x39w_rec_copiada = 2131690192;

        public static int x39w_rec_copiar = 2131690193;

        public static int x39w_rec_etiqueta = 2131690194;

        public static int x39w_rec_otra = 2131690195;

        public static int x39w_rec_texto = 2131690196;

        public static int x39w_rec_titulo = 2131690197;

        public static int x39w_recibir = 2131690198;

        public static int x39w_recuperar_comprobar = 2131690199;

        public static int x39w_recuperar_no_coinciden = 2131690200;

        public static int x39w_recuperar_protegida = 2131690201;

        public static int x39w_recuperar_texto = 2131690202;

        public static int x39w_recuperar_titulo = 2131690203;

        public static int x39w_reintentar_misma_tx = 2131690204;

        public static int x39w_reintento_en = 2131690205;

        public static int x39w_restaurada_escaneada = 2131690206;

        public static int x39w_restaurada_sin_escaneo = 2131690207;

        public static int x39w_restaurar_pista = 2131690208;

        public static int x39w_restaurar_proteger = 2131690209;

        public static int x39w_restaurar_texto = 2131690210;

        public static int x39w_restaurar_titulo = 2131690211;

        public static int x39w_revisar = 2131690212;

        public static int x39w_saldo_detalle = 2131690213;

        public static int x39w_sin_nodo = 2131690214;

        public static int x39w_sincronizando = 2131690215;

        public static int x39w_sincronizar = 2131690216;

        public static int x39w_tcp_sin_cifrar_corto = 2131690217;

        public static int x39w_texto_no_valido = 2131690218;

        public static int x39w_txid_estado = 2131690219;

        public static int x39w_volver = 2131690220;
    }

    public static final class xml {
        private xml() {}

        public static int x39_wallet_backup_rules = 2131886082;

        public static int x39_wallet_data_extraction_rules = 2131886083;
    }
}
