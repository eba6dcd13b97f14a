// Stand-in for the alarm panel, which is a device: a plain program that plays it over TCP on
// 127.0.0.1 only, keeping the panel's state and answering every request from that state.
// Run: java stubs/Panel.java --port N --code NNNN [--partitioned] [--zones <16 digits 0-3>]
//      [--partitions <2 digits 0-3>]
// --port 0 takes a free port; the first line printed names the port taken.

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;

/**
 * Each accepted connection gets two threads, one that reads frames and writes back whatever answer
 * builds, and one that writes a status frame every half second until the socket is closed. All
 * connections share a single Panel, so its zones, partitions, lights and log are one state for
 * every client. answer and status are synchronized on it, so a status frame is never built while a
 * request is changing that state.
 */
public class Panel {
    private static final int LF = 10, CR = 13;

    private final String code;
    private final boolean partitioned;
    // Zones 1-16 and partitions 1-2 as the status frame carries them: '0' to '3'.
    private final byte[] zones = "0000000000000000".getBytes();
    private final byte[] partitions = "00".getBytes();
    private int lightsLow, lightsHigh;
    // 20 log slots of day, month, hour, minute (BCD) and event code; 0xFF marks an empty slot.
    private final byte[][] log = new byte[20][];
    private int nextWrite, nextRead;

    Panel(String code, boolean partitioned, String zoneDigits, String partitionDigits) {
        this.code = code;
        this.partitioned = partitioned;
        if (zoneDigits != null) System.arraycopy(zoneDigits.getBytes(), 0, zones, 0, 16);
        if (partitionDigits != null) System.arraycopy(partitionDigits.getBytes(), 0, partitions, 0, 2);
        for (int i = 0; i < log.length; i++) log[i] = new byte[]{-1, -1, -1, -1, -1};
    }

    public static void main(String[] args) throws IOException {
        int port = -1;
        String code = null, zoneDigits = null, partitionDigits = null;
        boolean partitioned = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--code": code = args[++i]; break;
                case "--partitioned": partitioned = true; break;
                case "--zones": zoneDigits = args[++i]; break;
                case "--partitions": partitionDigits = args[++i]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (port < 0 || code == null || !code.matches("[0-9]{4}")
                || (zoneDigits != null && !zoneDigits.matches("[0-3]{16}"))
                || (partitionDigits != null && !partitionDigits.matches("[0-3]{2}"))) {
            System.err.println("usage: java stubs/Panel.java --port N --code NNNN [--partitioned]"
                    + " [--zones <16 digits 0-3>] [--partitions <2 digits 0-3>]");
            System.exit(2);
        }
        Panel panel = new Panel(code, partitioned, zoneDigits, partitionDigits);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("panel listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> panel.serve(client)).start();
        }
    }

    /** Sends a status frame at once and every half second, and answers what the client sends. */
    private void serve(Socket client) {
        Thread poller = new Thread(() -> {
            try {
                while (!client.isClosed()) {
                    send(client, status());
                    Thread.sleep(500);
                }
            } catch (IOException | InterruptedException e) {
                close(client);
            }
        });
        poller.start();
        try {
            InputStream in = client.getInputStream();
            byte[] frame;
            while ((frame = readFrame(in)) != null) {
                byte[] reply = answer(frame);
                if (reply != null) send(client, reply);
            }
        } catch (IOException e) {
            // the client went away
        }
        close(client);
    }

    private static void close(Socket client) {
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }

    private static void send(Socket client, byte[] frame) throws IOException {
        OutputStream out = client.getOutputStream();
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /** One frame: LF, "06", two command bytes, two length digits, the body, CR. */
    private static byte[] readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) return null;
        } while (b != LF);
        byte[] head = new byte[7];
        head[0] = LF;
        if (!readFully(in, head, 1, 6)) return null;
        int length;
        try {
            length = Integer.parseInt(new String(head, 5, 2));
        } catch (NumberFormatException e) {
            return head;
        }
        byte[] frame = new byte[Math.max(length, 7)];
        System.arraycopy(head, 0, frame, 0, 7);
        return readFully(in, frame, 7, frame.length - 7) ? frame : null;
    }

    private static boolean readFully(InputStream in, byte[] into, int offset, int count) throws IOException {
        while (count > 0) {
            int n = in.read(into, offset, count);
            if (n < 0) return false;
            offset += n;
            count -= n;
        }
        return true;
    }

    private synchronized byte[] answer(byte[] request) {
        String command = new String(request, 3, 2);
        switch (command) {
            case "*@":
                return reply(command, new String(request, 8, 4).equals(code));
            case "*Q": {
                int partition = request[8] - '1';
                partitions[partition] = '1';
                record(partition == 0 ? 0x30 : 0x40);
                return reply(command, true);
            }
            case "*A": {
                boolean right = new String(request, 8, 4).equals(code);
                if (right) {
                    partitions[0] = '0';
                    partitions[1] = '0';
                    record(0x50);
                }
                return reply(command, right);
            }
            case "*X": {
                int partition = request[8] - '1';
                partitions[partition] = '0';
                record(partition == 0 ? 0x50 : 0x60);
                return reply(command, true);
            }
            case "*H":
                partitions[0] = '2';
                partitions[1] = '2';
                record(0x92);
                return frame("*H", new byte[]{'1', '0'});
            case "*V":
                lightsLow = request[8] & 0xFF;
                lightsHigh = request[9] & 0xFF;
                return reply(command, true);
            case "*B": {
                int mask = (request[8] & 0xFF) | (request[9] & 0xFF) << 8;
                for (int zone = 0; zone < 16; zone++) {
                    boolean bypass = (mask >> zone & 1) == 1;
                    if (bypass && zones[zone] != '3') {
                        zones[zone] = '3';
                        record(0x70 + zone);
                    } else if (!bypass && zones[zone] == '3') {
                        zones[zone] = '0';
                    }
                }
                return reply(command, true);
            }
            case "*E": {
                byte[] slot = log[nextRead];
                nextRead = (nextRead + 1) % log.length;
                return frame("*E", new byte[]{'1', slot[0], slot[1], slot[2], slot[3], slot[4]});
            }
            case "*K":
                return null;
            default: {
                byte[] body = new byte[8];
                body[0] = '0';
                body[1] = request[3];
                body[2] = request[4];
                for (int i = 3; i < body.length; i++) body[i] = '0';
                return frame("*!", body);
            }
        }
    }

    private void record(int event) {
        LocalDateTime now = LocalDateTime.now();
        log[nextWrite] = new byte[]{bcd(now.getDayOfMonth()), bcd(now.getMonthValue()),
                bcd(now.getHour()), bcd(now.getMinute()), (byte) event};
        nextWrite = (nextWrite + 1) % log.length;
    }

    private static byte bcd(int value) {
        return (byte) ((value / 10) << 4 | value % 10);
    }

    private static byte[] reply(String command, boolean done) {
        return frame(command, new byte[]{(byte) (done ? '1' : '0')});
    }

    private synchronized byte[] status() {
        byte[] body = new byte[24];
        body[0] = '1';
        System.arraycopy(zones, 0, body, 1, 8);
        body[9] = (byte) (partitioned ? 0x66 : 0x55);
        System.arraycopy(zones, 8, body, 10, 8);
        body[18] = partitions[0];
        body[19] = partitions[1];
        body[20] = 0x7F;
        body[21] = '0';
        body[22] = (byte) lightsLow;
        body[23] = (byte) lightsHigh;
        return frame(">A", body);
    }

    /** LF, "06", the command, the whole length in two digits, the body, CR. */
    private static byte[] frame(String command, byte[] body) {
        byte[] frame = new byte[body.length + 8];
        frame[0] = LF;
        frame[1] = '0';
        frame[2] = '6';
        frame[3] = (byte) command.charAt(0);
        frame[4] = (byte) command.charAt(1);
        frame[5] = (byte) ('0' + frame.length / 10);
        frame[6] = (byte) ('0' + frame.length % 10);
        System.arraycopy(body, 0, frame, 7, body.length);
        frame[frame.length - 1] = CR;
        return frame;
    }
}
