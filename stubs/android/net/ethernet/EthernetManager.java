/*
 * Stand-in for the box's android.net.ethernet.EthernetManager, which android-all 15 lacks: the
 * link state of this machine's interfaces.
 */
package android.net.ethernet;

import java.net.NetworkInterface;
import java.net.SocketException;

public class EthernetManager {
    /** 1 when the interface exists and is up, else 0. */
    public int getNetLinkStatus(String iface) {
        try {
            NetworkInterface intf = NetworkInterface.getByName(iface);
            return intf != null && intf.isUp() ? 1 : 0;
        } catch (SocketException e) {
            return 0;
        }
    }
}
