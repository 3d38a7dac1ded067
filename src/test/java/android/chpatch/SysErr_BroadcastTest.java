/*
 * Drives the SysErr_Broadcast singleton as the system server would, through direct calls and
 * through broadcasts for driver requests and for wifi, network and ethernet state. It reads back
 * the errcodes sent as SYSERR_TOUSR, the net LED system properties, the goToSleep call and DNS
 * checks against local UDP sockets. Before each test, setUp installs the ethernet service, turns
 * wifi off, grants DEVICE_POWER, registers the recording receiver and sends a 1001 request. Codes
 * are collected only when the test thread idles the main looper, which nextCode does while it
 * waits.
 */
package android.chpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * SysErr_Broadcast as the system server joins it; this test's receiver plays the dialog app.
 * The singleton's state outlives each test, so the network cases first settle it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SysErr_BroadcastTest.RecordingPowerManager.class)
public class SysErr_BroadcastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled oldest first by the receiver; nextCode takes from the front, so a code that arrives
     * late is seen by the next call rather than lost.
     */
    private final List<Integer> codes = new ArrayList<>();
    /**
     * The timeout extra of the latest notice, or -1 when that notice had none.
     */
    private int timeout = -1;
    private SysErr_Broadcast syserr;

    /** PowerManager.goToSleep, which Robolectric leaves unrecorded. */
    @Implements(PowerManager.class)
    public static class RecordingPowerManager extends ShadowPowerManager {
        /**
         * Static because Robolectric creates the shadow instance; -1 means goToSleep was not
         * called, and the sleep test resets it before use.
         */
        static long sleptAt = -1;

        @Implementation
        protected void goToSleep(long time) {
            sleptAt = time;
        }
    }

    @Before
    public void setUp() {
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService(Context.ETHERNET_SERVICE, new EthernetManager());
        // Wifi starts off so only the LAN state decides the first notices.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        // Granted here because a SYSERR_TODRV request made without DEVICE_POWER has no effect, as
        // sleepRequestGoesToSleep shows.
        shadowOf(app).grantPermissions(Manifest.permission.DEVICE_POWER);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra("errcode", -1));
                timeout = intent.getIntExtra("timeout", -1);
            }
        }, new IntentFilter("android.intent.action.SYSERR_TOUSR"));
        syserr = SysErr_Broadcast.getInstance();
        syserr.setContext(app);
        toDrv(1001);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers before
        // send returns, so each helper's effect is in place on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void toDrv(int errcode) {
        send(new Intent("android.intent.action.SYSERR_TODRV").putExtra("errcode", errcode));
    }

    private void wifiState(int state) {
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    private void networkState(NetworkInfo.State state) {
        // Type 1 is ConnectivityManager.TYPE_WIFI; the info is marked available and carries only
        // the given state.
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        null, 1, 0, true, state)));
    }

    private void ethernetState(int state) {
        send(new Intent("android.net.ethernet.ETHERNET_STATE_CHANGE")
                .putExtra("ethernet_state", state));
    }

    /** The next errcode the dialog app gets within ms, or -1. */
    private int nextCode(long ms) throws InterruptedException {
        // Rechecks every 50 ms until a code is present or ms have passed, idling the main looper
        // each round so queued notices reach the receiver. For example, nextCode(3000) returns at
        // the first code, or gives -1 after about 3 s.
        for (long end = System.currentTimeMillis() + ms; codes.isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return codes.isEmpty() ? -1 : codes.remove(0);
    }

    /** LAN up, wifi off, and that state already told (the first run reads this machine's eth0). */
    private void settle() throws InterruptedException {
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        syserr.sysErr_LanSetInterfaceState("eth0", true);
        nextCode(4000);
        // Repeating the same state and then clearing leaves codes empty whether or not either call
        // produced a notice, so the test starts from a known state.
        syserr.sysErr_LanSetInterfaceState("eth0", true);
        nextCode(1600);
        codes.clear();
    }

    @Test
    public void networkNoticesFollowLanAndWifi() throws Exception {
        settle();
        syserr.sysErr_LanSetInterfaceState("eth0", false);
        // With wifi off, the LAN going down gives 2.
        assertEquals(2, nextCode(3000));
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        networkState(NetworkInfo.State.CONNECTED);
        // Wifi enabled and connected gives 6 even though eth0 is down.
        assertEquals(6, nextCode(3000));
        networkState(NetworkInfo.State.DISCONNECTED);
        syserr.sysErr_LanSetInterfaceState("eth0", false);
        // LAN down with wifi enabled but disconnected gives 3, not 2.
        assertEquals(3, nextCode(3000));
        syserr.sysErr_LanSetInterfaceState("ppp0", true);
        // Another interface coming up, here ppp0, counts as connected and gives 6.
        assertEquals(6, nextCode(3000));
    }

    @Test
    public void netLedFollowsWifiAndEthernet() {
        ethernetState(19);
        networkState(NetworkInfo.State.DISCONNECTED);
        // Ethernet state 19 with wifi disconnected sets the net LED property to 0 and sys.led.set
        // to 1.
        assertEquals("0", SystemProperties.get("sys.netled.state"));
        assertEquals("1", SystemProperties.get("sys.led.set"));
        ethernetState(10);
        assertEquals("1", SystemProperties.get("sys.netled.state"));
        ethernetState(19);
        assertEquals("0", SystemProperties.get("sys.netled.state"));
        networkState(NetworkInfo.State.CONNECTED);
        assertEquals("1", SystemProperties.get("sys.netled.state"));
        ethernetState(19);
        // Once wifi is connected, the LED stays 1 whatever the ethernet state; it also reads 1 for
        // ethernet state 10, so it is 1 while either link is up.
        assertEquals("1", SystemProperties.get("sys.netled.state"));
    }

    @Test
    public void sleepRequestGoesToSleep() {
        RecordingPowerManager.sleptAt = -1;
        shadowOf(app).denyPermissions(Manifest.permission.DEVICE_POWER);
        toDrv(1002);
        // Without DEVICE_POWER, the 1002 request never reaches goToSleep.
        assertEquals(-1, RecordingPowerManager.sleptAt);
        shadowOf(app).grantPermissions(Manifest.permission.DEVICE_POWER);
        toDrv(1002);
        assertTrue(RecordingPowerManager.sleptAt > 0);
    }

    @Test
    public void dnsCheckAsksTheBoxDnsServer() throws Exception {
        settle();
        SystemProperties.set("net.dns1", "127.0.0.3");
        syserr.sysErr_NetConfigChangeBroadcast();
        // A config change gives 4, here with net.dns1 pointing at an address where nothing
        // listens.
        assertEquals(4, nextCode(6000));
        try (DatagramSocket dns = new DatagramSocket(new InetSocketAddress("127.0.0.2", 53));
                DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.4", 53))) {
            new Thread(() -> {
                try {
                    for (DatagramPacket query = new DatagramPacket(new byte[512], 512); ; ) {
                        dns.receive(query);
                        // Setting the high bit of header byte 2, the DNS QR flag, turns the echoed
                        // query into a response.
                        query.getData()[2] |= (byte) 0x80;
                        dns.send(query);
                    }
                } catch (Exception e) {
                    // closed
                }
            }).start();
            SystemProperties.set("net.dns1", "127.0.0.2");
            syserr.sysErr_DnsMonitorStart(0);
            // A check against the answering server gives 6.
            assertEquals(6, nextCode(6000));
            // A config change while a check still waits on a silent server: both checks tell.
            SystemProperties.set("net.dns1", "127.0.0.4");
            syserr.sysErr_DnsMonitorStart(0);
            Thread.sleep(3000);
            SystemProperties.set("net.dns1", "127.0.0.2");
            syserr.sysErr_NetConfigChangeBroadcast();
            // The config change is told first as 4, then the check still pending reports 6.
            assertEquals(4, nextCode(4000));
            assertEquals(6, nextCode(4000));
        }
        SystemProperties.set("net.dns1", "");
        syserr.sysErr_DnsMonitorStart(0);
        // With no DNS server set, the monitor sends nothing within 1.5 s.
        assertEquals(-1, nextCode(1500));
    }

    @Test
    public void standbySkipsTheNextMonitorStart() throws Exception {
        syserr.sysErr_Standby();
        syserr.sysErr_LanSetInterfaceState("eth0", false);
        // Standby makes the next LAN-state call send nothing within 4.5 s; the call after it
        // reports again.
        assertEquals(-1, nextCode(4500));
        syserr.sysErr_LanSetInterfaceState("eth0", false);
        assertNotEquals(-1, nextCode(3000));
    }

    @Test
    public void autoSleepOffersSleepAfterTheIdleTime() throws Exception {
        syserr.sysErr_AutoSleepStart(1);
        assertEquals(5, nextCode(2500));
        // Start(1) offers sleep after about 1 s, with a timeout extra of 0.
        assertEquals(0, timeout);
        syserr.sysErr_AutoSleepStart(2);
        Thread.sleep(1200);
        syserr.sysErr_AutoSleepRestart();
        // Start(2) followed by a restart at 1.2 s moves the offer to about 2 s after the restart.
        // So nothing comes by 2.4 s, and 5 arrives within the next 1.5 s.
        assertEquals(-1, nextCode(1200));
        assertEquals(5, nextCode(1500));
        syserr.sysErr_AutoSleepStart(1);
        syserr.sysErr_AutoSleepStart(0);
        // Start(0) right after Start(1) cancels the pending offer.
        assertEquals(-1, nextCode(1500));
    }
}
