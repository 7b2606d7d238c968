package net.openvpn.openvpn;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the OpenVPN engine, which is not served: it opens a TCP link to the profile's
 * server and port and reads from it, counting the bytes, until either side closes it. No tunnel
 * is built.
 */
public class OpenVpnClient {
    private final Socket socket = new Socket();
    private volatile long bytesRead;

    public void connect(String server, int port) throws IOException {
        socket.connect(new InetSocketAddress(server, port));
    }

    /**
     * Blocks until the server closes the link, or throws once close() has been called.
     */
    public void read() throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            bytesRead += n;
        close();
    }

    public boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
