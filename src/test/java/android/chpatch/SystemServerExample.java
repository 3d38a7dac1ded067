/*
 * The start, no test: plays the box's system server under Robolectric. It sets up
 * SysErr_Broadcast, boot forward and an IpoeStateMachine as the system server does, plays the
 * dialog app and the ethernet controller, and prints what comes back. It asserts nothing.
 * mvn -B -q test -Dtest=SystemServerExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package android.chpatch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.IpoeStateMachine;
import android.net.ethernet.EthernetManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class SystemServerExample {
    /**
     * Pumps the main looper every 50 ms for ms milliseconds, so broadcasts and posted work run
     * while real time passes.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService(Context.ETHERNET_SERVICE, new EthernetManager());
        // Wifi is off so the LAN calls below alone decide which notices the dialog app prints.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        // SysErr_Broadcast takes broadcasts only from senders that hold DEVICE_POWER.
        shadowOf(app).grantPermissions(Manifest.permission.DEVICE_POWER);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("dialog app: SYSERR_TOUSR errcode "
                        + intent.getIntExtra("errcode", -1));
            }
        }, new IntentFilter("android.intent.action.SYSERR_TOUSR"));
        SysErr_Broadcast syserr = SysErr_Broadcast.getInstance();
        syserr.setContext(app);
        // Sent after setContext, as in the tests' setUp.
        app.sendBroadcast(new Intent("android.intent.action.SYSERR_TODRV").putExtra("errcode", 1001));
        idle(200);
        System.out.println("system server: eth0 up");
        syserr.sysErr_LanSetInterfaceState("eth0", true);
        // About 4.5 s, longer than the 4 s the tests allow for an eth0 notice.
        idle(4500);
        System.out.println("system server: eth0 down");
        syserr.sysErr_LanSetInterfaceState("eth0", false);
        idle(2000);

        // Created on this machine's file system, where the flag file is written and kept, so a
        // later run finds it and boot forward starts no wizard.
        new File("/data/user").mkdirs();
        Thread boot = new Thread(() -> new BootForwordForSuying(app).Bootforward_WaitComplete());
        boot.start();
        Intent wizard = null;
        // Ends when the wizard has started or when the boot thread has returned, which is what
        // happens when the flag file already exists.
        while (wizard == null && boot.isAlive()) {
            idle(100);
            wizard = shadowOf(app).getNextStartedActivity();
        }
        if (wizard != null) {
            System.out.println("boot forward: started " + wizard.getComponent());
            // The completion broadcast releases the waiting boot thread, so the join below
            // returns.
            app.sendBroadcast(new Intent("android.intent.action.IPTV_CONFIG_COMPLETED"));
            idle(100);
        }
        boot.join();
        System.out.println("boot forward: flag file holds "
                + new String(Files.readAllBytes(new File("/data/user/bootforwardFlag.bin").toPath())));

        // Plays the ethernet controller with one state that prints every message and marks it
        // handled. The state is set up in the initializer because states must be added before
        // start.
        StateMachine controller = new StateMachine("controller") {
            {
                State printer = new State() {
                    @Override
                    public boolean processMessage(Message message) {
                        System.out.println("controller: what " + message.what + " arg1 "
                                + message.arg1 + " obj " + message.obj);
                        return HANDLED;
                    }
                };
                addState(printer);
                setInitialState(printer);
            }
        };
        controller.start();
        // Built with opt60 and opt125 state 0 and empty strings. As the IPoE tests show, start and
        // stop each post an action result to the controller, and doQuit sends CMD_ON_QUIT.
        IpoeStateMachine ipoe = IpoeStateMachine.makeIpoeStateMachine(app, controller, "eth0",
                0, "", "", 0, "");
        ipoe.sendMessage(IpoeStateMachine.CMD_START_IPOE);
        ipoe.sendMessage(IpoeStateMachine.CMD_STOP_IPOE);
        ipoe.doQuit();
        // Nothing waits on the two state machines' threads, so this pause gives them time to print
        // before the test returns.
        Thread.sleep(500);
    }
}
