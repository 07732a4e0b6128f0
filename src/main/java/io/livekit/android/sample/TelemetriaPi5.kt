/*
 * Fetches read-only node and pool status over HTTP and turns the JSON reply into one EstadoMiNodo.
 * consultarEstado gets an ordered list of base URLs from candidatosBase and tries two routes on
 * each through httpGetJson, which adds signed device headers and an optional bearer token. When a
 * miner address is given it also fetches the miner record, then passes the first successful reply
 * to parsearRespuesta. parsearRespuesta accepts several key spellings and missing sections by
 * falling back to defaults, and lets raw_lines entries override the pool figures. No mutable state
 * is shared between calls; hashrateATerahashes is a standalone unit converter.
 */
package io.livekit.android.sample

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Lector de solo lectura para el nodo/pool Pi 5.
 *
 * Endpoints públicos:
 *   /api/public/stats
 *   /api/public/miner?address=BTC
 */
object TelemetriaPi5 {
    /**
     * Used twice: to build the tunnel candidate URL and, in parsearRespuesta, to label any origin
     * that contains it as the tunnel connection.
     */
    const val IP_VPN = "10.39.0.3"

    /**
     * Serves as the fallback for blank input, as the last candidate, and as the public default;
     * consultarEstado repeats this host as a literal in its host check, so the two must change
     * together.
     */
    const val URL_PUBLICA_DEFECTO = "https://nodo.example"

    /**
     * Each route is both appended to the base URL and passed to httpGetJson as the path the device
     * headers are signed over.
     */
    private const val RUTA_STATS_PUBLICA = "/api/public/stats"
    /**
     * Requests to this route carry an address query string, but only the bare route is used for
     * signing.
     */
    private const val RUTA_MINER_PUBLICA = "/api/public/miner"
    private const val RUTA_TELEMETRIA_PRIVADA = "/api/v1/telemetry"

    /**
     * Data older than this many seconds is marked stale, but only when the reply's meta section
     * has no explicit stale flag.
     */
    private const val UMBRAL_OBSOLETO_SEG = 90L
    /**
     * Appended to scheme-less hosts that have no port, and used for the tunnel candidate.
     */
    private const val PUERTO_API_DEFECTO = 8000

    /**
     * Trims whitespace and trailing slashes, adds http when no scheme is present, and maps blank
     * input to the public default.
     */
    private fun normalizarBaseUrl(entrada: String): String {
        var base = entrada.trim().trimEnd('/')
        if (base.isEmpty()) return URL_PUBLICA_DEFECTO
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = if (base.contains(":")) "http://$base" else "http://$base:$PUERTO_API_DEFECTO"
        }
        return base
    }

    /**
     * Order sets priority: the custom endpoint first, then the tunnel, then the public default.
     * Only the public default is checked for duplicates.
     */
    internal fun candidatosBase(
        endpointPersonalizado: String?,
        tokenLecturaOpcional: String?
    ): List<String> {
        val candidatos = mutableListOf<String>()

        if (!endpointPersonalizado.isNullOrBlank()) {
            candidatos += normalizarBaseUrl(endpointPersonalizado)
        }

        // The tunnel address is offered only when a read token exists and TunelX39.arriba()
        // returns true.
        if (!tokenLecturaOpcional.isNullOrBlank() && TunelX39.arriba()) {
            candidatos += "http://$IP_VPN:$PUERTO_API_DEFECTO"
        }

        // A custom endpoint that normalises to exactly the default URL leaves a single entry for
        // it.
        if (URL_PUBLICA_DEFECTO !in candidatos) {
            candidatos += URL_PUBLICA_DEFECTO
        }

        return candidatos
    }

    /**
     * Opens one GET request and returns the body as a JSONObject. Access denial is thrown as
     * SecurityException, and every other non-2xx status as RuntimeException carrying the body
     * text.
     */
    internal fun httpGetJson(
        urlCompleta: String,
        rutaFirma: String,
        tokenLecturaOpcional: String?
    ): JSONObject {
        // The signature covers only rutaFirma, not the host or query, so the same header set works
        // for every candidate base.
        val headers = IdentidadDispositivoMiNodo.cabecerasFirmadas(rutaFirma)

        val conn = (URL(urlCompleta).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4_000
            readTimeout = 5_000

            headers.forEach { (k, v) ->
                setRequestProperty(k, v)
            }

            if (!tokenLecturaOpcional.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $tokenLecturaOpcional")
            }
        }

        // Reading responseCode sends the request. Connection or timeout failures surface here as
        // exceptions, which the caller records per route.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // The error stream can be null, in which case the body is treated as empty.
        val texto = stream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } }.orEmpty()

        // Only the first 12 characters of the device ID are shown in the message.
        if (code == 401 || code == 403) {
            throw SecurityException(
                "Acceso denegado por el nodo (HTTP $code). Verifica tu token de lectura o que el dispositivo " +
                    "(ID ${IdentidadDispositivoMiNodo.deviceId().take(12)}…) esté autorizado."
            )
        }

        if (code !in 200..299) {
            throw RuntimeException("HTTP $code: $texto")
        }

        // A 2xx reply whose body is empty or not a JSON object throws here, and consultarEstado
        // treats that as a failed route.
        return JSONObject(texto)
    }

    /**
     * Consulta el estado actual del nodo/pool.
     */
    suspend fun consultarEstado(
        tokenLecturaOpcional: String? = null,
        endpointPersonalizado: String? = null,
        direccionMineroOpcional: String? = null
    ): EstadoMiNodo = withContext(Dispatchers.IO) {
        val errores = mutableListOf<String>()
        // A null or blank address becomes empty, which skips the miner lookup entirely.
        val direccionMinera = direccionMineroOpcional?.trim().orEmpty()

        // Bases are tried in candidate order. The first base and route that yield a parsed state
        // end the search.
        val candidatos = candidatosBase(endpointPersonalizado, tokenLecturaOpcional)
        for (base in candidatos) {
            // A base that cannot be parsed as a URI is recorded as an error and skipped.
            val uri = try { URI(base) } catch (e: java.net.URISyntaxException) {
                errores += "$base: ${e.message}"; continue
            }
            // The base without any stats or telemetry path it carries: each route, and the miner
            // lookup, goes on its root, so no path is appended twice nor after the other route.
            val baseLimpia = base
                .removeSuffix(RUTA_STATS_PUBLICA)
                .removeSuffix(RUTA_TELEMETRIA_PRIVADA)

            // Port -1 means the URI gave no explicit port, so both "host" and "host:443" count as
            // the public default.
            val esPublicaPorDefecto = uri.scheme == "https" &&
                uri.host == "nodo.example" &&
                (uri.port == -1 || uri.port == 443)

            // Public-looking bases try the stats route before telemetry; every other base tries
            // telemetry first.
            if (esPublicaPorDefecto || base.endsWith(RUTA_STATS_PUBLICA)) {
                val rutas = listOf(RUTA_STATS_PUBLICA, RUTA_TELEMETRIA_PRIVADA)
                for (ruta in rutas) {
                    try {
                        val urlCompleta = baseLimpia + ruta
                        val nodoRoot = httpGetJson(urlCompleta, ruta, tokenLecturaOpcional)
                        
                        var minerRoot: JSONObject? = null
                        // A failed miner lookup leaves minerRoot null, so the node status is still
                        // returned with the miner fields at their defaults.
                        if (direccionMinera.isNotEmpty()) {
                            try {
                                val urlMinero = "$baseLimpia$RUTA_MINER_PUBLICA?address=${URLEncoder.encode(direccionMinera, "UTF-8")}"
                                minerRoot = httpGetJson(urlMinero, RUTA_MINER_PUBLICA, tokenLecturaOpcional)
                            } catch (_: Exception) {
                                // No bloquear si la consulta de la address falla
                            }
                        }
                        // Exceptions thrown by parsearRespuesta are caught below as well, so a
                        // reply that fails to parse moves on to the next route.
                        return@withContext parsearRespuesta(base, nodoRoot, direccionMinera, minerRoot)
                    } catch (e: SecurityException) {
                        errores += "$base: ${e.message}"
                    } catch (e: Exception) {
                        errores += "$base$ruta: ${e.message ?: e.javaClass.simpleName}"
                    }
                }
            } else {
                // Same flow as the branch above, with the route order reversed.
                val rutas = listOf(RUTA_TELEMETRIA_PRIVADA, RUTA_STATS_PUBLICA)
                for (ruta in rutas) {
                    try {
                        val urlCompleta = baseLimpia + ruta
                        val nodoRoot = httpGetJson(urlCompleta, ruta, tokenLecturaOpcional)
                        var minerRoot: JSONObject? = null
                        if (direccionMinera.isNotEmpty()) {
                            try {
                                val urlMinero = "$baseLimpia$RUTA_MINER_PUBLICA?address=${URLEncoder.encode(direccionMinera, "UTF-8")}"
                                minerRoot = httpGetJson(urlMinero, RUTA_MINER_PUBLICA, tokenLecturaOpcional)
                            } catch (_: Exception) { }
                        }
                        return@withContext parsearRespuesta(base, nodoRoot, direccionMinera, minerRoot)
                    } catch (e: SecurityException) {
                        errores += "$base: ${e.message}"
                    } catch (e: Exception) {
                        errores += "$base$ruta: ${e.message ?: e.javaClass.simpleName}"
                    }
                }
            }
        }

        // Reached only after every route on every base has failed. The message joins each recorded
        // error with " · ".
        throw RuntimeException("Sin conexión con el nodo/pool configurado: " + errores.joinToString(" · "))
    }

    internal fun parsearRespuesta(
        origen: String,
        root: JSONObject,
        dirMineroConfig: String = "",
        minerRoot: JSONObject? = null
    ): EstadoMiNodo {
        // Current time in epoch seconds, used for the staleness and age checks below.
        val ahora = System.currentTimeMillis() / 1000L

        // A missing section becomes an empty object, so every opt lookup below falls back to its
        // default instead of throwing.
        val node = root.optJSONObject("node") ?: JSONObject()
        // The pool section may appear under either of two keys; "mining_pool" wins when both
        // exist.
        val pool = root.optJSONObject("mining_pool") ?: root.optJSONObject("pool") ?: JSONObject()
        val wallet = root.optJSONObject("wallet") ?: JSONObject()
        val system = root.optJSONObject("system") ?: JSONObject()
        val blockTemplate = root.optJSONObject("block_template") ?: JSONObject()
        val meta = root.optJSONObject("meta") ?: JSONObject()

        // Blockchain
        val bloques = node.optLong("blocks", 0L)
        // -1 marks headers as not reported, and NaN on the next line does the same for sync
        // progress.
        val cabeceras = node.optLong("headers", -1L)
        val progreso = node.optDouble("verificationprogress", Double.NaN)
        // isNull is true for both an absent key and an explicit JSON null, so either case yields
        // null rather than false.
        val ibd: Boolean? = if (node.isNull("initialblockdownload")) null else node.optBoolean("initialblockdownload")
        val sincronizado: Boolean? = if (node.isNull("synced")) null else node.optBoolean("synced")
        val conexiones = node.optInt("connections", 0)
        val conexionesEntrantes = node.optInt("connections_in", 0)
        // When the outbound count is absent, the total connection count is used instead.
        val conexionesSalientes = node.optInt("connections_out", conexiones)

        // Pool base
        var runtime = pool.optLong("runtimeSeconds", pool.optLong("runtime", 0L))
        // Each pool figure reads its camelCase key first, then the older lowercase or capitalised
        // spelling, then 0.
        var lastUpdate = pool.optLong("lastUpdateEpoch", pool.optLong("lastupdate", 0L))
        var users = pool.optInt("users", pool.optInt("Users", 0))
        var workers = pool.optInt("workers", pool.optInt("Workers", 0))
        var idle = pool.optInt("idle", pool.optInt("Idle", 0))
        var disconnected = pool.optInt("disconnected", pool.optInt("Disconnected", 0))

        // Hashrate base
        var hr1m = "0"
        // Hashrates stay as display strings. Each window defaults to "0" when the section or key
        // is missing.
        var hr5m = "0"
        var hr15m = "0"
        var hr1h = "0"
        var hr6h = "0"
        var hr1d = "0"
        var hr7d = "0"

        val hashrate = pool.optJSONObject("hashrate")
        if (hashrate != null) {
            // A window can be an object with a display field or a plain string; optJSONObject
            // returns null for a string, which selects the fallback.
            hr1m = hashrate.optJSONObject("m1")?.optString("display", "0") ?: hashrate.optString("m1", "0")
            hr5m = hashrate.optJSONObject("m5")?.optString("display", "0") ?: hashrate.optString("m5", "0")
            hr15m = hashrate.optJSONObject("m15")?.optString("display", "0") ?: hashrate.optString("m15", "0")
            hr1h = hashrate.optJSONObject("h1")?.optString("display", "0") ?: hashrate.optString("h1", "0")
            hr6h = hashrate.optJSONObject("h6")?.optString("display", "0") ?: hashrate.optString("h6", "0")
            hr1d = hashrate.optJSONObject("d1")?.optString("display", "0") ?: hashrate.optString("d1", "0")
            hr7d = hashrate.optJSONObject("d7")?.optString("display", "0") ?: hashrate.optString("d7", "0")
        }

        // Shares base
        var aceptadas = 0L
        var rechazadas = 0L
        var mejorShare = 0L
        var sps1m = 0.0
        var dificultad = 0.0

        val shares = pool.optJSONObject("shares")
        // Absent shares keep all counters at 0 and both rates at 0.0.
        if (shares != null) {
            aceptadas = shares.optLong("accepted", 0L)
            rechazadas = shares.optLong("rejected", 0L)
            mejorShare = shares.optLong("bestShare", shares.optLong("bestshare", 0L))
            sps1m = shares.optDouble("sps1m", 0.0)
            dificultad = shares.optDouble("difficulty", 0.0)
        }

        // raw_lines override.
        val rawLines = pool.optJSONArray("raw_lines")
        // Lines are applied in order, so for each field the last line that sets it wins. A line
        // that cannot be parsed is skipped silently.
        if (rawLines != null) {
            for (i in 0 until rawLines.length()) {
                try {
                    val lineStrRaw = rawLines.getString(i)
                    val idx = lineStrRaw.indexOf('{')
                    // Any prefix before the first brace is dropped: "pool: {\"runtime\": 120}"
                    // parses as {"runtime": 120}.
                    val lineStr = if (idx >= 0) lineStrRaw.substring(idx) else lineStrRaw
                    
                    val line = JSONObject(lineStr)
                    // Each group is applied only when its marker key is present. Keys missing
                    // inside a group keep the value already held.
                    if (line.has("runtime")) {
                        runtime = line.optLong("runtime", runtime)
                        lastUpdate = line.optLong("lastupdate", lastUpdate)
                        users = line.optInt("Users", users)
                        workers = line.optInt("Workers", workers)
                        idle = line.optInt("Idle", idle)
                        disconnected = line.optInt("Disconnected", disconnected)
                    }
                    if (line.has("hashrate1m")) {
                        hr1m = line.optString("hashrate1m", hr1m)
                        hr5m = line.optString("hashrate5m", hr5m)
                        hr15m = line.optString("hashrate15m", hr15m)
                        hr1h = line.optString("hashrate1hr", hr1h)
                        hr6h = line.optString("hashrate6hr", hr6h)
                        hr1d = line.optString("hashrate1d", hr1d)
                        hr7d = line.optString("hashrate7d", hr7d)
                    }
                    if (line.has("accepted")) {
                        aceptadas = line.optLong("accepted", aceptadas)
                        rechazadas = line.optLong("rejected", rechazadas)
                        mejorShare = line.optLong("bestshare", mejorShare)
                        sps1m = line.optDouble("SPS1m", sps1m)
                        dificultad = line.optDouble("diff", dificultad)
                    }
                } catch (_: Exception) {
                }
            }
        }

        // Edad real del dato
        val edadDatoDeclarada = pool.optLong("dataAgeSeconds", meta.optLong("lastSuccessAgeSeconds", -1L))
        // With no server_time, a lastUpdate within 300 s of now (or any earlier positive value) is
        // used; zero or a farther-future value falls back to now.
        val serverTime = root.optLong(
            "server_time",
            if (lastUpdate in 1..(ahora + 300)) lastUpdate else ahora
        )
        // The unadjusted value is kept for lastUpdatePoolSeg, since lastUpdate may be replaced
        // below.
        val lastUpdateEpochRaw = lastUpdate
        // A zero or future lastUpdate is replaced by serverTime. For example, with now 1000 and
        // lastUpdate 1100, serverTime is 1100, the age comes out negative and is clamped to 0.
        if (lastUpdate !in 1..ahora) {
            lastUpdate = serverTime
        }
        // A declared age of zero or more takes precedence. Otherwise, with now 1000 and lastUpdate
        // 850, the age is 150, which exceeds 90, so the data is stale.
        val edadDato = if (edadDatoDeclarada >= 0L) {
            edadDatoDeclarada
        } else {
            (ahora - lastUpdate).coerceAtLeast(0L)
        }
        // An explicit meta stale flag overrides the age threshold in both directions.
        val obsoleto = if (meta.has("stale")) {
            meta.optBoolean("stale", false)
        } else {
            edadDato > UMBRAL_OBSOLETO_SEG
        }

        // Bloque 1% / coinbase
        val subsidySats = blockTemplate.optLong("subsidy_sats", 312_500_000L)
        val feesSats = blockTemplate.optLong("fees_sats", 0L)
        val totalReward = blockTemplate.optLong("total_reward_sats", subsidySats + feesSats)
        // Integer division rounds the 1% share down, and the net is the remainder, so the two
        // always add up to the total: 1_000_099 splits into 10_000 and 990_099.
        val poolFeeBloque = totalReward / 100L
        val netReward = totalReward - poolFeeBloque

        // Movimientos
        val transacciones = mutableListOf<MovimientoLectura>()
        val txsArr = wallet.optJSONArray("transactions")

        // Legacy avisos are read only when the transactions array is missing or empty.
        if (txsArr != null && txsArr.length() > 0) {
            for (i in 0 until txsArr.length()) {
                // Entries that are not objects are skipped.
                val tx = txsArr.optJSONObject(i) ?: continue
                val cat = tx.optString("category", "receive")
                val sats = tx.optLong("amount_sats", 0L)
                val conf = tx.optInt("confirmations", 0)
                val txid = tx.optString("txid", "")
                val shortTxid = txid.take(10)
                val esGeneracion = cat == "generate" || cat == "immature"

                // Zero confirmations always reads as pending. Coinbase entries go through 6 and
                // 100 confirmations: 3 gives found, 50 gives maturing, 120 gives mature. Other
                // entries are confirmed from 6 onward.
                val conteoTexto = when {
                    conf <= 0 -> "Pendiente en mempool (0 conf)"
                    esGeneracion && conf < 6 -> "Bloque encontrado ($conf/6 conf · Inmaduro)"
                    esGeneracion && conf < 100 -> "Bloque confirmado ($conf/100 conf · Madurando coinbase)"
                    esGeneracion -> "Recompensa madura y disponible ($conf conf)"
                    conf < 6 -> "En confirmación ($conf/6 conf)"
                    else -> "Confirmado ($conf conf)"
                }

                transacciones.add(
                    MovimientoLectura(
                        categoria = cat,
                        montoSats = sats,
                        confirmaciones = conf,
                        estadoMadurez = conteoTexto,
                        txidCorto = shortTxid
                    )
                )
            }
        } else {
            // Blank strings are skipped; each remaining line becomes one movement through
            // parsearAvisoLegacy.
            val avisos = wallet.optJSONArray("avisos")
            if (avisos != null) {
                for (i in 0 until avisos.length()) {
                    val aviso = avisos.optString(i, "")
                    if (aviso.isNotBlank()) {
                        transacciones.add(parsearAvisoLegacy(aviso))
                    }
                }
            }
        }

        // Address Spy
        var mineroHr1m = "0"
        var mineroHr5m = "0"
        var mineroHr1h = "0"
        var mineroHr1d = "0"
        var mineroHr7d = "0"
        var mineroEncontrado = false
        var mineroWorkers = 0
        var mineroMejorHistorica = 0L
        var mineroDificultadAceptada = 0L

        // The miner fields change only when the lookup reply has found=true. A reply without a
        // miner or user object still sets mineroEncontrado while every figure stays at 0.
        if (minerRoot != null && minerRoot.optBoolean("found", false)) {
            val miner = minerRoot.optJSONObject("miner") ?: minerRoot.optJSONObject("user") ?: JSONObject()
            val hashrateMin = miner.optJSONObject("hashrate")
            if (hashrateMin != null) {
                // In the object form, a window without its own object reads "0"; unlike the pool
                // hashrates, there is no plain-string fallback here.
                mineroHr1m = hashrateMin.optJSONObject("m1")?.optString("display", "0") ?: "0"
                mineroHr5m = hashrateMin.optJSONObject("m5")?.optString("display", "0") ?: "0"
                mineroHr1h = hashrateMin.optJSONObject("h1")?.optString("display", "0") ?: "0"
                mineroHr1d = hashrateMin.optJSONObject("d1")?.optString("display", "0") ?: "0"
                mineroHr7d = hashrateMin.optJSONObject("d7")?.optString("display", "0") ?: "0"
            } else {
                // The flat form reads the same windows from hashrate-prefixed keys.
                mineroHr1m = miner.optString("hashrate1m", "0")
                mineroHr5m = miner.optString("hashrate5m", "0")
                mineroHr1h = miner.optString("hashrate1hr", "0")
                mineroHr1d = miner.optString("hashrate1d", "0")
                mineroHr7d = miner.optString("hashrate7d", "0")
            }
            // Each figure tries the newer key, then the older one, then 0.
            mineroWorkers = miner.optInt("workersConnected", miner.optInt("workers", 0))
            mineroMejorHistorica = miner.optLong("bestShareEver", miner.optLong("bestever", 0L))
            mineroDificultadAceptada = miner.optLong("acceptedDifficulty", miner.optLong("shares", 0L))
            mineroEncontrado = true
        }

        // An absent temp_c gives null. A present but non-numeric value gives NaN through
        // optDouble.
        val temp = if (system.has("temp_c")) system.optDouble("temp_c") else null

        // The connection type is inferred from the origin text alone, so a custom https endpoint
        // is labelled as the public HTTPS API.
        val tipoConexion = when {
            origen.contains(IP_VPN) -> "X39 Túnel (WireGuard)"
            origen.startsWith("https://") -> "API Pública HTTPS"
            else -> "Nodo Personalizado"
        }

        // An absent status reads as "OFFLINE"; ONLINE and RUNNING both become RUNNING, and any
        // other value is kept in upper case.
        val statusPool = pool.optString("status", "offline").uppercase().let {
            if (it == "ONLINE" || it == "RUNNING") "RUNNING" else it
        }

        // contadoresVerificados is false when the shares object is absent. netDiff falls back to
        // the share difficulty, which raw_lines may have overridden.
        return EstadoMiNodo(
            viaConexion = tipoConexion,
            ipRespondio = origen.replace("https://", "").replace("http://", ""),
            timestampServidorSeg = serverTime,
            edadTelemetriaSeg = edadDato,
            telemetriaDesactualizada = obsoleto,

            nodoOnline = node.optBoolean("online", false),
            chain = node.optString("chain", "offline").uppercase(),
            blocks = bloques,
            headers = cabeceras,
            progresoSync = progreso,
            ibd = ibd,
            sincronizado = sincronizado,
            contadoresVerificados = pool.optJSONObject("shares")?.optString("counterSemantics") == "share_counts",
            paresTotales = conexiones,
            paresIn = conexionesEntrantes,
            paresOut = conexionesSalientes,
            electrsActivo = system.optString("electrs", "No informado por la API"),
            ckpoolServicioActivo = statusPool.lowercase(),
            tempPiCelsius = temp,
            warnings = node.optString("warnings", ""),

            poolStatus = statusPool,
            runtimeSeg = runtime,
            lastUpdatePoolSeg = lastUpdateEpochRaw,
            users = users,
            workers = workers,
            idle = idle,
            disconnected = disconnected,
            hr1m = hr1m,
            hr5m = hr5m,
            hr15m = hr15m,
            hr1h = hr1h,
            hr6h = hr6h,
            hr1d = hr1d,
            hr7d = hr7d,
            sps1m = sps1m,
            acceptedShares = aceptadas,
            rejectedShares = rechazadas,
            bestShare = mejorShare,
            poolDiffMin = pool.optLong("mindiff", 500000L),
            netDiff = node.optDouble("difficulty", dificultad),
            bloquesGanadosConfirmados = pool.optInt("blocks_found", pool.optInt("blocksFound", 0)),

            premioPotencialTotalSats = totalReward,
            premioPotencialFeesSats = feesSats,
            premioPotencialMinero99Sats = netReward,
            premioPotencialOperador1Sats = poolFeeBloque,

            walletName = wallet.optString("name", "solo-lectura"),
            dirOperador1Pct = wallet.optString("monitored_address", "Verificado en bloque (1% pool fee)"),
            dirMinero99Pct = dirMineroConfig.ifBlank { wallet.optString("miner_address", "Configurable en «Credencial / Nodo»") },
            saldoConfirmadoMaduroSats = wallet.optLong("confirmed_sats", 0L),
            saldoInmaduroCoinbaseSats = wallet.optLong("immature_sats", 0L),
            saldoPendienteSats = wallet.optLong("unconfirmed_sats", 0L),
            movimientos = transacciones,

            mineroIndividualEncontrado = mineroEncontrado,
            mineroHr1m = mineroHr1m,
            mineroHr5m = mineroHr5m,
            mineroHr1h = mineroHr1h,
            mineroHr1d = mineroHr1d,
            mineroHr7d = mineroHr7d,
            mineroWorkers = mineroWorkers,
            mineroBestShare = mineroMejorHistorica,
            mineroAcceptedDiff = mineroDificultadAceptada
        )
    }

    /**
     * Parses one legacy line into a movement. Unlike the transaction path, it has no
     * six-confirmation stage for non-coinbase entries: "receive: 5 sats (3 conf)" reads as
     * confirmed.
     */
    private fun parsearAvisoLegacy(linea: String): MovimientoLectura {
        // The pattern is a word, a colon, a signed integer, "sats", then "(N conf)". For example,
        // "generate: 625000 sats (3 conf)" gives category generate, 625000 sats, 3 conf, and the
        // label "Bloque encontrado (3/6 conf)".
        val match = Regex("^(\\w+):\\s*(-?\\d+)\\s*sats\\s*\\((\\d+)\\s*conf\\)").find(linea.trim())
        if (match != null) {
            val cat = match.groupValues[1]
            val sats = match.groupValues[2].toLongOrNull() ?: 0L
            val conf = match.groupValues[3].toIntOrNull() ?: 0
            val esGen = cat == "generate" || cat == "immature"
            val text = when {
                conf <= 0 -> "Pendiente (0 conf)"
                esGen && conf < 6 -> "Bloque encontrado ($conf/6 conf)"
                esGen && conf < 100 -> "Madurando coinbase ($conf/100 conf)"
                esGen -> "Recompensa madura ($conf conf)"
                else -> "Confirmado ($conf conf)"
            }
            return MovimientoLectura(cat, sats, conf, text, "")
        }
        // A line that does not match is kept as its own label, with zero amount and zero
        // confirmations.
        return MovimientoLectura("movimiento", 0L, 0, linea, "")
    }

    /**
     * Converts a display hashrate such as "1,5 PH/s" to TH/s. After upper-casing and replacing the
     * comma it becomes "1.5 PH/S", which gives 1.5 × 1000 = 1500.0.
     */
    fun hashrateATerahashes(hr: String): Double {
        val clean = hr.trim().uppercase().replace(",", ".")
        if (clean.isEmpty() || clean == "0") return 0.0
        // Both the bare letter and the full unit suffix are checked, because "TH/S" ends in S, not
        // T. A value with no recognised prefix is taken as plain hashes (1e-12 TH).
        val mult = when {
            clean.endsWith("E") || clean.endsWith("EH/S") -> 1_000_000.0
            clean.endsWith("P") || clean.endsWith("PH/S") -> 1_000.0
            clean.endsWith("T") || clean.endsWith("TH/S") -> 1.0
            clean.endsWith("G") || clean.endsWith("GH/S") -> 0.001
            clean.endsWith("M") || clean.endsWith("MH/S") -> 0.000_001
            clean.endsWith("K") || clean.endsWith("KH/S") -> 0.000_000_001
            else -> 0.000_000_000_001
        }
        // Se descarta el sufijo de unidad: todo lo que sigue al último dígito o punto
        val raw = clean.dropLastWhile { !it.isDigit() && it != '.' }
        // Text that still cannot be parsed after the suffix is removed yields 0.0.
        return (raw.toDoubleOrNull() ?: 0.0) * mult
    }
}
