package io.livekit.android.sample

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.LuminanceSource
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import org.x39.bolsillo.Mensajeria

/**
 * Escáner de QR con la cámara trasera del aparato.
 *
 * Abre la cámara y va analizando fotogramas de uno en uno. En cuanto lee un QR de x39
 * lo devuelve a la pantalla que lo llamó y se cierra:
 *  - los textos X39ID1: y X39PK1: vuelven como texto en RESULTADO_TEXTO;
 *  - un QR de PK_LEN bytes crudos vuelve como bytes en RESULTADO_PK.
 *
 * Los QR por partes (X39QP2:) se juntan con QrPartes hasta completar el conjunto; si se
 * mezclan partes que no cuadran se para y devuelve RESULTADO_ERROR.
 *
 * Deja trazas en Logcat con la etiqueta X39_QR (fotogramas, foco, brillo, avisos).
 */
class EscanerQr : AppCompatActivity() {

    companion object {
        const val RESULTADO_ERROR = "error"
        const val RESULTADO_PK = "pk"
        const val RESULTADO_TEXTO = "texto"

        private const val TAG = "X39_QR"
        private const val REQ_CAMARA = 39
        private const val PK_LEN = Mensajeria.SIG_PK

        // Aviso de guía (pantalla + Logcat): demasiado cerca o poca luz. Solo cambia la
        // pantalla si el texto cambia.
        private const val AVISO_CADA_MS = 500L
        private const val AVISO_BRILLO_BAJO = 60
        private const val AVISO_ISO_TECHO = 1600
        private const val AVISO_EXPOSICION_BAJA_NS = 30_000_000L
        private const val AVISO_FOCO_CERCA_FRAC = 0.97f
    }

    private lateinit var vista: TextureView
    private var avisoPantalla: TextView? = null

    // Pistas al decodificador: solo QR, resultado en bytes ISO-8859-1 y con esfuerzo extra.
    private val pistasDecodificador = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.CHARACTER_SET to "ISO-8859-1",
        DecodeHintType.TRY_HARDER to true,
    )

    private var camara: CameraDevice? = null
    private var sesion: CameraCaptureSession? = null
    private var peticion: CaptureRequest.Builder? = null
    private var lectorImg: ImageReader? = null
    private var hiloCamara: HandlerThread? = null
    private var manejador: Handler? = null
    private var tam: Size? = null
    private var sensor: Rect? = null
    private var regionesAf = 0
    private var regionesAe = 0
    private var modosAf: IntArray = intArrayOf()
    // Pendiente mientras la cámara se abre: cerrar espera a que llegue su respuesta.
    private var abriendo: java.util.concurrent.CountDownLatch? = null
    // Tras un toque con autofoco continuo: la petición que lo reanuda una vez bloqueado el foco.
    @Volatile private var reanudarAf: CaptureRequest? = null

    // El análisis va a un hilo propio, un fotograma a la vez, con un único lector de QR.
    @Volatile private var hecho = false
    private val ocupado = java.util.concurrent.atomic.AtomicBoolean(false)
    private val analisis = java.util.concurrent.Executors.newSingleThreadExecutor()
    private val lector = QRCodeReader()
    private var inicio = 0L
    private var fotogramas = 0

    // Reconstrucción del QR por partes (X39QP2:); la lógica vive en QrPartes.
    private val partes = QrPartes.Recolector()

    // Avisos de guía. focoDioptrias/iso/exposicionNs los escribe el hilo de la cámara y los
    // lee el hilo de análisis: por eso @Volatile.
    @Volatile private var focoDioptrias = 0f
    private var focoMinimo = 0f
    @Volatile private var iso = 0
    @Volatile private var exposicionNs = 0L
    // Lo de abajo solo lo lee y escribe el hilo de análisis.
    private var ultimaEvaluacion = 0L
    // Último resumen por Logcat de los fotogramas sin leer (cada ~3 s).
    private var ultimoResumen = 0L
    private var ultimoAvisoPantalla = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // La clave no debe salir en capturas ni en miniaturas.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val raiz = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#090A0D")) }
        vista = TextureView(this)
        raiz.addView(vista, FrameLayout.LayoutParams(-1, -1))

        avisoPantalla = TextView(this).apply {
            text = getString(R.string.x39_escaner_apunta)
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#99090A0D"))
            setPadding(24, 40, 24, 40)
        }
        raiz.addView(avisoPantalla, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        // Recuadro central: ahí debe quedar el código.
        raiz.addView(object : View(this) {
            private val trazo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 3f * resources.displayMetrics.density
            }

            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                val ancho = (Math.min(width, height) * 0.72f)
                val x = (width - ancho) / 2f
                val y = (height - ancho) / 2f
                trazo.color = Color.parseColor("#FF1E1E")
                canvas.drawRoundRect(RectF(x, y, x + ancho, y + ancho), 16f, 16f, trazo)
                // Retícula en el centro, donde apunta el autofoco al empezar.
                trazo.color = Color.parseColor("#FFB703")
                canvas.drawLine(width / 2f - 18f, height / 2f, width / 2f + 18f, height / 2f, trazo)
                canvas.drawLine(width / 2f, height / 2f - 18f, width / 2f, height / 2f + 18f, trazo)
            }
        }, FrameLayout.LayoutParams(-1, -1))

        setContentView(raiz)
        vista.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> ajustarVista() }
        vista.setOnTouchListener { v, ev ->
            if (ev.action == android.view.MotionEvent.ACTION_UP) {
                // Coordinates go as fractions from 0 to 1 of the view.
                enfocar(ev.x / v.width, ev.y / v.height)
                v.performClick()
            }
            true
        }
    }

    // Once denied, the permission is not asked again on every resume (the prompt itself pauses
    // and resumes the activity); the denial message stays on screen.
    private var camaraNegada = false

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (!camaraNegada) ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA), REQ_CAMARA,
            )
        } else {
            arrancar()
        }
    }

    override fun onRequestPermissionsResult(
        req: Int, permisos: Array<out String>, res: IntArray,
    ) {
        super.onRequestPermissionsResult(req, permisos, res)
        // Only the denial shows a message. On grant, the activity comes back through onResume,
        // which starts the camera.
        if (req == REQ_CAMARA && (res.isEmpty() || res[0] != PackageManager.PERMISSION_GRANTED)) {
            camaraNegada = true
            avisoPantalla?.text = getString(R.string.x39_escaner_sin_camara)
        }
    }

    override fun onPause() {
        cerrar()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The executor cannot be restarted, so it only shuts down in onDestroy and not in onPause.
        analisis.shutdown()
    }

    // —— Cámara —————————————————————————————————————————————————————————————

    private fun arrancar() {
        // onResume can run more than once. An open camera is not opened again.
        if (camara != null) return
        val hilo = HandlerThread("x39-escaner")
        hilo.start()
        manejador = Handler(hilo.looper)
        hiloCamara = hilo
        if (vista.isAvailable) abrirCamara()
        else vista.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) = abrirCamara()
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) = ajustarVista()
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
        }
    }

    private fun cerrar() {
        // A camera still opening answers on the camera thread: that answer is awaited, so the
        // device it opens is closed here and not left open behind a quit thread.
        runCatching { abriendo?.await(2500, java.util.concurrent.TimeUnit.MILLISECONDS) }
        abriendo = null
        // Each close has its own runCatching, so one failure doesn't skip the rest.
        runCatching { sesion?.close() }
        runCatching { camara?.close() }
        runCatching { lectorImg?.close() }
        sesion = null; camara = null; lectorImg = null
        // The handler thread ends here. arrancar creates a new one on the next resume.
        hiloCamara?.quitSafely(); hiloCamara = null
    }

    /** Cámara trasera o, si no hay, la primera que aparezca. */
    private fun elegirCamara(cm: CameraManager): String? {
        val ids = cm.cameraIdList
        for (id in ids) {
            val car = cm.getCameraCharacteristics(id)
            if (car.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
                return id
        }
        return ids.firstOrNull()
    }

    /**
     * Tamaño de análisis: el más cercano a 1080p, penalizando lo que no sea 16:9 o 4:3
     * y lo que pase de 1920 de ancho.
     */
    private fun elegirTamano(mapa: StreamConfigurationMap?): Size {
        val todos = mapa?.getOutputSizes(ImageFormat.YUV_420_888) ?: return Size(640, 480)
        if (todos.isEmpty()) return Size(640, 480)
        val deseado = 1920 * 1080
        // Score = area gap + penalties. Example: 1920×1080 scores 0; 1440×1080 (4:3) scores
        // 518400; any ratio other than 16:9 or 4:3 adds 2073600; widths over 1920 add 4147200.
        return todos.minBy { s ->
            val areaLejos = kotlin.math.abs(s.width.toLong() * s.height - deseado)
            // Exact ratio checks: 1920*9 == 1080*16 and 1440*3 == 1080*4.
            val proporcionAdmitida = s.width * 9 == s.height * 16 || s.width * 3 == s.height * 4
            val penaliza = if (proporcionAdmitida) 0L else deseado.toLong()
            val penalizaAlto = if (s.width > 1920) 2 * deseado.toLong() else 0L
            areaLejos + penaliza + penalizaAlto
        }
    }

    private fun abrirCamara() {
        val cm = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val id = elegirCamara(cm) ?: run {
                avisoPantalla?.text = getString(R.string.x39_escaner_sin_camara); return
            }
            val car = cm.getCameraCharacteristics(id)
            tam = elegirTamano(car.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP))
            sensor = car.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            regionesAf = car.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0
            regionesAe = car.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0
            // If the orientation is missing, 90° is assumed, the usual value for a rear sensor.
            orientacionSensor = car.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            modosAf = car.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()
            focoMinimo = car.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
            Log.i(TAG,
                "cámara $id, análisis a ${tam!!.width}×${tam!!.height}, sensor a $orientacionSensor°, " +
                "enfoque mínimo ${if (focoMinimo > 0f) "${Math.round(100f / focoMinimo)} cm" else "foco fijo"}")
            ajustarVista()

            // maxImages=2 leaves acquireLatestImage room to drop an older image and hand out the
            // newest one.
            val lecturas = ImageReader.newInstance(
                tam!!.width, tam!!.height, ImageFormat.YUV_420_888, 2,
            )
            lecturas.setOnImageAvailableListener({ fotogramaNuevo(it) }, manejador)
            lectorImg = lecturas

            // Checked again right before openCamera, which needs the permission.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) return

            val abierta = java.util.concurrent.CountDownLatch(1)
            abriendo = abierta
            cm.openCamera(id, object : CameraDevice.StateCallback() {
                // The session is created only once the device is open, on the camera thread.
                override fun onOpened(c: CameraDevice) { camara = c; abierta.countDown(); crearSesion(car) }
                override fun onDisconnected(c: CameraDevice) { c.close(); camara = null; abierta.countDown() }
                override fun onError(c: CameraDevice, e: Int) {
                    Log.w(TAG, "error de cámara $e")
                    c.close(); camara = null; abierta.countDown()
                    runOnUiThread {
                        avisoPantalla?.text = getString(R.string.x39_escaner_sin_camara)
                    }
                }
            }, manejador)
        } catch (e: Exception) {
            abriendo?.countDown()
            Log.w(TAG, "no se pudo abrir la cámara: ${e.message}")
            avisoPantalla?.text = getString(R.string.x39_escaner_sin_camara)
        }
    }

    // Orientación del sensor: para saber si sus ejes vienen cambiados respecto a los de la vista.
    private var orientacionSensor = 90

    /**
     * La vista previa se estira a pantalla completa, pero el análisis va al tamaño del
     * sensor: sin corregir la proporción, todo sale aplastado. Esto encaja el sensor
     * girado en la vista llenándola por completo (recorta lo que sobra).
     */
    private fun ajustarVista() {
        runOnUiThread {
            val t = tam ?: return@runOnUiThread
            val vw = vista.width; val vh = vista.height
            if (vw == 0 || vh == 0) return@runOnUiThread
            val girado = orientacionSensor == 90 || orientacionSensor == 270
            val sensorW = (if (girado) t.height else t.width).toFloat()
            val sensorH = (if (girado) t.width else t.height).toFloat()
            // Fills the view by taking the larger scale. Example: view 1080×2340 and tam 1920×1080
            // with the sensor at 90° gives sensor 1080×1920 and escala=max(1.0, 1.21875).
            val escala = maxOf(vw / sensorW, vh / sensorH)
            val m = Matrix()
            // Undoes the default stretch of the buffer to the view and applies escala. In the
            // example, X scales by 1.21875 and Y by 1.0, so the width overflows and is cropped
            // evenly around the centre.
            m.setScale(escala * sensorW / vw, escala * sensorH / vh, vw / 2f, vh / 2f)
            vista.setTransform(m)
        }
    }

    private fun crearSesion(car: CameraCharacteristics) {
        try {
            val t = tam ?: return
            val textura: SurfaceTexture = vista.surfaceTexture ?: return
            // The preview buffer takes the same size as the analysis, so the view's aspect ratio
            // matches what ajustarVista corrects.
            textura.setDefaultBufferSize(t.width, t.height)
            val salidaPrevia = Surface(textura)

            peticion = camara!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(salidaPrevia)
                addTarget(lectorImg!!.surface)
                if (modoDisponible(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
                    set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                else if (modoDisponible(CameraMetadata.CONTROL_AF_MODE_AUTO))
                    set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
            }
            // Tope de exposición: entre los rangos de fps que empiezan en 30 o más, el más bajo.
            peticion?.let { r ->
                val rangos = car.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    ?.filter { it.lower >= 30 }
                val fps = rangos?.let {
                    // Orders by lower bound first, then by upper bound. [30,30] scores 30030 and
                    // [30,60] scores 30060, so [30,30] wins. A lower bound of 30 keeps each
                    // exposure at 1/30 s or shorter.
                    if (it.isEmpty()) null else it.minBy { rg -> rg.lower * 1000 + rg.upper }
                }
                fps?.let { r.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
                Log.i(TAG, "tope de exposición: " + (fps?.let { "fotogramas $it → como mucho 1/${it.lower} s" }
                    ?: "no admitido; sin tope"))
                aplicarZoom(r, car)
                aplicarRegion(r, 0.5f, 0.5f)
            }

            camara!!.createCaptureSession(
                listOf(salidaPrevia, lectorImg!!.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        sesion = s
                        repetir()
                    }
                    override fun onConfigureFailed(s: CameraCaptureSession) {
                        Log.w(TAG, "no se pudo configurar la sesión de cámara")
                        runOnUiThread {
                            avisoPantalla?.text = getString(R.string.x39_escaner_sin_camara)
                        }
                    }
                }, manejador,
            )
        } catch (e: Exception) {
            Log.w(TAG, "no se pudo crear la sesión: ${e.message}")
        }
    }

    /** Zoom que se pide como máximo. */
    private val zoomMax = 2.0f

    private fun aplicarZoom(r: CaptureRequest.Builder, car: CameraCharacteristics) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val rango = car.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
            // At most 2×. If the range is missing, 1× (no zoom).
            val z = minOf(zoomMax, rango?.upper ?: 1f)
            r.set(CaptureRequest.CONTROL_ZOOM_RATIO, z)
            Log.i(TAG, "zoom ${z}× (rango $rango)")
        } else {
            val act = sensor ?: return
            val maxDig = car.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
            val z = minOf(zoomMax, maxDig)
            // The crop is centred on the active array. Example: 4000×3000 at 2× gives w=2000,
            // h=1500 and Rect(1000, 750, 3000, 2250).
            val w = Math.round(act.width() / z); val h = Math.round(act.height() / z)
            r.set(
                CaptureRequest.SCALER_CROP_REGION,
                Rect((act.width() - w) / 2, (act.height() - h) / 2,
                     (act.width() + w) / 2, (act.height() + h) / 2),
            )
            Log.i(TAG, "zoom ${z}× (recorte)")
        }
    }

    /** Región de enfoque y exposición alrededor del punto tocado, llevado a los ejes del sensor. */
    private fun aplicarRegion(
        r: CaptureRequest.Builder, u: Float, v: Float,
    ) {
        val act = sensor ?: return
        // Maps view coordinates to sensor coordinates with a 90° turn: view x becomes sensor y,
        // inverted. Example: a 4000×3000 array with a tap at u=0.25, v=0.5 gives cx=2000, cy=2250.
        val cx = Math.round(act.width() * v); val cy = Math.round(act.height() * (1f - u))
        // A square of side 2*lado around the point: for a 4000×3000 array, lado=375, so the square
        // is 750×750 at weight 1000.
        val lado = (Math.min(act.width(), act.height()) / 8)
        val area = arrayOf(MeteringRectangle(
            maxOf(0, cx - lado), maxOf(0, cy - lado), lado * 2, lado * 2, 1000,
        ))
        if (regionesAf > 0) r.set(CaptureRequest.CONTROL_AF_REGIONS, area)
        if (regionesAe > 0) r.set(CaptureRequest.CONTROL_AE_REGIONS, area)
    }

    private fun modoDisponible(modo: Int) = modosAf.any { it == modo }

    /**
     * Toque: lleva la región al punto tocado, lanza un disparo de autofoco y vuelve a la
     * petición repetida con el disparo en reposo.
     */
    private fun enfocar(u: Float, v: Float) {
        val s = sesion ?: return
        val r = peticion ?: return
        if (!modoDisponible(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) &&
            !modoDisponible(CameraMetadata.CONTROL_AF_MODE_AUTO)) return
        try {
            // The region is written into the shared builder, so it stays in place in the repeating
            // request after the tap.
            aplicarRegion(r, u, v)
            r.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
            s.capture(r.build(), null, manejador)
            // With continuous autofocus the START trigger locks the focus until a CANCEL: that
            // goes out once the lock is reported, and continuous focusing resumes.
            if (r.get(CaptureRequest.CONTROL_AF_MODE) == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                r.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
                reanudarAf = r.build()
            }
            // The START trigger goes out once through capture(). Before the builder is reused for
            // the repeating request, the trigger is set back to IDLE. Otherwise every repeated
            // frame would trigger autofocus again.
            r.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
            repetir()
            Log.i(TAG, "enfoque tocado en ${Math.round(u * 100)}%,${Math.round(v * 100)}%")
        } catch (e: Exception) {
            Log.w(TAG, "no se pudo enfocar: ${e.message}")
        }
    }

    private fun repetir() {
        try {
            val s = sesion ?: return
            val r = peticion!!
            s.setRepeatingRequest(r.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    ses: CameraCaptureSession, req: CaptureRequest, res: TotalCaptureResult,
                ) {
                    res.get(CaptureResult.LENS_FOCUS_DISTANCE)?.let { focoDioptrias = it }
                    res.get(CaptureResult.SENSOR_SENSITIVITY)?.let { iso = it }
                    res.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { exposicionNs = it }
                    val af = res.get(CaptureResult.CONTROL_AF_STATE)
                    if (af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                        af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                    ) reanudarAf?.let { reanudarAf = null; runCatching { ses.capture(it, null, manejador) } }
                }
            }, manejador)
        } catch (e: Exception) {
            Log.w(TAG, "no se pudo iniciar la vista previa: ${e.message}")
        }
    }

    // —— Análisis ————————————————————————————————————————————————————————————

    private fun fotogramaNuevo(r: ImageReader) {
        val img = r.acquireLatestImage() ?: return
        try {
            // Only one frame is analysed at a time. Frames that arrive while the previous one is
            // still in analysis, or after a result, are dropped. The image is always closed in the
            // finally block, so the reader never holds both of its two buffers.
            if (hecho || !ocupado.compareAndSet(false, true)) return
            val plano = img.planes[0]
            val buf = plano.buffer
            // The luma plane is copied because the Image is closed as soon as this method returns,
            // before the analysis thread reads the data.
            val datos = ByteArray(buf.remaining()).also { buf.get(it) }
            val paso = plano.rowStride
            val ancho = img.width
            val alto = img.height
            analisis.execute {
                try {
                    analizar(datos, paso, ancho, alto)
                } finally {
                    ocupado.set(false)
                }
            }
        } finally {
            img.close()
        }
    }

    private fun analizar(datos: ByteArray, paso: Int, ancho: Int, alto: Int) {
        // Checked again because a task queued before the result may run after it.
        if (hecho) return
        // Time and frame counters start at the first analysed frame, not when the camera opens.
        if (inicio == 0L) {
            inicio = SystemClock.elapsedRealtime()
            Log.i(TAG, "analizando a ${ancho}×${alto}")
        }
        fotogramas++
        evaluarAvisos(brilloMedio(datos, paso, ancho, alto))

        try {
            var texto = decodificar(datos, paso, ancho, alto).text
            // Una parte X39QP2: se acumula; al completar el conjunto, el texto reconstruido
            // sigue el camino normal.
            if (texto.startsWith("X39QP2:")) {
                val reconstruido = try {
                    partes.anadir(texto)
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "parte X39QP2: mal formada, se ignora: ${e.message}")
                    // A malformed part is only logged. Scanning goes on and the parts already
                    // collected are kept.
                    return
                } catch (_: QrPartes.Mezcla) {
                    // hecho is set on this thread before finish() is posted, so the frames still
                    // queued stop at once.
                    hecho = true
                    Log.w(TAG, "PARADA: partes de dos identidades distintas o conjunto que no cuadra")
                    runOnUiThread {
                        setResult(Activity.RESULT_OK, Intent().putExtra(RESULTADO_ERROR, "mezcla"))
                        finish()
                    }
                    return
                }
                Log.i(TAG, "partes leídas: ${partes.leidas} de ${partes.totales}")
                // Repinta el contador de partes en la próxima evaluación de avisos.
                ultimaEvaluacion = 0L
                if (reconstruido == null) return
                Log.i(TAG, "QR por partes completo: ${partes.totales} partes")
                texto = reconstruido
            }
            // Same charset as the decode hint. ISO-8859-1 maps each char to one byte, so the raw
            // QR bytes come back unchanged and the byte count equals the char count.
            val llegada = texto.toByteArray(Charsets.ISO_8859_1)
            val esTexto = texto.startsWith("X39ID1:") || texto.startsWith("X39PK1:")
            // Plain text payloads need the X39ID1: or X39PK1: prefix. Anything else counts only at
            // exactly PK_LEN bytes.
            if (!esTexto && llegada.size != PK_LEN) {
                Log.w(TAG, "QR leído pero no es de x39: ${llegada.size} bytes, empieza por «${texto.take(8)}»")
                return
            }
            hecho = true
            Log.i(TAG, "leído en ${SystemClock.elapsedRealtime() - inicio} ms, " +
                "$fotogramas fotogramas, ${ancho}×${alto}, ${llegada.size} bytes")
            runOnUiThread {
                val resultado = Intent()
                if (esTexto) resultado.putExtra(RESULTADO_TEXTO, texto)
                else resultado.putExtra(RESULTADO_PK, llegada)
                setResult(Activity.RESULT_OK, resultado)
                finish()
            }
        } catch (_: NotFoundException) {
            sinPatron++
            val ahora = SystemClock.elapsedRealtime()
            if (ahora - ultimoResumen > 3000) {
                ultimoResumen = ahora
                Log.i(TAG, "no localiza el patrón: $sinPatron fotogramas sin QR, " +
                    "$localizadoSinLeer localizados sin leer, ${ahora - inicio} ms")
            }
        } catch (_: ChecksumException) {
            localizadoSinLeer++
        } catch (_: FormatException) {
            localizadoSinLeer++
        } catch (e: Exception) {
            // Un fallo aislado no para el análisis: se deja en Logcat y se sigue.
            Log.w(TAG, "fallo al analizar el fotograma: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Prueba el fotograma completo con binarizador local; si no sale y los datos alcanzan,
     * la imagen reducida a la mitad con binarizador local y luego con histograma global.
     * Si nada sale, lanza el fallo más informativo (el de un patrón localizado sin leer,
     * si lo hubo).
     */
    private fun decodificar(datos: ByteArray, paso: Int, ancho: Int, alto: Int): Result {
        // Starts as NotFound and is replaced only by a Checksum or Format failure, from any
        // attempt. The caller can then tell "no pattern" apart from "pattern found but
        // unreadable".
        var fallo: ReaderException = NotFoundException.getNotFoundInstance()

        fun probar(intento: String, imagen: BinaryBitmap): Result? {
            try {
                val res = lector.decode(imagen, pistasDecodificador)
                // Logs only when the full frame failed and a reduced attempt worked.
                if (intento != "completo") Log.i(TAG, "leído con el intento «$intento»")
                return res
            } catch (e: ReaderException) {
                // NotFound does not replace an earlier Checksum or Format failure.
                if (e !is NotFoundException) fallo = e
                return null
            } finally {
                // The reader is reset after every attempt, so no state from one image carries over
                // to the next.
                lector.reset()
            }
        }

        // Only plane 0 (luma) is used. The row stride is passed as the data width because rows may
        // carry padding past the image width.
        val completo = PlanarYUVLuminanceSource(datos, paso, alto, 0, 0, Math.min(paso, ancho), alto, false)
        probar("completo", BinaryBitmap(HybridBinarizer(completo)))?.let { return it }
        // Reducida reads up to index (2h-1)*paso + 2w-1, which for even alto is at most
        // (alto-1)*paso + ancho - 1. The last row of the buffer may stop at ancho instead of a
        // full stride, so this check uses ancho rather than paso.
        if (datos.size >= (alto - 1) * paso + ancho) {
            val reducida: LuminanceSource = Reducida(datos, paso, ancho, alto)
            probar("reducido 2×2", BinaryBitmap(HybridBinarizer(reducida)))?.let { return it }
            probar("reducido 2×2, histograma", BinaryBitmap(GlobalHistogramBinarizer(reducida)))?.let { return it }
        }
        throw fallo
    }

    private var sinPatron = 0; private var localizadoSinLeer = 0

    /** Brillo medio de la luma, muestreando uno de cada 16 píxeles en cada eje. */
    private fun brilloMedio(datos: ByteArray, paso: Int, ancho: Int, alto: Int): Int {
        var suma = 0L; var n = 0
        // Samples one pixel in 16 on each axis. At 1920×1080 that is 120×68 = 8160 samples.
        for (fila in 0 until alto step 16) for (x in 0 until ancho step 16) {
            val i = fila * paso + x
            // The last row of the buffer may be shorter than the stride, so out-of-range indices
            // are skipped.
            if (i < datos.size) { suma += datos[i].toInt() and 0xFF; n++ }
        }
        // With no samples (empty buffer) it returns 0, which counts as low light.
        return if (n == 0) 0 else (suma / n).toInt()
    }

    /**
     * Elige el texto de guía como mucho cada medio segundo, en este orden: demasiado
     * cerca, poca luz, partes leídas o apuntar. Solo repinta la pantalla si cambia.
     */
    private fun evaluarAvisos(brillo: Int) {
        val ahora = SystemClock.elapsedRealtime()
        // ultimaEvaluacion starts at 0, so the first call always evaluates.
        if (ahora - ultimaEvaluacion < AVISO_CADA_MS) return
        ultimaEvaluacion = ahora
        // Focus in diopters grows as the object gets closer. With focoMinimo=10 dp (closest focus
        // at 10 cm), the warning fires at 9.7 dp or more, so the lens is almost at its limit.
        val cerca = focoMinimo > 0f && focoDioptrias >= focoMinimo * AVISO_FOCO_CERCA_FRAC
        val luz = brillo < AVISO_BRILLO_BAJO ||
            (iso >= AVISO_ISO_TECHO && exposicionNs >= AVISO_EXPOSICION_BAJA_NS)
        val texto = when {
            // 100/focoMinimo turns diopters into centimetres: 10 dp → 10 cm.
            cerca -> getString(R.string.x39_escaner_alejate, Math.round(100f / focoMinimo))
            luz -> getString(R.string.x39_escaner_mas_luz)
            partes.leidas > 0 -> getString(R.string.x39_escaner_partes, partes.leidas, partes.totales)
            else -> getString(R.string.x39_escaner_apunta)
        }
        // The text and the log line are refreshed only on change.
        if (texto == ultimoAvisoPantalla) return
        ultimoAvisoPantalla = texto
        Log.i(TAG, "aviso: $texto (foco ${"%.1f".format(focoDioptrias)} dp, " +
            "mínimo ${"%.1f".format(focoMinimo)} dp, brillo $brillo, ISO $iso, " +
            "exposición ${exposicionNs / 1_000_000} ms)")
        runOnUiThread { avisoPantalla?.text = texto }
    }

    /** Luminancia a media resolución en cada eje: media de cada bloque de 2×2 píxeles. */
    private class Reducida(
        datos: ByteArray, paso: Int, ancho: Int, alto: Int,
    ) : LuminanceSource(ancho / 2, alto / 2) {
        private val px: ByteArray

        init {
            val w = ancho / 2
            val h = alto / 2
            val bs = ByteArray(w * h)
            for (y in 0 until h) {
                val fila = y * 2 * paso
                val siguiente = fila + paso
                for (x in 0 until w) {
                    val col = x * 2
                    val a = fila + col
                    val b = siguiente + col
                    val suma = (datos[a].toInt() and 0xFF) + (datos[a + 1].toInt() and 0xFF) +
                        (datos[b].toInt() and 0xFF) + (datos[b + 1].toInt() and 0xFF)
                    // shr 2 divides by 4: 10, 20, 30, 40 → 100 → 25.
                    bs[y * w + x] = (suma shr 2).toByte()
                }
            }
            px = bs
        }

        override fun getRow(y: Int, row: ByteArray?): ByteArray {
            // The caller's buffer is reused only if it fits a full row.
            val fila = if (row == null || row.size < width) ByteArray(width) else row
            System.arraycopy(px, y * width, fila, 0, width)
            return fila
        }

        /**
         * Returns the internal array without copying: width*height bytes, row by row.
         */
        override fun getMatrix(): ByteArray = px
    }
}
