/*
 * Tests BluguardProtocol at the byte level: the frame builders, a parser that splits and joins
 * frames across reads, AlarmStatus decoding of a 32-byte status frame, and reply checks keyed by
 * command. Two tests connect the singleton over a loopback socket to a FakePanel, and another
 * feeds bytes straight to onBytesReceived. A recorder proxy flattens every callback into one list:
 * each method name followed by its arguments. Assertions then compare sublists such as
 * onLoginCompleted, true, -1.
 */
package com.lorrinor.bluguardcloud16.core;

import static com.lorrinor.bluguardcloud16.host.HostSetup.endConnection;
import static com.lorrinor.bluguardcloud16.host.HostSetup.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrinor.bluguardcloud16.host.FakePanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluguardProtocolTest {

    /** A frame written as text, with \n and \r for LF and CR. */
    static byte[] frame(String text) {
        // ISO-8859-1 maps each char to exactly one byte, so \n and \r become 10 and 13, and the
        // frame's length equals the text's length.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A 32-byte status frame; zones are 16 digits, 1-8 then 9-16. */
    public static byte[] status(String command, String zones, int flag, String partitions,
                                int diagnostics, int lights1, int lights2) {
        // The pieces add up to 32 bytes: 3 + 2 command chars + "321" + 8 zones + 1 + 8 zones + 2
        // partitions + "D0LL" + CR. This puts "32" at indexes 5 and 6, where FakePanel reads a
        // frame's length. The F at 16, the D at 27 and the Ls at 29 and 30 are overwritten below.
        byte[] status = frame("\n06" + command + "321" + zones.substring(0, 8) + "F"
                + zones.substring(8) + partitions + "D0LL\r");
        status[16] = (byte) flag;
        status[27] = (byte) diagnostics;
        status[29] = (byte) lights1;
        status[30] = (byte) lights2;
        return status;
    }

    /**
     * onBytesReceived takes boxed bytes, so raw frames are copied element by element.
     */
    private static Byte[] boxed(byte[] bytes) {
        Byte[] boxed = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) boxed[i] = bytes[i];
        return boxed;
    }

    /** A callback that records each call's name and arguments. */
    private ProtocolCallback recorder(List<Object> calls) {
        // Each call appends its method name, then its arguments when there are any. Returning null
        // suits the callback methods that return nothing.
        return (ProtocolCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ProtocolCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (args != null) calls.addAll(Arrays.asList(args));
                    return null;
                });
    }

    /** Runs the main looper's tasks for the given time. */
    private static void runFor(long millis) throws InterruptedException {
        // Waits by wall-clock time while still draining the main looper, so the protocol's posted
        // work keeps running during the pause.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private final BluguardProtocol protocol = BluguardProtocol.getInstance();

    @Test
    public void buildersGiveTheFramesOfTheTable() {
        AlarmStatus status = new AlarmStatus(status(">A", "0000000000000000", 0x66, "00", 0, 0, 0), ">A");
        // A frame is LF, "06", a two-char command and a two-digit total length. The login frame is
        // 13 bytes, with the code at bytes 8 to 11, where FakePanel reads it.
        assertArrayEquals(frame("\n06*@1311234\r"), protocol.getLoginMessage("1234").parameter);
        assertArrayEquals(frame("\n06*Q1001\r"), protocol.getArmAlarmMessage(status, 1).parameter);
        assertArrayEquals(frame("\n06*Q1002\r"), protocol.getArmAlarmMessage(status, 2).parameter);
        assertArrayEquals(frame("\n06*A1314321\r"), protocol.getDisarmAlarmMessage(status, "4321").parameter);
        assertArrayEquals(frame("\n06*X1002\r"), protocol.getDisarmPartitionMessage(status, 2).parameter);
        assertArrayEquals(frame("\n06*H090\r"), protocol.getSosAlarmMessage(status).parameter);
        assertArrayEquals(frame("\n06*E090\r"), protocol.getEventMessage().parameter);
        assertArrayEquals(frame("\n06*K090\r"), protocol.getAcknowledgementMessage().parameter);

        // Lights 1, 3 and 16 set bits 0 and 2 of the first mask byte (0x05) and bit 7 of the
        // second (0x80).
        status.lightsStatus[0].status = 1;
        status.lightsStatus[2].status = 1;
        status.lightsStatus[15].status = 1;
        assertArrayEquals(new byte[]{10, '0', '6', '*', 'V', '1', '1', '0', 0x05, (byte) 0x80, 13},
                protocol.getToggleHAMessage(status).parameter);
        // Only zones with status 3 set a bit. Partition 1 zone 2 gives 0x02 in the first byte,
        // zone 3 with status 1 adds nothing, and partition 2 zone 1 gives 0x01 in the second.
        status.partition1ZoneStatus[1].status = 3;
        status.partition1ZoneStatus[2].status = 1;
        status.partition2ZoneStatus[0].status = 3;
        assertArrayEquals(new byte[]{10, '0', '6', '*', 'B', '1', '1', '0', 0x02, 0x01, 13},
                protocol.getToggleStatusMessage(status).parameter);
    }

    @Test
    public void framesAreSplitAndJoinedAcrossReads() {
        byte[] reply = frame("\n06*Q091\r");
        byte[] status = status(">A", "0000000000000000", 0x55, "00", 0, 13, 10);
        byte[] both = Arrays.copyOf(reply, reply.length + status.length);
        System.arraycopy(status, 0, both, reply.length, status.length);

        // A reply followed by a status in one read must come back as two messages, in order.
        List<BluguardMessage> messages = protocol.parseBytesToMessage(both);
        assertEquals(2, messages.size());
        assertEquals("*Q", messages.get(0).command);
        assertArrayEquals(status, messages.get(1).parameter);

        // The first 20 bytes of a status make no message; the parser keeps them, and the remaining
        // 12 complete the whole 32-byte frame.
        assertTrue(protocol.parseBytesToMessage(Arrays.copyOf(status, 20)).isEmpty());
        messages = protocol.parseBytesToMessage(Arrays.copyOfRange(status, 20, 32));
        assertEquals(1, messages.size());
        assertArrayEquals(status, messages.get(0).parameter);

        // Three bytes stop before the length digits at indexes 5 and 6 are known, yet the frame is
        // still joined with the next read.
        assertTrue(protocol.parseBytesToMessage(Arrays.copyOf(reply, 3)).isEmpty());
        messages = protocol.parseBytesToMessage(Arrays.copyOfRange(reply, 3, 9));
        assertEquals(1, messages.size());
        assertArrayEquals(reply, messages.get(0).parameter);
    }

    @Test
    public void alarmStatusReadsAStatusFrame() {
        // Partition 2's zones are the last eight digits "00003210", so its index 5 is 2 (Alarm)
        // and index 6 is 1 (Open).
        AlarmStatus status = new AlarmStatus(
                status("!A", "0123000000003210", 0x55, "13", 0b1010101, 0x81, 0x01), "!A");
        assertEquals("Close", status.partition1ZoneStatus[0].toString());
        assertEquals("Bypassed", status.partition1ZoneStatus[3].toString());
        assertEquals("Alarm", status.partition2ZoneStatus[5].toString());
        assertEquals("Open", status.partition2ZoneStatus[6].toString());
        assertFalse(status.isPartitioned);
        assertEquals("Armed", status.partition1Status.toString());
        assertEquals("Alarms", status.partition2Status.toString());
        assertEquals("OK Fail OK OK OK Fail Fail", status.systemDiagnostic.toString());
        // Seven words are printed even from three entries: the null entry and the ones past the
        // end show as Fail.
        assertEquals("OK Fail OK Fail Fail Fail Fail", new SystemDiagnostic(
                new SystemStatus[]{new SystemStatus(1), null, new SystemStatus(1)}).toString());
        // Light bytes 0x81 and 0x01 set lights 1 and 8 from the first byte and light 9 from the
        // second, with bit 0 as each byte's lowest light.
        assertEquals(1, status.lightsStatus[0].status);
        assertEquals(1, status.lightsStatus[7].status);
        assertEquals(1, status.lightsStatus[8].status);
        assertEquals(0, status.lightsStatus[9].status);

        // The flag byte decides partitioning here: 0x66 and 0x03 give true, and 0x02 gives false.
        assertTrue(new AlarmStatus(status("#A", "0000000000000000", 0x66, "00", 0, 0, 0), "#A").isPartitioned);
        assertTrue(new AlarmStatus(status(">A", "0000000000000000", 0x03, "00", 0, 0, 0), ">A").isPartitioned);
        assertFalse(new AlarmStatus(status(">A", "0000000000000000", 0x02, "00", 0, 0, 0), ">A").isPartitioned);

        byte[] armed = status(">A", "1111111111111111", 0x66, "11", 0x7F, 0xFF, 0xFF);
        // A frame cut to 30 bytes and a frame under command *A are both ignored; every field keeps
        // its default even though the bytes say armed.
        for (AlarmStatus untouched : new AlarmStatus[]{
                new AlarmStatus(Arrays.copyOf(armed, 30), ">A"), new AlarmStatus(armed, "*A")}) {
            assertEquals("Disarmed", untouched.partition1Status.toString());
            assertEquals("Close", untouched.partition1ZoneStatus[0].toString());
            assertFalse(untouched.isPartitioned);
            assertEquals(0, untouched.lightsStatus[0].status);
        }
    }

    @Test
    public void repliesAreFoundUnderTheirRequestsCommand() {
        byte[] status = status(">A", "0000000000000000", 0x55, "00", 0, 0, 0);
        // Each check returns a pair: whether the request succeeded (last digit 1) and whether the
        // frame answers that command at all. A status frame is neither.
        assertArrayEquals(new boolean[]{true, true}, protocol.isAlarmToggled(frame("\n06*A091\r")));
        assertArrayEquals(new boolean[]{false, true}, protocol.isAlarmToggled(frame("\n06*A090\r")));
        assertArrayEquals(new boolean[]{false, false}, protocol.isAlarmToggled(status));
        assertArrayEquals(new boolean[]{true, true}, protocol.isPartitionAlarmToggled(frame("\n06*X091\r")));
        assertArrayEquals(new boolean[]{false, true}, protocol.isHAToggled(frame("\n06*V090\r")));
        // A *B reply is not an HA reply, so both flags are false.
        assertArrayEquals(new boolean[]{false, false}, protocol.isHAToggled(frame("\n06*B091\r")));
        assertArrayEquals(new boolean[]{true, true}, protocol.isStatusToggled(frame("\n06*B091\r")));
        assertArrayEquals(new boolean[]{false, true}, protocol.isLoginSucceeded(frame("\n06*@090\r")));

        // A *! frame counts as an error reply; an ordinary *Z reply does not.
        assertTrue(protocol.isErroneous(frame("\n06*!160*Z00000\r")));
        assertFalse(protocol.isErroneous(frame("\n06*Z090\r")));
    }

    @Test
    public void logsInWhenTheFirstStatusArrivesThenReportsEachPoll() throws Exception {
        List<Object> calls = new ArrayList<>();
        ProtocolCallback host = recorder(calls);
        FakePanel panel = new FakePanel(status(">A", "0000000000000000", 0x55, "10", 0, 0, 0), "1234");
        try {
            protocol.loginPassword = "1234";
            protocol.setProtocolCallBack(host);
            protocol.connect("127.0.0.1", panel.port(), 5);
            waitFor(() -> calls.contains("onStatusPollCompleted"));

            // The first frame the panel receives is the login.
            assertArrayEquals(frame("\n06*@1311234\r"), panel.received().get(0));
            // The first three entries are the method and its two arguments: success true and -1.
            assertEquals(Arrays.asList("onLoginCompleted", true, -1), calls.subList(0, 3));
            // The AlarmStatus argument directly follows the method name in the call list.
            AlarmStatus polled = (AlarmStatus) calls.get(calls.indexOf("onStatusPollCompleted") + 1);
            assertEquals("Armed", polled.partition1Status.toString());
            assertTrue(protocol.isLoggedInAndConnected());
        } finally {
            endConnection(panel);
        }
    }

    @Test
    public void aRefusedLoginIsNotSentAgainAndAClosedConnectionIsReported() throws Exception {
        List<Object> calls = new ArrayList<>();
        FakePanel panel = new FakePanel(status(">A", "0000000000000000", 0x55, "00", 0, 0, 0), "1234");
        try {
            protocol.loginPassword = "9999";
            protocol.setProtocolCallBack(recorder(calls));
            protocol.connect("127.0.0.1", panel.port(), 5);
            waitFor(() -> calls.contains("onLoginCompleted"));
            assertEquals(Arrays.asList("onLoginCompleted", false, 0), calls.subList(0, 3));
            // Counting logins after 300 ms and again 500 ms later checks that no further login is
            // sent after a refusal.
            runFor(300);
            long logins = panel.received().stream().filter(frame -> frame[4] == '@').count();
            runFor(500);
            assertEquals(logins, panel.received().stream().filter(frame -> frame[4] == '@').count());

            // Closing the panel ends the socket, which must be reported as a dropped connection.
            panel.close();
            waitFor(() -> calls.contains("onConnectionDropError"));
        } finally {
            endConnection(panel);
        }
    }

    @Test
    public void aRefusedPartitionDisarmIsReportedAndANewConnectionHasNoRequestPending() {
        List<Object> calls = new ArrayList<>();
        byte[] status = status(">A", "0000000000000000", 0x66, "10", 0, 0, 0);
        protocol.loginPassword = "1234";
        protocol.setProtocolCallBack(recorder(calls));
        // No socket here: a successful login reply and then a partitioned status give the disarm a
        // status to build on.
        protocol.onBytesReceived(boxed(frame("\n06*@091\r")));
        protocol.onBytesReceived(boxed(status));
        protocol.startDisarmPartitionAlarm("1234", 1);
        // A *X reply ending in 0 refuses the disarm and is reported as false with -1.
        protocol.onBytesReceived(boxed(frame("\n06*X090\r")));
        assertEquals(Arrays.asList("onToggleAlarmCompleted", false, -1), calls.subList(calls.size() - 3, calls.size()));

        // This second disarm is left unanswered when disconnect is called, so the instance fetched
        // next must not take the following status as its reply.
        protocol.startDisarmPartitionAlarm("1234", 1);
        protocol.disconnect();
        BluguardProtocol next = BluguardProtocol.getInstance();
        next.loginPassword = "1234";
        next.setProtocolCallBack(recorder(calls));
        next.onBytesReceived(boxed(frame("\n06*@091\r")));
        next.onBytesReceived(boxed(status));
        // size-2 is the last method name, because its AlarmStatus argument follows it, so the
        // status was reported as a poll.
        assertEquals("onStatusPollCompleted", calls.get(calls.size() - 2));
        next.disconnect();
    }
}
