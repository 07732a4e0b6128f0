/*
 * Static one-line wrappers around Android constructors and instance methods, taking the activity,
 * service or view classes this app uses. Each method forwards its arguments unchanged to one
 * platform call and returns that call's result, so callers hold no state and have no order to
 * keep.
 */
package org.x39.bolsillo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.security.keystore.KeyGenParameterSpec;
import android.view.ActionMode;

import androidx.appcompat.widget.AppCompatEditText;

import io.livekit.android.sample.EscanerQr;
import io.livekit.android.sample.ServicioX39;
import io.livekit.android.sample.X39EntranteActivity;

import java.io.IOException;
import java.io.InputStream;

import x39.wallet.android.CampoSinPortapapeles;

/**
 * Envoltorios estáticos de constructores y llamadas a APIs de Android.
 */
public final class ApiCompat {

    /**
     * Returns the platform's permission check result for this activity, to be compared against
     * PackageManager's granted and denied constants.
     */
    public static int checkPermission(EscanerQr a, String permiso) {
        return a.checkSelfPermission(permiso);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence nombre, int importancia) {
        return new NotificationChannel(id, nombre, importancia);
    }

    /**
     * The argument is the focus gain type requested; the rest of the request is set on the
     * returned builder before build().
     */
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int gainAudioFocus) {
        return new AudioFocusRequest.Builder(gainAudioFocus);
    }

    /**
     * The capture config is tied to this MediaProjection, so the projection must already have been
     * granted by the user.
     */
    public static AudioPlaybackCaptureConfiguration.Builder newAudioPlaybackCaptureConfigurationBuilder(
            MediaProjection projection) {
        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }

    public static AudioRecord.Builder newAudioRecordBuilder() {
        return new AudioRecord.Builder();
    }

    public static AudioTrack.Builder newAudioTrackBuilder() {
        return new AudioTrack.Builder();
    }

    /**
     * Reads EXIF data from the stream, and can throw IOException while doing so.
     */
    public static ExifInterface newExifInterface(InputStream stream) throws IOException {
        return new ExifInterface(stream);
    }

    public static MediaRecorder newMediaRecorder(Context appContext) {
        return new MediaRecorder(appContext);
    }

    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }

    /**
     * Two overloads exist for the two field classes; both pass the autofill mode straight to the
     * view.
     */
    public static void setImportantForAutofill(AppCompatEditText campo, int modo) {
        campo.setImportantForAutofill(modo);
    }

    /**
     * The answer is not returned here; Android delivers it to the activity's
     * onRequestPermissionsResult with the same reqCode.
     */
    public static void requestPermissions(EscanerQr a, String[] permisos, int reqCode) {
        a.requestPermissions(permisos, reqCode);
    }

    /**
     * Uses the four-argument overload, which also declares the foreground service type.
     */
    public static void startForeground(ServicioX39 s, int id, Notification n, int tipo) {
        s.startForeground(id, n, tipo);
    }

    public static void setShowWhenLocked(X39EntranteActivity a, boolean mostrar) {
        a.setShowWhenLocked(mostrar);
    }

    public static void setTurnScreenOn(X39EntranteActivity a, boolean encender) {
        a.setTurnScreenOn(encender);
    }

    public static void setImportantForAutofill(CampoSinPortapapeles c, int modo) {
        c.setImportantForAutofill(modo);
    }

    public static void setCustomInsertionActionModeCallback(CampoSinPortapapeles c, ActionMode.Callback cb) {
        c.setCustomInsertionActionModeCallback(cb);
    }

}
