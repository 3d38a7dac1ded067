/*
 * Stand-in for the box framework's DHCP client calls in android.net.NetworkUtils, which
 * android-all 15 lacks. No DHCP exchange: the lease is the IPv4 address that this machine's
 * interface already holds. java.* only, as Robolectric loads it from the class path.
 */
package android.net;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkUtils {
    /** True, with the address in dhcpResults, when the interface exists, is up and holds IPv4. */
    public static boolean runDhcpPlus(String interfaceName, DhcpResults dhcpResults,
            int opt60State, String opt60Login, String opt60Password,
            int opt125State, String opt125Info) {
        try {
            NetworkInterface intf = NetworkInterface.getByName(interfaceName);
            if (intf == null || !intf.isUp()) {
                return false;
            }
            for (InterfaceAddress address : intf.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    dhcpResults.ipAddress = address.getAddress();
                    dhcpResults.prefixLength = address.getNetworkPrefixLength();
                    return true;
                }
            }
        } catch (SocketException e) {
            // no such interface to ask
        }
        return false;
    }

    /** There is no client process to stop. */
    public static boolean stopDhcp(String interfaceName) {
        return true;
    }
}
