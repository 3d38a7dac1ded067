/*
 * Stand-in for the box framework's android.net.DhcpResults, which android-all 15 lacks: the
 * address a DHCP lease gives. java.* only, as Robolectric loads it from the class path.
 */
package android.net;

import java.net.InetAddress;

public class DhcpResults {
    public InetAddress ipAddress;
    public int prefixLength;

    @Override
    public String toString() {
        return ipAddress == null ? "no address" : ipAddress.getHostAddress() + "/" + prefixLength;
    }
}
