// Part of the phone's VPN stand-in (see ShadowVpnBuilder): Robolectric's VpnService shadow
// protects a Socket from the VPN but not a DatagramSocket, whose real call needs Android's
// libcore. With no routing here, protecting one succeeds as it does on the phone.
package stubs.phone;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowPhoneVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
