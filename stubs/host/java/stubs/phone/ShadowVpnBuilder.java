// Stand-in for the phone's VPN interface, a Robolectric shadow of VpnService.Builder: under
// Robolectric the real Builder cannot establish. This one records what the app sets, refuses a
// package that the package manager does not know as the phone does, and establishes an
// interface made of two connected loopback UDP sockets, one datagram a packet like a tun: the
// app gets one end as its descriptor, the run reads and writes IP packets at phoneEnd.
package stubs.phone;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder of the interface established last; a run sets it back to null. */
    public static volatile ShadowVpnBuilder established;

    @RealObject
    private VpnService.Builder builder;

    public int mtu;
    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    /** The two ends of the established interface: the phone's, and the app's descriptor. */
    public DatagramChannel phoneEnd;
    public DatagramChannel appEnd;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        installed(packageName);
        disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        installed(packageName);
        allowedApplications.add(packageName);
        return builder;
    }

    private void installed(String packageName) throws PackageManager.NameNotFoundException {
        VpnService service = ReflectionHelpers.getField(builder, "this$0");
        service.getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        appEnd = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        phoneEnd = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        phoneEnd.connect(appEnd.getLocalAddress());
        appEnd.connect(phoneEnd.getLocalAddress());
        // a tun is non-blocking unless the app asks otherwise
        appEnd.configureBlocking(false);
        established = this;
        return ShadowTunDescriptor.of(appEnd);
    }
}
