/*
 * Runs two MainActivity instances in one process, each with its own bridge. Their Mesh plugins
 * meet through the static endpoint map in ConnectionsClient. Events reach a page as evaluated
 * JavaScript carrying the listener's callback id, which the tests match with await and last. After
 * each test both plugins are stopped, so no client is left advertising or discovering for the next
 * test.
 */
package ng.com.mysituationroom.observer;

import static ng.com.mysituationroom.observer.Page.idle;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Two phones, each with its own page, bridge and Nearby client. */
@RunWith(RobolectricTestRunner.class)
public class MeshTest {
    /**
     * Fragments that mark scripts for the peer and data listeners that start registers.
     */
    private static final String PEER = "\"callbackId\":\"peer\"", DATA = "\"callbackId\":\"data\"";
    private final Page one = new Page(), two = new Page();

    @After
    public void stopBoth() { // leaves the air empty for the next test
        one.call("Mesh", "stop", "{}");
        two.call("Mesh", "stop", "{}");
    }

    private static String start(Page phone, String options) {
        // post does not wait for a reply; registering the listeners before start means no event is
        // missed.
        phone.post("peer", "Mesh", "addListener", "{\"eventName\":\"peer\"}");
        phone.post("data", "Mesh", "addListener", "{\"eventName\":\"data\"}");
        return phone.call("Mesh", "start", options);
    }

    /** Phone one looks for phone two: after the random delay each page hears of the other. */
    private String[] discover() {
        one.call("Mesh", "discover", "{\"on\":true}");
        idle(1500);
        return new String[] { one.await(PEER), two.await(PEER) };
    }

    /**
     * Pulls the endpoint id from a peer event's joined field; if it is absent, the assertion fails
     * and quotes the event.
     */
    private static String joined(String event) {
        Matcher m = Pattern.compile("\"joined\":\"([^\"]+)\"").matcher(event);
        assertTrue(event, m.find());
        return m.group(1);
    }

    /**
     * Reads the plugin's private name field by reflection from the instance the bridge holds.
     */
    private static Object nameOf(Page phone) throws Exception {
        Field name = MeshPlugin.class.getDeclaredField("name");
        name.setAccessible(true);
        return name.get(phone.app.get().getBridge().getPlugin("Mesh").getInstance());
    }

    @Test
    public void startAdvertisesOrSaysNearbyIsMissing() throws Exception {
        // A 50-character name is cut to 40; a missing name gives obs.
        assertTrue(start(one, "{\"name\":\"" + "n".repeat(50) + "\"}").contains("\"data\":{\"ok\":true}"));
        assertEquals("n".repeat(40), nameOf(one));
        start(two, "{}");
        assertEquals("obs", nameOf(two));

        // Without Bluetooth, Nearby.getConnectionsClient throws, and a new page's start must
        // reject with this message prefix.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        String reply = new Page().call("Mesh", "start", "{}");
        assertTrue(reply, reply.contains("\"success\":false,\"error\":{\"message\":\"Nearby is not available on this phone: "));
    }

    @Test
    public void discoveryConnectsThePhonesOnce() {
        start(one, "{}");
        // Discovery is turned off before two advertises, so one must hear nothing of two within
        // 2000 ms of looper time.
        one.call("Mesh", "discover", "{\"on\":true}");
        one.call("Mesh", "discover", "{\"on\":false}");
        start(two, "{}");
        idle(2000);
        assertFalse(one.last().contains(PEER));

        String[] peers = discover();
        // n is the peer count; each page reports the other's endpoint id, so the two ids differ.
        assertTrue(peers[0].contains("{\"n\":1,\"joined\":\""));
        assertTrue(peers[1].contains("{\"n\":1,\"joined\":\""));
        assertNotEquals(joined(peers[0]), joined(peers[1]));
    }

    @Test
    public void sendCarriesFramesToPeers() {
        start(one, "{}");
        start(two, "{}");
        // A send made before any peer exists must not stop the later sends from arriving.
        one.call("Mesh", "send", "{\"data\":\"AQI=\"}"); // no peer yet
        String[] peers = discover();
        one.call("Mesh", "send", "{\"data\":\"aGk=\"}");
        assertTrue(two.await(DATA).contains("{\"from\":\"" + joined(peers[1]) + "\",\"data\":\"aGk=\"}"));
        // An empty frame and a frame sent to an unknown id must deliver nothing, so two's last
        // script still carries aGk=.
        one.call("Mesh", "send", "{\"data\":\"\"}");
        one.call("Mesh", "send", "{\"data\":\"AQI=\",\"to\":\"nobody\"}");
        assertTrue(two.last().contains("aGk="));
        // to addresses one peer by the id that one reported for it.
        assertTrue(one.call("Mesh", "send", "{\"data\":\"b2s=\",\"to\":\"" + joined(peers[0]) + "\"}").contains("\"success\":true"));
        two.await("b2s=");
    }

    @Test
    public void stopLeavesTheMesh() {
        start(one, "{}");
        start(two, "{}");
        discover();
        one.call("Mesh", "stop", "{}");
        // two's peer count drops to 0 when one stops.
        two.await("{\"n\":0}");
        // one is no longer advertising, so two's new discovery finds nothing.
        two.call("Mesh", "discover", "{\"on\":true}");
        idle(2000);
        assertFalse(two.last().contains(PEER));
    }
}
