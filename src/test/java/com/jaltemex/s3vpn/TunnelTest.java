/*
 * Runs the VPN end to end under Robolectric, against a local VpnServer and AccountService and a
 * simulated Phone whose ShadowVpnBuilder records the interface the service establishes. Most tests
 * call start, sign in through MainActivity with signIn, and then push an ICMP echo through the
 * phone's end of that interface to show traffic passes through the server. Other tests drive
 * EasyVpnConnection directly, either against a ServerSocket of their own to check TCP framing, or
 * against a server that is closed or refuses, and then check the log. stop destroys the VPN
 * service after every test and closes the servers whenever an account service was created.
 */
package com.jaltemex.s3vpn;

import static com.jaltemex.s3vpn.Run.await;
import static com.jaltemex.s3vpn.Run.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.jaltemex.s3vpn.Tunnel.EasyVpnConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.account.AccountService;
import stubs.phone.Phone;
import stubs.phone.ShadowVpnBuilder;
import stubs.vpn.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VpnServer vpn;
    private AccountService account;
    private Phone phone;

    private void start(String httpHost) throws Exception {
        Run.freshProcess();
        vpn = new VpnServer("vpn.example");
        account = new AccountService(vpn.host(), vpn.port(), httpHost);
        phone = new Phone("5f3a9c0e7b21d468");
    }

    @After
    public void stop() throws Exception {
        phone.vpnService().onDestroy();
        // The framing test builds only a phone, so account stays null there and no servers are
        // closed.
        if (account != null) {
            account.close();
            vpn.close();
        }
    }

    /** Signs demo in on the main screen, and grants the VPN as the user does. */
    private void signIn(MainActivity main) {
        Run.connect(main, "demo", "demo123", "");
        // Waits up to five seconds for MainActivity to start an activity for result, which
        // grantVpn then answers.
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000);
        phone.grantVpn(main);
    }

    /** An IPv4 ICMP echo request from the phone's tunnel address to 10.8.0.1, checksums left out. */
    private static byte[] echoRequest() {
        // Byte 0 is 0x45 (IPv4, header of five 32-bit words), byte 3 is the total length 28, byte
        // 8 is TTL 64, byte 9 is protocol 1 (ICMP), bytes 12 to 19 hold the source and
        // destination, and byte 20 is ICMP type 8 (echo request).
        byte[] packet = new byte[28];
        packet[0] = 0x45;
        packet[3] = 28;
        packet[8] = 64;
        packet[9] = 1;
        byte[] addresses = {10, 8, 0, 2, 10, 8, 0, 1};
        System.arraycopy(addresses, 0, packet, 12, 8);
        packet[20] = 8;
        return packet;
    }

    /** The next packet that the phone's end of the interface receives. */
    private static byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        // The five-second timeout makes a lost reply fail the test instead of hanging it.
        ShadowVpnBuilder.established.phoneEnd.socket().setSoTimeout(5000);
        ShadowVpnBuilder.established.phoneEnd.socket().receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** Writes a packet at the phone's end of the interface and returns the packet that comes back. */
    private static byte[] ping(byte[] packet) throws Exception {
        ShadowVpnBuilder.established.phoneEnd.write(ByteBuffer.wrap(packet));
        return receive();
    }

    @Test
    public void signInConnectsCarriesTrafficAndDisconnectSignsOut() throws Exception {
        start("");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected Wi-Fi network; the duration counter is expected to run over it.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = Run.main();
        signIn(main);
        await(() -> text(main, R.id.txt_connect_status).equals("VPN CONNECTED "), 2000);
        // Advancing the main looper two seconds moves the shown duration to 00:00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00:02", text(main, R.id.duration_total_show)); // over Wi-Fi the duration runs
        assertEquals("Connected", text(main, R.id.btnConnect));
        assertEquals(vpn.host(), text(main, R.id.txt_server_main));
        assertEquals("United States   (Server 1)", text(main, R.id.list_country));
        // The expected day count is computed from today, because the screen counts down to the
        // account's fixed expiry.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2099-12-31"));
        assertEquals("You have  " + days + " days remaining ", text(main, R.id.txt_expired));
        assertEquals(R.drawable.flag_us, shadowOf(shadowOf(main).getOptionsMenu().getItem(0).getIcon()).getCreatedFromResId());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(vpn.host(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Collections.singletonList("demo"), vpn.users);
        ShadowVpnBuilder builder = ShadowVpnBuilder.established;
        // Expected builder values: MTU 1400, a /32 tunnel address, a default route for all
        // traffic, the server as DNS, and a session named after the server host.
        assertEquals("1400 [10.8.0.2/32] [0.0.0.0/0] [10.8.0.1] " + vpn.host(),
                builder.mtu + " " + builder.addresses + " " + builder.routes + " " + builder.dnsServers + " " + builder.session);
        // The newest log entry comes first, and type 0 marks the successful connect.
        LogHistory connected = MyDatabaseHelper.getInstance(app).getAllLog().get(0);
        assertEquals("0 connected to " + vpn.host(), connected.getType() + " " + connected.getText());

        byte[] reply = ping(echoRequest());
        // ICMP type 0 is an echo reply; its source and destination are the request's swapped, and
        // the server counted one packet.
        assertEquals(0, reply[20]);
        assertArrayEquals(new byte[]{10, 8, 0, 1, 10, 8, 0, 2}, Arrays.copyOfRange(reply, 12, 20));
        assertEquals(1, vpn.packets.get());

        // A second click on the button disconnects. runServices lets the service handle the stop,
        // and the wait ends once the account service has received demo's sign-out.
        main.findViewById(R.id.btnConnect).performClick();
        phone.runServices();
        await(() -> account.signOuts.size() == 1, 5000);
        assertEquals("demo", account.signOuts.get(0));
        assertEquals("DISCONNECTED", text(main, R.id.txt_connect_status));
        assertEquals("Connect", text(main, R.id.btnConnect));
        assertFalse(builder.appEnd.isOpen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds leave the duration blank, which shows the timer stopped at disconnect.
        assertEquals(" ", text(main, R.id.duration_total_show)); // and stops at disconnect
    }

    @Test
    public void tcpSendsTheConnectPreambleAndSleepModePausesAndResumes() throws Exception {
        start("vpn.example");
        MainActivity main = Run.main();
        // Choosing TCP stores protocol 1 before sign-in. The account service echoes transport_type
        // as protocol, so the tunnel uses TCP and the "vpn.example" HTTP host.
        main.findViewById(R.id.radioTcp).performClick();
        assertEquals(1, SettingPreferences.getInstance(app).getProtocol());
        signIn(main);
        await(() -> text(main, R.id.txt_connect_status).equals("VPN CONNECTED "), 2000);
        assertEquals(0, ping(echoRequest())[20]);

        // Screen off closes the server connection and the app's end of the interface. Screen on
        // brings a second handshake and reopens the interface, and traffic flows again.
        phone.screen(false);
        await(() -> vpn.closedConnections.get() == 1, 2000);
        assertFalse(ShadowVpnBuilder.established.appEnd.isOpen());
        phone.screen(true);
        await(() -> vpn.handshakes.get() == 2, 2000);
        await(() -> ShadowVpnBuilder.established.appEnd.isOpen(), 2000);
        assertEquals(0, ping(echoRequest())[20]);

        // With the sleep check off, screen off must leave the connection alone, so the closed
        // count stays at 1 after a short wait.
        SettingPreferences.getInstance(app).setSleepCheck(false);
        phone.screen(false);
        Thread.sleep(300);
        assertEquals(1, vpn.closedConnections.get());
    }

    /** Starts the service as MainActivity does, with the sign-in already stored. */
    private void connectService(String packages) {
        // Writes the values a sign-in would have stored, then sends ACTION_CONNECT straight to the
        // service, bypassing both the screen and the account service.
        SettingPreferences preferences = SettingPreferences.getInstance(app);
        preferences.settunnel_ip(vpn.host());
        preferences.settunnel_port(vpn.port());
        preferences.setProtocol(0);
        preferences.setUserName("demo");
        preferences.setPackages(packages);
        phone.vpnService().onStartCommand(new Intent(EasyVpnService.ACTION_CONNECT), 0, 1);
    }

    @Test
    public void excludedAppsAreLeftOutOfTheNextTunnel() throws Exception {
        start("");
        ScreensTest.install(app, "org.zeta.mail", "Zeta Mail");
        // The list holds an installed app, an empty entry from the doubled comma, and a package
        // that is not installed; only the installed one is disallowed.
        connectService("org.zeta.mail,,com.removed.app");
        await(() -> ShadowVpnBuilder.established != null, 5000);
        assertEquals(Collections.singletonList("org.zeta.mail"), ShadowVpnBuilder.established.disallowedApplications);
    }

    @Test
    public void aFailedTunnelIsLoggedAndTheScreenSaysSoAfterTwoSeconds() throws Exception {
        start("");
        // The VPN server is closed before sign-in, so the account service still accepts demo but
        // the tunnel cannot connect.
        vpn.close();
        MainActivity main = Run.main();
        signIn(main);
        // The four-second wait allows for the screen reporting the failure only two seconds after
        // it happens.
        await(() -> text(main, R.id.txt_connect_status).equals("Connection failed Choose another server "), 4000);
        assertEquals("Connect", text(main, R.id.btnConnect));
        assertNull(ShadowVpnBuilder.established);
        LogHistory failed = MyDatabaseHelper.getInstance(app).getAllLog().get(0);
        assertEquals(1, failed.getType());
        // The failure is logged with type 1, naming the host and port; LogActivity then shows it
        // as an error.
        assertTrue(failed.getText(), failed.getText().startsWith("connection to " + vpn.host() + ":" + vpn.port() + " failed: "));
        LogActivity log = org.robolectric.Robolectric.buildActivity(LogActivity.class).setup().get();
        assertTrue(text(log, R.id.main_tunnel).contains("Error:connection to"));
    }

    /** Runs a connection of its own to a server of the test's, UDP or TCP, and records what it reports. */
    private static final class Connection implements EasyVpnConnection.OnEstablishListener {
        /**
         * The connection's thread appends these while the test thread polls them, hence the
         * copy-on-write lists.
         */
        final List<Long> bytesIn = new CopyOnWriteArrayList<>();
        final List<Long> bytesOut = new CopyOnWriteArrayList<>();
        final Thread thread;

        Connection(Phone phone, int port, int transport, String httpHost) {
            // The connection signs in as demo with the bytes of "key"; the framing test reads both
            // back in the hello.
            EasyVpnConnection connection = new EasyVpnConnection(phone.vpnService(), 7, "127.0.0.1", port, transport,
                    httpHost, "demo", "key".getBytes(), true, Collections.emptyList());
            connection.setOnEstablishListener(this);
            thread = new Thread(connection);
            thread.start();
        }

        @Override
        public void onEstablish(ParcelFileDescriptor tunInterface) {
        }

        @Override
        public void onByteIn(long bytes) {
            bytesIn.add(bytes);
        }

        @Override
        public void onByteOut(long bytes) {
            bytesOut.add(bytes);
        }
    }

    private static void frame(DataOutputStream out, byte[] message, int split) throws Exception {
        // Sends a two-byte big-endian length and then the message, as two writes 50 ms apart, so
        // the reader gets one frame across two reads. For example, split 1 sends only the high
        // length byte first.
        ByteBuffer frame = ByteBuffer.allocate(2 + message.length).putShort((short) message.length).put(message);
        out.write(frame.array(), 0, split);
        out.flush();
        Thread.sleep(50);
        out.write(frame.array(), split, frame.capacity() - split);
        out.flush();
    }

    @Test
    public void tcpFramesSplitAcrossReadsAreJoinedAndLaterControlMessagesIgnored() throws Exception {
        Run.freshProcess();
        phone = new Phone("5f3a9c0e7b21d468");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connection connection = new Connection(phone, server.getLocalPort(), EasyVpnConnection.TRANSPORT_TCP, "");
            try (Socket client = server.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                // The first frame from the connection is its hello: a zero byte, the user, a zero
                // byte and the key.
                byte[] hello = new byte[in.readUnsignedShort()];
                in.readFully(hello);
                assertEquals("\0demo\0key", new String(hello, "UTF-8"));
                // A control frame starts with a zero byte. Here it sets MTU 1300, a /24 address, a
                // /24 route and a DNS server, and the builder assertion confirms each one. The
                // split after one byte breaks the length field itself.
                frame(out, "\0m,1300 a,10.9.0.5,24 r,10.9.0.0,24 d,10.9.0.1".getBytes("UTF-8"), 1);
                // A second control frame arrives after configuration, split inside its body. It
                // must change nothing, and the next frame must still be read as a packet.
                frame(out, "\0later".getBytes("UTF-8"), 3);
                byte[] packet = echoRequest();
                frame(out, packet, 10);
                await(() -> ShadowVpnBuilder.established != null, 5000);
                ShadowVpnBuilder builder = ShadowVpnBuilder.established;
                assertEquals("1300 [10.9.0.5/24] [10.9.0.0/24] [10.9.0.1]", builder.mtu + " " + builder.addresses + " "
                        + builder.routes + " " + builder.dnsServers);
                assertArrayEquals(packet, receive());
                // The 28-byte packet reaches the phone's end intact and is reported once as 28
                // bytes in.
                await(() -> connection.bytesIn.equals(Collections.singletonList(28L)), 1000);

                // In the other direction, a packet written at the phone's end arrives as one
                // length-prefixed frame and is reported as 28 bytes out.
                builder.phoneEnd.write(ByteBuffer.wrap(packet));
                byte[] sent = new byte[in.readUnsignedShort()];
                in.readFully(sent);
                assertArrayEquals(packet, sent);
                await(() -> connection.bytesOut.equals(Collections.singletonList(28L)), 1000);

                connection.thread.interrupt();
                // Interrupting the connection's thread closes its socket, so the server's next
                // read hits end of stream.
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    public void aRefusedConnectFailsTheConnection() throws Exception {
        start("");
        // The connection asks for "other.example" while the server serves "vpn.example", so the
        // connect is refused.
        Connection connection = new Connection(phone, vpn.port(), EasyVpnConnection.TRANSPORT_TCP, "other.example");
        connection.thread.join(5000);
        assertFalse(connection.thread.isAlive());
        assertNull(ShadowVpnBuilder.established);
        assertEquals(0, vpn.handshakes.get());
        // The thread ends within five seconds, with no interface and no handshake, and the log
        // ends with the 403 status line.
        assertTrue(MyDatabaseHelper.getInstance(app).getAllLog().get(0).getText().endsWith("HTTP/1.1 403 Forbidden"));
    }
}
