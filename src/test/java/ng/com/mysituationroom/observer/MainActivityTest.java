/*
 * Checks what MainActivity does when it starts. It must register both the Mesh and LiveWatch
 * plugins on its bridge and request the missing permissions once with code 9701. It must also keep
 * LiveWatchService.foreground in step with resume and pause.
 */
package ng.com.mysituationroom.observer;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Order matters: the requested array is compared as a list.
     */
    private static final String[] ASKED = { CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS,
        BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT, NEARBY_WIFI_DEVICES };

    @Test
    public void startsWithBothPluginsAndAsksOnceForWhatIsMissing() {
        Page page = new Page();
        Bridge bridge = page.app.get().getBridge();
        assertNotNull(bridge.getPlugin("Mesh"));
        assertNotNull(bridge.getPlugin("LiveWatch"));
        PermissionsRequest asked = shadowOf(page.app.get()).getLastRequestedPermission();
        assertEquals(9701, asked.requestCode);
        assertEquals(Arrays.asList(ASKED), Arrays.asList(asked.requestedPermissions));

        // With everything granted, a fresh activity must request nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        assertNull(shadowOf(new Page().app.get()).getLastRequestedPermission());
    }

    @Test
    public void foregroundFollowsResumeAndPause() {
        Page page = new Page();
        // setup() resumes the activity, so the flag is true before the pause.
        assertTrue(LiveWatchService.foreground);
        page.app.pause();
        assertFalse(LiveWatchService.foreground);
    }
}
