// Stand-in for the VPN server at the far end of the tunnel, which cannot be had here. It speaks
// the tunnel protocol of EasyVpnConnection on one loopback port, over UDP and TCP (TCP also takes
// the CONNECT preamble, for the HTTP host it is given). Each handshake gets the next address of
// 10.8.0.0/24, mtu 1400, route 0.0.0.0/0 and dns 10.8.0.1. As a peer with no way out to a network
// it answers each IPv4 ICMP echo request that comes through the tunnel with the echo reply and
// drops other packets. It counts handshakes, packets and closed TCP connections for a run to read.
package stubs.vpn;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class VpnServer implements Closeable {
    public final AtomicInteger handshakes = new AtomicInteger();
    public final AtomicInteger packets = new AtomicInteger();
    public final AtomicInteger closedConnections = new AtomicInteger();
    /** The user name of each handshake, in order. */
    public final List<String> users = new CopyOnWriteArrayList<>();

    private final String httpHost;
    private ServerSocketChannel tcp;
    private DatagramChannel udp;
    private int nextAddress = 2;

    /** httpHost: the HTTP host whose CONNECT it accepts; null refuses every CONNECT. */
    public VpnServer(String httpHost) throws IOException {
        this.httpHost = httpHost;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        while (true) {
            tcp = ServerSocketChannel.open().bind(new InetSocketAddress(loopback, 0));
            try {
                udp = DatagramChannel.open().bind(tcp.getLocalAddress());
                break;
            } catch (BindException e) {
                tcp.close();
            }
        }
        start(this::serveUdp);
        start(this::acceptTcp);
    }

    public String host() {
        return tcp.socket().getInetAddress().getHostAddress();
    }

    public int port() {
        return tcp.socket().getLocalPort();
    }

    @Override
    public void close() throws IOException {
        tcp.close();
        udp.close();
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop, "vpn-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** The answer to one message from a client, or null when none is due. */
    private synchronized byte[] answer(byte[] message) {
        if (message.length == 0) {
            return null;
        }
        if (message[0] == 0) {
            int end = 1;
            while (end < message.length && message[end] != 0) {
                end++;
            }
            users.add(new String(message, 1, end - 1, StandardCharsets.UTF_8));
            handshakes.incrementAndGet();
            String address = "10.8.0." + nextAddress;
            nextAddress = nextAddress == 254 ? 2 : nextAddress + 1;
            byte[] parameters = ("m,1400 a," + address + ",32 r,0.0.0.0,0 d,10.8.0.1").getBytes(StandardCharsets.UTF_8);
            byte[] reply = new byte[1 + parameters.length];
            System.arraycopy(parameters, 0, reply, 1, parameters.length);
            return reply;
        }
        packets.incrementAndGet();
        return echoReply(message);
    }

    private void serveUdp() {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        try {
            while (true) {
                buffer.clear();
                SocketAddress client = udp.receive(buffer);
                byte[] reply = answer(Arrays.copyOf(buffer.array(), buffer.position()));
                if (reply != null) {
                    udp.send(ByteBuffer.wrap(reply), client);
                }
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    private void acceptTcp() {
        try {
            while (true) {
                SocketChannel client = tcp.accept();
                start(() -> serveTcp(client.socket()));
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    private void serveTcp(Socket socket) {
        try (Socket client = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            in.mark(1);
            if (in.read() == 'C') {
                in.reset();
                if (!httpConnect(in, out)) {
                    return;
                }
            } else {
                in.reset();
            }
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] reply = answer(message);
                if (reply != null) {
                    out.writeShort(reply.length);
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException closed) {
            // the client closed the connection
        } finally {
            closedConnections.incrementAndGet();
        }
    }

    /** Reads the CONNECT request up to its blank line and answers 200 for the HTTP host, else 403. */
    private boolean httpConnect(DataInputStream in, DataOutputStream out) throws IOException {
        StringBuilder request = new StringBuilder();
        while (request.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                return false;
            }
            request.append((char) c);
        }
        boolean accepted = request.toString().startsWith("CONNECT ") && httpHost != null
                && request.indexOf("\r\nHost: " + httpHost + "\r\n") >= 0;
        out.write((accepted ? "HTTP/1.1 200 Connection established\r\n\r\n" : "HTTP/1.1 403 Forbidden\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return accepted;
    }

    /** The echo reply to an IPv4 ICMP echo request, with addresses swapped and checksums recomputed; else null. */
    static byte[] echoReply(byte[] packet) {
        if (packet.length < 28 || (packet[0] & 0xF0) != 0x40 || packet[9] != 1) {
            return null;
        }
        int headerLength = (packet[0] & 0x0F) * 4;
        int totalLength = Math.min(packet.length, ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF));
        if (totalLength < headerLength + 8 || packet[headerLength] != 8) {
            return null;
        }
        byte[] reply = Arrays.copyOf(packet, totalLength);
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        reply[8] = 64;
        reply[headerLength] = 0;
        checksum(reply, headerLength, totalLength - headerLength, headerLength + 2);
        checksum(reply, 0, headerLength, 10);
        return reply;
    }

    /** Writes the Internet checksum of bytes [offset, offset + length) at field, zeroed first. */
    private static void checksum(byte[] bytes, int offset, int length, int field) {
        bytes[field] = 0;
        bytes[field + 1] = 0;
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += ((bytes[offset + i] & 0xFF) << 8) | (i + 1 < length ? bytes[offset + i + 1] & 0xFF : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        bytes[field] = (byte) (~sum >> 8);
        bytes[field + 1] = (byte) ~sum;
    }
}
