// Part of the phone's VPN interface stand-in (see ShadowVpnBuilder): a Robolectric shadow of
// ParcelFileDescriptor whose descriptor for an established interface is the app's end of the
// loopback socket pair, closed with it. Every other ParcelFileDescriptor behaves as Robolectric's.
package stubs.phone;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.DatagramChannel;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    private DatagramChannel channel;
    private FileDescriptor descriptor;

    static ParcelFileDescriptor of(DatagramChannel channel) throws IOException {
        FileDescriptor descriptor;
        try {
            // sun.nio.ch is exported to the run by --add-exports java.base/sun.nio.ch=ALL-UNNAMED
            descriptor = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(channel);
        } catch (ReflectiveOperationException e) {
            throw new IOException("no descriptor for the interface", e);
        }
        ParcelFileDescriptor tun = new ParcelFileDescriptor(descriptor);
        ShadowTunDescriptor shadow = Shadow.extract(tun);
        shadow.channel = channel;
        shadow.descriptor = descriptor;
        return tun;
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        return channel != null ? descriptor : super.getFileDescriptor();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        } else {
            super.close();
        }
    }
}
