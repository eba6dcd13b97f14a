/*
 * Serves one client on a loopback port the system picks. One thread accepts the client, starts a
 * writer that sends the status every 100 ms, then reads frames. Reading stops when the stream ends
 * or a byte other than LF begins a frame. Both writers lock the output stream, so a login reply
 * never splits a status frame.
 */
package com.lorrinor.bluguardcloud16.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A scripted panel for tests: one client, the given status frame every 100 ms, a login reply
 * checked against the code, and every other frame only recorded, never answered.
 */
public class FakePanel implements AutoCloseable {
    private final ServerSocket server;
    private final List<byte[]> received = new ArrayList<>();
    private Socket client;

    public FakePanel(byte[] status, String code) throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                client = server.accept();
                OutputStream out = client.getOutputStream();
                new Thread(() -> {
                    try {
                        while (true) {
                            synchronized (out) { out.write(status); }
                            Thread.sleep(100);
                        }
                    } catch (IOException | InterruptedException ignored) {
                    }
                }).start();
                InputStream in = client.getInputStream();
                // Every frame starts with LF (10); anything else, including -1 at end of stream,
                // ends the loop.
                while (in.read() == 10) {
                    byte[] frame = new byte[7];
                    frame[0] = 10;
                    in.readNBytes(frame, 1, 6);
                    // Digits 5 and 6 give the whole frame's length. A login frame "\n06*@13…" is
                    // resized to 13 bytes, and its remaining 6 bytes are read next.
                    frame = Arrays.copyOf(frame, Integer.parseInt(new String(frame, 5, 2)));
                    in.readNBytes(frame, 7, frame.length - 7);
                    synchronized (received) { received.add(frame); }
                    // Only logins are answered: bytes 8 to 11 are compared with the code, and the
                    // 9-byte reply ends in '1' on a match, '0' otherwise.
                    if (frame[4] == '@') {
                        boolean right = new String(frame, 8, 4).equals(code);
                        synchronized (out) { out.write(new byte[]{10, '0', '6', '*', '@', '0', '9', (byte) (right ? '1' : '0'), 13}); }
                    }
                }
            } catch (IOException ignored) {
            }
        }).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The frames received so far, in order. */
    public List<byte[]> received() {
        // Hands out a copy taken under the lock, so callers can stream over it while the reader
        // keeps adding.
        synchronized (received) { return new ArrayList<>(received); }
    }

    @Override
    public void close() throws IOException {
        // Closing both sockets makes the reader and writer threads fail with IOException and end.
        server.close();
        if (client != null) client.close();
    }
}
