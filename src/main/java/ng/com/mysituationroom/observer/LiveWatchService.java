/*
 * Keeps a foreground service holding an OkHttp WebSocket to the server given to start(). When a
 * message of type "live" with "on" true arrives while the foreground flag is false, it posts a
 * call-category notification with a full-screen intent. onStartCommand creates the channels,
 * enters the foreground, and only then connects. Closures and failures queue a reconnect on the
 * service's Handler with a doubling delay capped at 60 seconds, and onOpen resets that delay.
 * onDestroy clears base so any retry still pending or triggered later returns without connecting.
 */
package ng.com.mysituationroom.observer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Foreground service that keeps a WebSocket open to the Situation Room and,
 * when it asks for "live" while the app is not in front, rings the observer
 * with a full-screen call notification.
 *
 * It never captures video itself; the camera is only started once the
 * observer opens the app.
 */
public class LiveWatchService extends Service {
    private static final String TAG = "LiveWatch";
    private static final String CH_BG = "watch";      // silent: "I am on duty"
    private static final String CH_CALL = "live-call"; // loud: "open and share"
    private static final int NOTE_BG = 9801;
    private static final int NOTE_CALL = 9802;

    // set by MainActivity onResume/onPause, so we never show an
    // "open the app" alarm while the app is already open
    static volatile boolean foreground = false;

    private final Handler h = new Handler();
    private OkHttpClient client;
    private WebSocket sock;
    private String base;
    private String token;
    /**
     * Seconds of delay before the next retry. scheduleReconnect doubles it before use, so from 2
     * the first retry waits 4 s.
     */
    private int backoff = 2;
    private Runnable reconnect;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later the channels must exist before startForeground posts on CH_BG.
        channels();
        // go foreground first, before anything else can throw
        startForeground(NOTE_BG, bgNotice());
        // A sticky restart delivers a null intent, so the service shows the duty notice but does
        // not connect until start() sends base and token again.
        if (intent != null && intent.hasExtra("base")) {
            base = intent.getStringExtra("base");
            token = intent.getStringExtra("token");
            connect();
        }
        return START_STICKY;
    }

    private void channels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel bg = new NotificationChannel(CH_BG,
            "Observer app running", NotificationManager.IMPORTANCE_LOW);
        bg.setDescription("Shown the whole time the observer app is on duty, so you always know it is active.");
        nm.createNotificationChannel(bg);
        NotificationChannel call = new NotificationChannel(CH_CALL,
            "Situation Room needs live video", NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("Rings like a phone call when the Situation Room requests live video and the app is not open.");
        call.setSound(Uri.parse("content://settings/system/ringtone"),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        call.enableVibration(true);
        call.setVibrationPattern(new long[]{0, 600, 300, 600, 300, 600});
        nm.createNotificationChannel(call);
    }

    private Notification bgNotice() {
        return new NotificationCompat.Builder(this, CH_BG)
            .setContentTitle("State Security")
            .setContentText("Observer app is on duty — ready for a live video request")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build();
    }

    private void connect() {
        // Returning here is what stops retries after onDestroy nulls base.
        if (base == null || token == null) return;
        // The client is built once and reused across reconnects. Its 25-second pings let a dead
        // link surface through onFailure.
        if (client == null) client = new OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS).build();
        String url = base.replaceFirst("^http", "ws") + "/ws?t=" + token;
        try {
            sock = client.newWebSocket(new Request.Builder().url(url).build(),
                new WebSocketListener() {
                    @Override public void onOpen(WebSocket w, Response r) { backoff = 2; }
                    @Override public void onMessage(WebSocket w, String s) {
                        try {
                            JSONObject j = new JSONObject(s);
                            // optBoolean gives false when "on" is absent, so only an explicit true
                            // rings. Malformed JSON falls to the catch and is only logged.
                            if ("live".equals(j.optString("type")) && j.optBoolean("on") && !foreground) {
                                ring();
                            }
                        } catch (Exception e) { Log.w(TAG, "message: " + e.getMessage()); }
                    }
                    // onClosed and onFailure both reschedule. scheduleReconnect drops any earlier
                    // queued retry, so at most one is pending.
                    @Override public void onClosed(WebSocket w, int code, String reason) { scheduleReconnect(); }
                    @Override public void onFailure(WebSocket w, Throwable t, Response r) { scheduleReconnect(); }
                });
        } catch (Exception e) { scheduleReconnect(); }
    }

    private void scheduleReconnect() {
        if (reconnect != null) h.removeCallbacks(reconnect);
        // Delays run 4, 8, 16, 32, then 60 s for every later failure until onOpen resets backoff
        // to 2.
        backoff = Math.min(backoff * 2, 60);
        reconnect = this::connect;
        h.postDelayed(reconnect, backoff * 1000L);
    }

    private void ring() {
        // Full-screen intent brings the activity up over a locked screen,
        // but the operator still has to open it. Nothing here can start a camera.
        Intent open = new Intent(this, MainActivity.class).setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across rings.
        // FLAG_IMMUTABLE satisfies the explicit-mutability requirement of Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(this, 1, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, CH_CALL)
            .setContentTitle("Situation Room needs live video")
            .setContentText("Tap to open the app — your camera will not start until you do")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(pi, true)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The fixed NOTE_CALL id makes a repeated request replace the existing alert instead of
        // stacking a second one.
        if (nm != null) nm.notify(NOTE_CALL, n);
    }

    static void start(Context ctx, String base, String token) {
        Intent i = new Intent(ctx, LiveWatchService.class)
            .putExtra("base", base).putExtra("token", token);
        // startForegroundService obliges the service to call startForeground promptly, which
        // onStartCommand does before anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, LiveWatchService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        base = null; // cancel() still calls onFailure: its reconnect must find nothing to connect
        if (sock != null) sock.cancel();
        // Drops a queued retry so connect is not scheduled after the service is gone.
        if (reconnect != null) h.removeCallbacks(reconnect);
    }
}
