/*
 * Drives the live watch end to end under Robolectric. Each test calls the LiveWatch plugin through
 * a Page, then builds a LiveWatchService from the intent that call recorded, creates and starts
 * it, and checks what it does against a local server. MockWebServer plays the server and keeps the
 * WebSocket it accepts in room, so a test can push messages to the service; the reconnect test
 * uses a bare loopback socket instead. Delays are checked by moving the main looper's clock with
 * Page.idle. Real sleeps give work running off the main looper time to happen.
 */
package ng.com.mysituationroom.observer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static ng.com.mysituationroom.observer.Page.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.WebSocketProtocol;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LiveWatchTest {
    /**
     * A new server per test instance, shut down after each test.
     */
    private final MockWebServer server = new MockWebServer(); // the Situation Room
    private final Application app = RuntimeEnvironment.getApplication();
    private final Page page = new Page();
    /**
     * Volatile because onOpen runs on a MockWebServer thread while the test thread polls this
     * field.
     */
    private volatile WebSocket room;

    @After
    public void shutDown() throws Exception { server.shutdown(); }

    /**
     * Queue one of these per connection the test expects; the server's end of the opened socket
     * lands in room so the test can send to the service.
     */
    private MockResponse upgrade() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket w, Response r) { room = w; }
        });
    }

    /**
     * Start options pointing base at the mock server; with token tk1 the test expects the request
     * path /ws?t=tk1.
     */
    private String watch() {
        return "{\"base\":\"http://" + server.getHostName() + ":" + server.getPort() + "\",\"token\":\"tk1\"}";
    }

    /** The page starts the watch; Android builds the service from the intent that the plugin started. */
    private ServiceController<LiveWatchService> start(String options) {
        // The plugin resolves at once, so a success reply only shows the start intent was sent.
        assertTrue(page.call("LiveWatch", "start", options).contains("\"success\":true"));
        // Robolectric records started services rather than running them, so the service is built
        // from that intent and its extras reach onStartCommand (flags 0, start id 1).
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(LiveWatchService.class, started).create().startCommand(0, 1);
    }

    /**
     * Null until the service posts a notification under id 9802; tests poll it.
     */
    private Notification ringing() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9802); }

    @Test
    public void startGoesOnDutyAndConnects() throws Exception {
        server.enqueue(upgrade());
        LiveWatchService service = start(watch()).get();
        assertEquals(9801, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("watch", shadowOf(service).getLastForegroundNotification().getChannelId());
        // Waits up to five seconds for the connection the service opens in the background.
        assertEquals("/ws?t=tk1", server.takeRequest(5, SECONDS).getPath());

        // A second start, with the token key renamed, must not open another connection: nothing
        // reaches the server within 300 ms.
        start(watch().replace("\"token\"", "\"other\""));
        assertNull(server.takeRequest(300, MILLISECONDS));
    }

    @Test
    public void ringsForLiveOnlyWhileNotInFront() throws Exception {
        server.enqueue(upgrade());
        start(watch());
        while (room == null) Thread.sleep(10);
        // foreground is a static flag on the service; with it false, only the message content
        // decides whether it rings.
        LiveWatchService.foreground = false;
        // None of these three may ring: live but off, another type with on, and text that is not
        // JSON.
        room.send("{\"type\":\"live\",\"on\":false}");
        room.send("{\"type\":\"chat\",\"on\":true}");
        room.send("live, on");
        Thread.sleep(500);
        assertNull(ringing());
        // A live, on message while the app is in front must not ring either.
        LiveWatchService.foreground = true;
        room.send("{\"type\":\"live\",\"on\":true}");
        Thread.sleep(500);
        assertNull(ringing());

        // Only live, on in the background rings; the loop polls for up to about five seconds (500
        // × 10 ms).
        LiveWatchService.foreground = false;
        room.send("{\"type\":\"live\",\"on\":true}");
        for (int i = 0; i < 500 && ringing() == null; i++) Thread.sleep(10);
        Notification call = ringing();
        assertEquals("live-call", call.getChannelId());
        // Tapping the notification and its full-screen intent must both open MainActivity.
        for (Intent tap : new Intent[] { shadowOf(call.contentIntent).getSavedIntent(),
                shadowOf(call.fullScreenIntent).getSavedIntent() }) {
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        }
    }

    /** Answers the WebSocket handshake, then drops the connection. */
    private static void openAndDrop(Socket s) throws Exception {
        // Reads the request headers up to the blank line and keeps the client's key. It answers
        // with the accept value OkHttp derives from that key, so the client sees a complete open
        // before the close.
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        String key = "";
        for (String line; !(line = in.readLine()).isEmpty(); ) if (line.startsWith("Sec-WebSocket-Key: ")) key = line.substring(19);
        s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\nUpgrade: websocket\r\n"
            + "Sec-WebSocket-Accept: " + WebSocketProtocol.INSTANCE.acceptHeader(key) + "\r\n\r\n").getBytes());
        s.close();
    }

    /**
     * Each attempt is closed, and delays lists the wait expected before the next one. Trace: 4000,
     * 8000, 16000, 32000, then 60000 twice where doubling would give 64000. The attempt at i == 5
     * completes the handshake, so the wait after it falls back to 4000.
     */
    @Test
    public void reconnectsAfterADoublingDelayResetOnOpen() throws Exception {
        // a plain socket: mockwebserver cannot drop a WebSocket that is open
        try (ServerSocket loopback = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            start("{\"base\":\"http://" + loopback.getInetAddress().getHostAddress() + ":" + loopback.getLocalPort() + "\",\"token\":\"tk1\"}");
            // The first attempt follows start directly; closing it unanswered counts as a failed
            // try.
            loopback.accept().close(); // hangs up
            long[] delays = { 4000, 8000, 16000, 32000, 60000, 60000, 4000 };
            for (int i = 0; i < delays.length; i++) { // the next try comes after the delay, not before
                // The real sleep lets the drop reach the service before the looper clock moves.
                Thread.sleep(300);
                // Moving to 10 ms short of the delay must bring no attempt within 200 ms; the last
                // 10 ms must then bring one within five seconds.
                idle(delays[i] - 10);
                loopback.setSoTimeout(200);
                assertThrows(SocketTimeoutException.class, loopback::accept);
                idle(10);
                loopback.setSoTimeout(5000);
                if (i == 5) openAndDrop(loopback.accept());
                else loopback.accept().close();
            }
        }
    }

    @Test
    public void stopEndsTheWatchForGood() throws Exception {
        server.enqueue(upgrade());
        ServiceController<LiveWatchService> service = start(watch());
        server.takeRequest(5, SECONDS);
        assertTrue(page.call("LiveWatch", "stop", "{}").contains("\"success\":true"));
        assertEquals(LiveWatchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        synchronized (Looper.getMainLooper().getQueue()) { service.destroy(); } // cancel()'s reconnect is queued after it
        Thread.sleep(300);
        // Two minutes of looper time is longer than any delay in the reconnect test, so a
        // scheduled retry would have run; the request count must stay at one.
        idle(120_000);
        Thread.sleep(300);
        assertEquals(1, server.getRequestCount());
    }
}
