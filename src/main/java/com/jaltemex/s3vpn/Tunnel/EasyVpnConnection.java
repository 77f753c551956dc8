package com.jaltemex.s3vpn.Tunnel;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.jaltemex.s3vpn.MyDatabaseHelper;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One VPN tunnel, run by EasyVpnService on a thread of its own.
 *
 * The protocol, which the VPN server speaks too:
 * - UDP: one datagram is one message. TCP: each message is preceded by its length, two bytes,
 *   big-endian.
 * - TCP with a non-empty HTTP host: before anything else the client sends
 *   "CONNECT server:port HTTP/1.1\r\nHost: http host\r\n\r\n" and reads the reply up to its
 *   blank line; a status other than 200 fails the connection.
 * - A message whose first byte is 0 is a control message; any other message is one whole IP
 *   packet.
 * - Handshake: the client sends 0, the user name in UTF-8 and, when a shared secret is given, 0
 *   and the secret. The server answers 0 and space-separated parameters, each a letter and
 *   comma-separated values: m,mtu a,address,prefix r,route,prefix d,dns server. No answer within
 *   HANDSHAKE_TIMEOUT_MS fails the connection.
 * - The interface is built from those parameters; then packets are copied both ways until the
 *   thread is interrupted. Control messages after the handshake are ignored.
 */
public class EasyVpnConnection implements Runnable {

    /**
     * Told when the interface is up, and of the bytes of each packet that comes in from the
     * server or goes out to it.
     */
    public interface OnEstablishListener {
        void onEstablish(ParcelFileDescriptor tunInterface);

        void onByteIn(long bytes);

        void onByteOut(long bytes);
    }

    public static final int TRANSPORT_UDP = 0;
    public static final int TRANSPORT_TCP = 1;

    private static final String TAG = EasyVpnConnection.class.getSimpleName();
    private static final int MAX_PACKET_SIZE = Short.MAX_VALUE;
    private static final int HANDSHAKE_TIMEOUT_MS = 5000;
    private static final long IDLE_INTERVAL_MS = 10;

    private final VpnService mService;
    private final int mConnectionId;
    private final String mServerName;
    private final int mServerPort;
    private final int mTransport;
    private final String mHttpHost;
    private final String mUserName;
    private final byte[] mSharedSecret;
    private final boolean mExcludePackages;
    private final List<String> mPackages;

    private PendingIntent mConfigureIntent;
    private OnEstablishListener mOnEstablishListener;

    private DatagramChannel mUdp;
    private SocketChannel mTcp;
    /** TCP bytes received and not yet taken as whole messages. */
    private final ByteBuffer mStream = ByteBuffer.allocate(2 + MAX_PACKET_SIZE);

    /**
     * excludePackages true leaves the listed packages out of the tunnel; false lets only them
     * through. Empty names and packages that are not installed are skipped.
     */
    public EasyVpnConnection(VpnService service, int connectionId, String serverName, int serverPort,
                             int transport, String httpHost, String userName, byte[] sharedSecret,
                             boolean excludePackages, List<String> packages) {
        mService = service;
        mConnectionId = connectionId;
        mServerName = serverName;
        mServerPort = serverPort;
        mTransport = transport;
        mHttpHost = httpHost;
        mUserName = userName;
        mSharedSecret = sharedSecret;
        mExcludePackages = excludePackages;
        mPackages = packages;
    }

    public void setConfigureIntent(PendingIntent intent) {
        mConfigureIntent = intent;
    }

    public void setOnEstablishListener(OnEstablishListener listener) {
        mOnEstablishListener = listener;
    }

    @Override
    public void run() {
        ParcelFileDescriptor tunInterface = null;
        try {
            open();
            tunInterface = handshake();
            forward(tunInterface.getFileDescriptor());
        } catch (Exception e) {
            boolean stopped = e instanceof InterruptedException || e instanceof ClosedByInterruptException
                    || Thread.currentThread().isInterrupted();
            if (!stopped) {
                String reason = e.getMessage() != null ? e.getMessage() : e.toString();
                Log.e(TAG, "connection " + mConnectionId + " failed", e);
                log(1, "connection to " + mServerName + ":" + mServerPort + " failed: " + reason);
            }
        } finally {
            closeQuietly(mUdp);
            closeQuietly(mTcp);
            closeQuietly(tunInterface);
        }
    }

    /** Opens the protected socket to the server, and passes the HTTP host's CONNECT on TCP. */
    private void open() throws IOException {
        InetSocketAddress server = new InetSocketAddress(mServerName, mServerPort);
        if (mTransport == TRANSPORT_TCP) {
            mTcp = SocketChannel.open();
            protect(mService.protect(mTcp.socket()));
            mTcp.socket().connect(server, HANDSHAKE_TIMEOUT_MS);
            if (mHttpHost != null && !mHttpHost.isEmpty()) {
                httpConnect();
            }
            mTcp.configureBlocking(false);
        } else {
            mUdp = DatagramChannel.open();
            protect(mService.protect(mUdp.socket()));
            mUdp.connect(server);
            mUdp.configureBlocking(false);
        }
    }

    private static void protect(boolean protectedSocket) {
        if (!protectedSocket) {
            throw new IllegalStateException("cannot protect the tunnel's socket");
        }
    }

    private void httpConnect() throws IOException {
        String request = "CONNECT " + mServerName + ":" + mServerPort + " HTTP/1.1\r\nHost: " + mHttpHost + "\r\n\r\n";
        mTcp.socket().getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
        mTcp.socket().setSoTimeout(HANDSHAKE_TIMEOUT_MS);
        InputStream in = mTcp.socket().getInputStream();
        StringBuilder reply = new StringBuilder();
        while (reply.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException("the HTTP host closed the connection");
            }
            reply.append((char) c);
        }
        String status = reply.substring(0, reply.indexOf("\r\n"));
        String[] fields = status.split(" ");
        if (fields.length < 2 || !fields[1].equals("200")) {
            throw new IOException("the HTTP host refused the tunnel: " + status);
        }
    }

    /** Sends the user's control message, builds the interface from the answer and tells the listener. */
    private ParcelFileDescriptor handshake() throws IOException, InterruptedException,
            PackageManager.NameNotFoundException {
        byte[] user = mUserName.getBytes(StandardCharsets.UTF_8);
        ByteBuffer hello = ByteBuffer.allocate(1 + user.length + (mSharedSecret != null ? 1 + mSharedSecret.length : 0));
        hello.put((byte) 0).put(user);
        if (mSharedSecret != null) {
            hello.put((byte) 0).put(mSharedSecret);
        }
        hello.flip();
        send(hello);

        ByteBuffer message = ByteBuffer.allocate(MAX_PACKET_SIZE);
        long deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            int length = receive(message);
            if (length > 0 && message.get(0) == 0) {
                String parameters = new String(message.array(), 1, length - 1, StandardCharsets.UTF_8);
                ParcelFileDescriptor tunInterface = configure(parameters.trim());
                log(0, "connected to " + mServerName);
                if (mOnEstablishListener != null) {
                    mOnEstablishListener.onEstablish(tunInterface);
                }
                return tunInterface;
            }
            Thread.sleep(IDLE_INTERVAL_MS);
        }
        throw new IOException("no answer to the handshake from " + mServerName + ":" + mServerPort);
    }

    private ParcelFileDescriptor configure(String parameters) throws PackageManager.NameNotFoundException {
        VpnService.Builder builder = mService.new Builder();
        for (String parameter : parameters.split(" ")) {
            String[] fields = parameter.split(",");
            switch (fields[0]) {
                case "m":
                    builder.setMtu(Integer.parseInt(fields[1]));
                    break;
                case "a":
                    builder.addAddress(fields[1], Integer.parseInt(fields[2]));
                    break;
                case "r":
                    builder.addRoute(fields[1], Integer.parseInt(fields[2]));
                    break;
                case "d":
                    builder.addDnsServer(fields[1]);
                    break;
                default:
                    throw new IllegalArgumentException("bad parameter from the server: " + parameter);
            }
        }
        for (String packageName : mPackages) {
            if (packageName.isEmpty()) {
                continue;
            }
            try {
                if (mExcludePackages) {
                    builder.addDisallowedApplication(packageName);
                } else {
                    builder.addAllowedApplication(packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "not installed, skipped: " + packageName);
            }
        }
        builder.setSession(mServerName).setConfigureIntent(mConfigureIntent);
        ParcelFileDescriptor tunInterface = builder.establish();
        if (tunInterface == null) {
            throw new IllegalStateException("the VPN is not prepared");
        }
        return tunInterface;
    }

    /** Copies packets between the interface and the server until the thread is interrupted. */
    private void forward(FileDescriptor tun) throws IOException, InterruptedException {
        FileChannel in = new FileInputStream(tun).getChannel();
        FileChannel out = new FileOutputStream(tun).getChannel();
        ByteBuffer packet = ByteBuffer.allocate(MAX_PACKET_SIZE);
        while (true) {
            boolean idle = true;
            packet.clear();
            int length = in.read(packet);
            if (length > 0) {
                packet.flip();
                send(packet);
                mOnEstablishListener.onByteOut(length);
                idle = false;
            }
            length = receive(packet);
            if (length > 0) {
                idle = false;
                if (packet.get(0) != 0) {
                    out.write(packet);
                    mOnEstablishListener.onByteIn(length);
                }
            }
            if (idle) {
                Thread.sleep(IDLE_INTERVAL_MS);
            }
        }
    }

    private void send(ByteBuffer message) throws IOException, InterruptedException {
        if (mUdp != null) {
            mUdp.write(message);
            return;
        }
        ByteBuffer frame = ByteBuffer.allocate(2 + message.remaining());
        frame.putShort((short) message.remaining()).put(message);
        frame.flip();
        while (frame.hasRemaining()) {
            if (mTcp.write(frame) == 0) {
                Thread.sleep(1);
            }
        }
    }

    /**
     * Puts the next whole message from the server into message, flipped for reading, and returns
     * its length; 0 when none has arrived yet.
     */
    private int receive(ByteBuffer message) throws IOException {
        message.clear();
        if (mUdp != null) {
            int length = mUdp.read(message);
            message.flip();
            return length;
        }
        if (mTcp.read(mStream) < 0) {
            throw new EOFException("the server closed the connection");
        }
        int length = mStream.position() >= 2 ? mStream.getShort(0) & 0xFFFF : -1;
        if (length < 0 || mStream.position() < 2 + length) {
            message.flip();
            return 0;
        }
        mStream.flip();
        mStream.position(2);
        int received = mStream.limit();
        mStream.limit(2 + length);
        message.put(mStream);
        mStream.limit(received);
        mStream.compact();
        message.flip();
        return length;
    }

    private void log(int type, String text) {
        MyDatabaseHelper.getInstance(mService).addLog(type, text);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
