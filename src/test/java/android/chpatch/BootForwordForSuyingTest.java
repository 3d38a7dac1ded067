/*
 * Checks boot forward in its two cases. With no flag file, it starts the setup wizard as a new
 * task and blocks its caller until an IPTV_CONFIG_COMPLETED broadcast arrives. It then writes the
 * flag file and unregisters its receiver. With the flag file present, it starts nothing. The
 * blocking call runs on its own thread while the test thread pumps the main looper, so the
 * activity start and the broadcast get through.
 */
package android.chpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BootforwardCompleted is static and never cleared: the first boot runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootForwordForSuyingTest {
    /**
     * An absolute path on the machine running the tests, so the file outlives the run; the first
     * test deletes it to force the first-boot case.
     */
    private static final File FLAG = new File("/data/user/bootforwardFlag.bin");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void makeDataUser() {
        FLAG.getParentFile().mkdirs();
    }

    @Test
    public void firstBootStartsTheWizardAndWaitsForConfigCompleted() throws Exception {
        FLAG.delete();
        Thread boot = new Thread(() -> new BootForwordForSuying(app).Bootforward_WaitComplete());
        boot.start();
        Intent wizard = null;
        // Polls for up to 100 rounds of 50 ms, about 5 s, idling the main looper each round so
        // work the boot thread posted to it can run.
        for (int i = 0; i < 100 && wizard == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            wizard = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(wizard);
        assertEquals("com.amt.bootsetupwizard.LauncherActivity", wizard.getComponent().getClassName());
        assertTrue((wizard.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        boot.join(1000);
        // Still alive after a 1 s join: the call is waiting for the completion broadcast.
        assertTrue(boot.isAlive());

        Intent completed = new Intent("android.intent.action.IPTV_CONFIG_COMPLETED");
        app.sendBroadcast(completed);
        shadowOf(Looper.getMainLooper()).idle();
        boot.join(5000);
        assertFalse(boot.isAlive());
        assertEquals("bootforwardCOmpleted", new String(Files.readAllBytes(FLAG.toPath())));
        // No receiver is left for the action, which shows the class unregisters itself once done.
        assertTrue(shadowOf(app).getReceiversForIntent(completed).isEmpty());
    }

    @Test
    public void laterBootStartsNothing() throws Exception {
        // This runs on the test thread, so if the flag file did not end the wait at once, the test
        // would hang.
        Files.write(FLAG.toPath(), "bootforwardCOmpleted".getBytes());
        new BootForwordForSuying(app).Bootforward_WaitComplete();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
