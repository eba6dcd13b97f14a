/*
 * Connects to an alarm panel over TCP, exchanges framed command messages with it, and reports the
 * results to a ProtocolCallback host. One shared instance owns the socket and a queue of outgoing
 * frames, which the background ReceiverTask writes before each blocking read. Bytes the task reads
 * are published to the main thread, where parseBytesToMessage splits them into frames, keeping
 * partial frames between calls. onBytesReceived then starts or retries login, rebuilds the alarm
 * status and checks each pending request against the replies. Each start method queues a frame and
 * sets a flag, most also posting a timeout; the matching complete method clears the flag,
 * acknowledges, cancels the timeout and calls the host.
 */
package com.lorrinor.bluguardcloud16.core;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BluguardProtocol {
    // Filled on the main thread and emptied by the reader thread, so it is synchronized.
    public List<byte[]> dataQueue = Collections.synchronizedList(new LinkedList<>());
    /**
     * connect stores an unconnected socket here and the background task replaces it with the one
     * it connects, so isConnected stays false, and sendBytesToHost drops frames, until that
     * connect succeeds.
     */
    private Socket socket;
    private ReceiverTask receiverTask;

    /**
     * Created by getInstance with the no-argument Handler constructor, so it posts to the looper
     * of the thread that first calls getInstance; the timeout runnables below run there.
     */
    private Handler timeoutHandler;
    /**
     * Each timeout runnable is created once and reused, so removeCallbacks in the matching
     * complete method can cancel the exact runnable that was posted.
     */
    private Runnable timeoutToggleHA;
    private Runnable timeoutToggleStatus;
    private Runnable timeoutDisarmAlarm;
    private Runnable timeoutArmAlarm;
    private Runnable timeoutDisarmPartitionAlarm;

    /**
     * Holds the latest status-toggle reply only while a toggle is pending; completion and timeout
     * both reset it to null.
     */
    private BluguardMessage toggleStatusMessage;

    /**
     * Each flag is set by its start method and cleared by its complete method or timeout; the
     * check methods called from onBytesReceived act only while their flag is set.
     */
    private boolean isSosAlarm;
    private boolean isArmingAlarm;
    private boolean isDisarmingAlarm;
    private boolean isDisarmingPartitionAlarm;
    private boolean isDisarmingSosAlarm;
    private boolean isTogglingHA;
    private boolean isTogglingStatus;
    private boolean isRetrievingEvent;

    private boolean isLogining;
    /**
     * Each state array saves a request's arguments and a snapshot of currentAlarmStatus taken when
     * the frame was sent, so a check can resend the request or detect that the status changed. The
     * arm and SOS arrays hold [option, status]; the disarm arrays hold [code, option or partition,
     * status]; the toggle arrays hold [requested status, status].
     */
    private Object[] loginState;
    private Object[] sosAlarmState;
    private Object[] armAlarmState;
    private Object[] disarmAlarmState;
    private Object[] disarmPartitionAlarmState;
    private Object[] toggleHAState;
    private Object[] toggleStatusState;

    /**
     * Taken from the two length digits of the last frame header; if those digits do not parse, the
     * previous value stays in force.
     */
    int expectedLength;
    private BluguardMessage statusMessage;
    /**
     * Survives batches with no status frame, so a new AlarmStatus can still be built from the last
     * one received.
     */
    private BluguardMessage lastStatusMessage;
    private AlarmStatus currentAlarmStatus;

    private String modelType;
    /**
     * Keeps the last model prefix seen, because modelType is only overwritten when a later batch
     * contains a status frame.
     */
    private String confirmedModelType;
    public String loginPassword;

    /**
     * Bytes collected so far for the frame in msgRaw; a frame can only close once this reaches
     * expectedLength.
     */
    int msgLength;
    private static BluguardProtocol instance;

    private boolean isLoggedIn = false;
    private ProtocolCallback host;
    /**
     * In seconds; every postDelayed multiplies it by 1000, so the default gives a 10000 ms
     * deadline.
     */
    private int protocolTimeOut = 10;
    private int retrieveEventCounter = 0;
    /**
     * Successful event replies in the current retrieval; completeGetEvent ends the retrieval when
     * this reaches 20.
     */
    private int countEvent = 0;

    /**
     * Set by any login reply, even when no login is pending, which stops onBytesReceived from
     * starting a new login.
     */
    private boolean gotLoginReply = false;
    private boolean gotEventReply = false;

    /**
     * msgRaw and isTracking carry a frame that is partly received from one parseBytesToMessage
     * call to the next.
     */
    List<Byte> msgRaw = new ArrayList<>();
    boolean isTracking = false;
    // The start of a frame whose header ran past the end of the last read
    private byte[] headerPart = new byte[0];

    private BluguardProtocol() {
        super();
    }

    /**
     * disconnect sets instance to null, so the next call builds a fresh object with an empty state
     * and a new Handler; the host and loginPassword must then be set again on it.
     */
    public static BluguardProtocol getInstance() {
        if(instance == null){
            instance = new BluguardProtocol();
            instance.isLoggedIn = false;
            instance.timeoutHandler = new Handler();
        }

        return instance;
    }

    public void setProtocolCallBack(ProtocolCallback host)
    {
        this.host = host;
    }

    /**
     * Returns at once; the connect happens on the task's background thread, and a failure reaches
     * the host through onPostExecute as onConnectError or onConnectionDropError.
     */
    public void connect(String ip, int port, int connectTimeout)
    {
        socket = new Socket();
        receiverTask = new ReceiverTask(ip, port, connectTimeout);
        receiverTask.execute();
    }

    /**
     * True once a status frame with one of the three model prefixes has arrived; modelType is only
     * ever assigned these same literals.
     */
    public boolean isCorrectBoard() {
        return this.modelType == ">A" ||
                this.modelType == "!A" ||
                this.modelType == "#A";
    }

    public boolean isConnected()
    {
        return (socket != null && socket.isConnected());
    }

    public boolean isLoggedInAndConnected()
    {
        return isConnected() && isLoggedIn;
    }

    private void closeSocket()
    {
        try
        {
            if (socket != null) socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: the task is cancelled, the socket is closed to end its blocked read, then
     * pending timeouts and queued frames are dropped so nothing fires or is sent afterward.
     */
    public void disconnect() {
        if (receiverTask != null)
        {
            receiverTask.cancel(true);
            receiverTask = null;
        }
        // Closing the socket ends a read that is blocked waiting for the panel
        closeSocket();
        timeoutHandler.removeCallbacksAndMessages(null);
        dataQueue.clear();
        isLoggedIn = false;

        gotLoginReply = false;
        gotEventReply = false;

        // Clears the singleton, so later getInstance calls return a new instance rather than this
        // one.
        instance = null;
    }


    /**
     * Runs on the main thread through onProgressUpdate, once for each batch of bytes the reader
     * publishes.
     */
    protected void onBytesReceived(Byte[] data)
    {
        // The panel's first transmission starts the login, so loginPassword must hold at least
        // four characters before connect is called.
        if (!isLoggedIn && !isLogining && !gotLoginReply)
        {
            startLogin(loginPassword);
        }

        List<BluguardMessage> bluguardMessages = parseBytesToMessage(data);
        // An empty list means the batch held only part of a frame; the parser keeps that part for
        // the next batch.
        if (bluguardMessages == null || bluguardMessages.isEmpty())
        {
            return;
        }

        BluguardMessage[] messages = bluguardMessages.toArray(new BluguardMessage[bluguardMessages.size()]);

        // A batch containing a 16-byte "*!" frame is only acknowledged; none of the reply handling
        // below runs for it.
        if (messages.length > 0 && isErroneous(messages)) {
            System.out.println("ProblemYes");
            acknowledgeReceived();
        }

        if (messages.length > 0 && !isErroneous(messages))
        {
            // While an event retrieval is running, every good batch queues a request for the next
            // event.
            if (isRetrievingEvent){ startGetEvent();}
            BluguardMessage loginMessage = findMessageInArray(messages, "*@", 9);
            if (loginMessage != null)
            {
                gotLoginReply = true;
                if (isLogining) {
                    System.out.println("Login Reply Received.");
                    completeLogin(loginMessage);
                }
            }

            // The three prefixes are tried in order and the first one found wins; a batch holding
            // both ">A" and "#A" frames sets modelType to ">A".
            statusMessage = findMessageInArray(messages, ">A", 32);
            if (statusMessage != null) { modelType = ">A"; }
            else {
                statusMessage = findMessageInArray(messages, "!A", 32);
                if (statusMessage != null) { modelType = "!A"; }
                else {
                    statusMessage = findMessageInArray(messages, "#A", 32);
                    if (statusMessage != null) { modelType = "#A"; }
                }
            }

            if (statusMessage != null) {
                System.out.println("Update 12");
                lastStatusMessage = statusMessage;
            }

            if (modelType != null)
            {
                confirmedModelType = modelType;
            }

            System.out.println("MSG1 : " + lastStatusMessage);
            System.out.println("MSG2 : " + confirmedModelType);

            // A new AlarmStatus is built for every good batch once a status frame and model are
            // known, even when this batch brought no new status frame.
            if(lastStatusMessage != null && confirmedModelType != null)
            {
                System.out.println("Polling successed!");
                currentAlarmStatus = new AlarmStatus(lastStatusMessage, confirmedModelType);
            }

            if (isLoggedIn)
            {
                // The host receives the status on every good batch after login; it is null until a
                // status frame has been seen.
                host.onStatusPollCompleted(currentAlarmStatus);

                checkSosAlarmStatus(messages);

                checkArmAlarmStatus(messages);

                checkDisarmSosAlarmStatus(messages);

                checkTogglingHA(messages);

                checkTogglingStatus(messages);

                checkEvent(messages);

                // Only one disarm check runs per batch, chosen by whether the panel reports
                // partitions, so a pending disarm of the other kind is not examined here.
                if (currentAlarmStatus != null) {
                    if (currentAlarmStatus.isPartitioned) {
                        checkDisarmPartitionAlarmStatus(messages);
                    } else {
                        checkDisarmAlarmStatus(messages);
                    }
                }
            }

            else
            {
                // Before login, every good batch that lacks a login reply leads checkLoginStatus
                // to resend the login frame.
                checkLoginStatus();
            }
        }
    }

    /**
     * A 10-byte "*H" reply completes the SOS request. Without one, a change in partition status
     * from the snapshot also counts as completion; otherwise the batch is acknowledged and the SOS
     * frame is sent again with a fresh snapshot.
     */
    public void checkSosAlarmStatus(BluguardMessage[] messages) {
        BluguardMessage msg = findMessageInArray(messages, "*H", 10);
        if (msg != null)
        {
            if (isSosAlarm)
            {
                Log.d("SosAlarm", "reply received");
                acknowledgeReceived();
                completeSosAlarm(msg);
            }
        }
        else
        {
            if (isSosAlarm)
            {
                if (!AlarmStatus.isPartitionStatusEqual((AlarmStatus) sosAlarmState[1], currentAlarmStatus))
                {
                    Log.d("SosAlarm", "Sos Alarm Status Received.");
                    acknowledgeReceived();
                    completeSosAlarm(null);
                }

                else
                {
                    Log.d("SosAlarm", "Sos Alarm Reply Not Received.");
                    acknowledgeReceived();
                    startSosAlarm((int) sosAlarmState[0]);
                }
            }
        }
    }

    /**
     * Follows the SOS pattern with a 9-byte "*Q" reply. The resend goes through startArmAlarm,
     * which posts a timeout only while the flag is clear, so the first deadline still applies.
     */
    public void checkArmAlarmStatus(BluguardMessage[] messages) {
        BluguardMessage msg = findMessageInArray(messages, "*Q", 9);
        if (msg != null)
        {
            if (isArmingAlarm)
            {
                Log.d("ArmAlarm", "reply received");
                acknowledgeReceived();
                completeArmAlarm(msg);
            }
        }
        else
        {
            if (isArmingAlarm)
            {
                if (!AlarmStatus.isPartitionStatusEqual((AlarmStatus) armAlarmState[1], currentAlarmStatus))
                {
                    Log.d("ArmAlarm", "Arm Alarm Status Received.");
                    acknowledgeReceived();
                    completeArmAlarm(null);
                }

                else
                {
                    Log.d("ArmAlarm", "Arm Alarm Reply Not Received.");
                    acknowledgeReceived();
                    startArmAlarm((int) armAlarmState[0]);
                }
            }
        }
    }

    /**
     * Unlike the arm check, this one never resends: it waits for a "*A" reply, a change in
     * partition status, or the timeout.
     */
    public void checkDisarmAlarmStatus(BluguardMessage[] messages) {
        BluguardMessage msg = findMessageInArray(messages, "*A", 9);
        if(msg != null)
        {
            if (isDisarmingAlarm)
            {
                Log.d("DisarmAlarm", "Disarm Alarm Reply Received.");
                acknowledgeReceived();
                completeDisarmAlarm(msg);
            }
        }
        else
        {
            if (isDisarmingAlarm)
            {
                if (!AlarmStatus.isPartitionStatusEqual((AlarmStatus)disarmAlarmState[2], currentAlarmStatus))
                {
                    Log.d("DisarmAlarm", "Disarm Alarm Status Received.");
                    acknowledgeReceived();
                    completeDisarmAlarm(null);
                }

                else
                {
                    Log.d("DisarmAlarm", "Disarm Alarm Reply Not Received.");
                    acknowledgeReceived();
                }
            }
        }
    }

    /**
     * Waits for a 9-byte "*X" reply or a change from the saved partition status; like the plain
     * disarm, it does not resend.
     */
    public void checkDisarmPartitionAlarmStatus(BluguardMessage[] messages) {
        BluguardMessage toggleAlarmPartitionMessage = findMessageInArray(messages, "*X", 9);
        if(toggleAlarmPartitionMessage != null)
        {
            if (isDisarmingPartitionAlarm)
            {
                Log.d("DisarmAlarm", "Disarm Partition Alarm Reply Received.");
                acknowledgeReceived();
                completeDisarmPartitionAlarm(toggleAlarmPartitionMessage);
            }
        }
        else
        {
            if (isDisarmingPartitionAlarm)
            {
                if(!AlarmStatus.isPartitionStatusEqual((AlarmStatus)disarmPartitionAlarmState[2], currentAlarmStatus))
                {
                    Log.d("DisarmAlarm", "Disarm Partition Alarm Status Received.");
                    acknowledgeReceived();
                    completeDisarmPartitionAlarm(null);
                }

                else
                {
                    Log.d("DisarmAlarm", "Disarm Partition Alarm Reply Not Received.");
                    acknowledgeReceived();
                }
            }
        }
    }

    /**
     * Matches the same "*A" reply as checkDisarmAlarmStatus and reads the shared disarmAlarmState.
     * With no timeout posted by startDisarmSosAlarm, it resends on every batch until a reply
     * arrives or the status changes.
     */
    public void checkDisarmSosAlarmStatus(BluguardMessage[] messages) {
        BluguardMessage toggleAlarmSosMessage = findMessageInArray(messages, "*A", 9);
        if(toggleAlarmSosMessage != null)
        {
            if (isDisarmingSosAlarm)
            {
                Log.d("DisarmAlarm", "Disarm Sos Alarm Reply Received.");
                acknowledgeReceived();
                completeDisarmSosAlarm(toggleAlarmSosMessage);
            }
        }
        else
        {
            if (isDisarmingSosAlarm)
            {
                if (!AlarmStatus.isPartitionStatusEqual((AlarmStatus)disarmAlarmState[2], currentAlarmStatus))
                {
                    Log.d("DisarmAlarm", "Disarm Sos Alarm Status Received.");
                    acknowledgeReceived();
                    completeDisarmSosAlarm(null);
                }

                else
                {
                    Log.d("DisarmAlarm", "Disarm Sos Alarm Reply Not Received.");
                    acknowledgeReceived();
                    startDisarmSosAlarm((String)disarmAlarmState[0], (int)disarmAlarmState[1]);
                }
            }
        }
    }

    /**
     * No acknowledgement is sent here, because completeToggleHA acknowledges. The resend passes
     * the originally requested status, and startToggleHA refreshes the snapshot in
     * toggleHAState[1].
     */
    public void checkTogglingHA(BluguardMessage[] messages) {
        BluguardMessage toggleHAMessage = findMessageInArray(messages, "*V", 9);
        if (toggleHAMessage != null)
        {
            if (isTogglingHA) {
                Log.d("TogglingHA", "Toggle HA Reply Received.");
                completeToggleHA(toggleHAMessage);
            }
        }
        else
        {
            if(isTogglingHA)
            {
                if (!AlarmStatus.isHAEqual((AlarmStatus)toggleHAState[1], currentAlarmStatus))
                {
                    Log.d("TogglingHA", "Toggle HA Status Received.");
                    completeToggleHA(null);
                }

                else
                {
                    Log.d("TogglingHA", "Toggle HA Reply Not Received.");
                    startToggleHA((AlarmStatus)toggleHAState[0]);
                }
            }
        }
    }

    /**
     * Compares the zone status through isStatusEqual rather than the partition comparison. Resends
     * keep the original requested status, and the first timeout still stands.
     */
    public void checkTogglingStatus(BluguardMessage[] messages) {
        BluguardMessage toggleStatusMessage = findMessageInArray(messages, "*B", 9);
        if (toggleStatusMessage != null)
        {
            if (isTogglingStatus) {
                Log.d("TogglingStatus", "Toggle Status Reply Received.");
                this.toggleStatusMessage = toggleStatusMessage;
                completeToggleStatus(toggleStatusMessage);
            }
        }
        else
        {
            if(isTogglingStatus)
            {
                if (!AlarmStatus.isStatusEqual((AlarmStatus)toggleStatusState[1], currentAlarmStatus))
                {
                    Log.d("TogglingStatus", "Toggle Status Status Received.");
                    completeToggleStatus(null);
                }

                else
                {
                    Log.d("TogglingStatus", "Toggle Status Status Reply Not Received.");
                    startToggleStatus((AlarmStatus)toggleStatusState[0]);
                }
            }
        }
    }

    /**
     * Any 14-byte "*E" reply is handed to completeGetEvent, even when no retrieval was started.
     */
    public void checkEvent(BluguardMessage[] messages) {
        BluguardMessage getEventMessage = findMessageInArray(messages, "*E", 14);
        if (getEventMessage != null)
        {

            Log.d("Event", "Event Reply Received.");
            completeGetEvent(getEventMessage);
        }
    }


    /**
     * Resends the login through completeLogin(null), which reads the code saved in loginState.
     */
    public void checkLoginStatus() {
        if (isLogining && !gotLoginReply)
        {
            System.out.println("Login Reply Not Received." );
            completeLogin(null);
        }
    }

    /**
     * gotLoginReply is cleared so a later batch without a reply triggers a resend. No timeout
     * bounds the login.
     */
    public void startLogin(String usercode)
    {
        BluguardMessage message = getLoginMessage(usercode);
        loginState = new Object[1];
        loginState[0] = usercode;
        sendBytesToHost(message.parameter);
        isLogining = true;

        gotLoginReply = false;
        Log.d("Protocol", "Start login: " + usercode);
    }

    public BluguardMessage getLoginMessage(String usercode)
    {
        // Frame: LF, "06", '*', '@', the length "13", '1', the 4-digit user code, CR
        byte[] bytes = new byte[13];
        bytes[0] = 10;
        bytes[12] = 13;
        bytes[1] = 48;
        bytes[2] = 54;
        bytes[3] = 42;
        bytes[4] = 64;
        bytes[5] = 49;
        bytes[6] = 51;
        bytes[7] = 49;
        // Only the first four characters are sent; a shorter code throws
        // StringIndexOutOfBoundsException, and a null code throws NullPointerException.
        for (int i = 0; i < 4; i++)
        {
            bytes[8 + i] = (byte) usercode.charAt(i);
        }
        return new BluguardMessage(bytes);
    }

    /**
     * Frames are queued only while the socket reports connected; otherwise they are dropped
     * silently. The reader writes the queue only when it comes round its loop, which is after its
     * blocking read has returned a byte.
     */
    public void sendBytesToHost(byte[] message) {
        if(isConnected()) {
            dataQueue.add(message);
        }
    }

    /**
     * Called by the arm and disarm starts: before login it tears down the connection and clears
     * the singleton.
     */
    private void checkConnection() {
        if (!isLoggedInAndConnected())
        {
            disconnect();
        }
    }

    private void completeLogin(BluguardMessage message)
    {
        if (message != null)
        {
            isLogining = false;
            acknowledgeReceived();
            loginState = null;
            int errorCode = -1;
            // Any value except 48 at index 7 counts as success; for example, a reply with 48 there
            // gives onLoginCompleted(false, 0), and the instance stays logged out.
            boolean isLoginSucceeded = message.parameter[7] != 48;

            if(!isLoginSucceeded) { errorCode = 0; }

            if (errorCode == -1) {
                host.onLoginCompleted(true, errorCode);
                isLoggedIn = true;
            }
            else {
                host.onLoginCompleted(false, errorCode);
                isLoggedIn = false;
            }
        }
        else
        {
            // A null message means a resend, using the code that startLogin saved.
            startLogin((String)loginState[0]);
        }
    }

    /**
     * Queues the 9-byte short frame with command byte 75; the complete methods and several checks
     * call it after handling a reply.
     */
    protected void acknowledgeReceived()
    {
        sendBytesToHost(getAcknowledgementMessage().parameter);
    }

    public BluguardMessage getAcknowledgementMessage()
    {
        return getShortMessage((byte) 75);
    }

    /**
     * Sets the retrieval flag, so onBytesReceived keeps requesting further events with each good
     * batch until completeGetEvent clears it.
     */
    public  void startGetEvent()
    {
        retrieveEventCounter++;
        isRetrievingEvent = true;
        BluguardMessage message = getEventMessage();
        sendBytesToHost(message.parameter);
    }

    private void completeGetEvent(BluguardMessage message)
    {
        if (message != null)
        {
            int errorCode = -1;
            boolean isGetEventSucceeded = message.parameter[7] != 48;

            if (!isGetEventSucceeded) { errorCode = 0; }

            if (errorCode == -1)
            {
                host.onGetEventCompleted(true, errorCode, message);
                countEvent++;
                // During a retrieval, successes 1 to 19 return here with no acknowledgement; the
                // 20th acknowledges, ends the retrieval and resets the count. Outside a retrieval,
                // the first success goes straight through.
                if (isRetrievingEvent && countEvent > 0 && countEvent < 20) {return;}
                acknowledgeReceived();
                isRetrievingEvent = false;
                countEvent = 0;
            }

            else
            {
                host.onGetEventCompleted(false, errorCode, message);
            }
        }
    }


    /**
     * No timeout is posted, so only a reply or a partition status change from the snapshot ends
     * the request. The option is stored only so it can be reused for a resend.
     */
    public void startSosAlarm(int sosOption)
    {
        sosAlarmState = new Object[2];
        sosAlarmState[0] = sosOption;
        sosAlarmState[1] = currentAlarmStatus;
        BluguardMessage message = getSosAlarmMessage(currentAlarmStatus);
        sendBytesToHost(message.parameter);
        isSosAlarm = true;

        Log.d("SosAlarm","Start Sos Alarm.");
    }


    /**
     * Always reports success with error code -1; the reply itself is not examined.
     */
    public void completeSosAlarm(BluguardMessage message)
    {
        isSosAlarm = false;
        acknowledgeReceived();
        Log.d("SosAlarm","Complete with succeed: " + true);
        host.onSosAlarmCompleted(true, -1);
    }

    /**
     * The timeout is posted only when no arm request is pending, so resends from
     * checkArmAlarmStatus keep the first deadline; when it fires, the runnable clears the flag and
     * reports a TimeOutType.Alarm timeout.
     */
    public void startArmAlarm(int option)
    {
        checkConnection();
        if (!isArmingAlarm)
        {
            if (timeoutArmAlarm == null)
            {
                timeoutArmAlarm = new Runnable() {
                    @Override
                    public void run() {
                        if (isArmingAlarm)
                        {
                            isArmingAlarm = false;
                            host.onRequestTimedOut(ProtocolCallback.TimeOutType.Alarm);
                        }
                    }
                };
            }
            timeoutHandler.postDelayed(timeoutArmAlarm, 1000 * protocolTimeOut);
        }
        armAlarmState = new Object[2];
        armAlarmState[0] = option;
        armAlarmState[1] = currentAlarmStatus;
        BluguardMessage message = getArmAlarmMessage(currentAlarmStatus, option);
        sendBytesToHost(message.parameter);
        isArmingAlarm = true;
        Log.d("ArmAlarm","Start Arm Alarm.");
    }

    private void completeArmAlarm(BluguardMessage message)
    {
        isArmingAlarm = false;
        acknowledgeReceived();
        // A null message means completion was inferred from a status change and counts as success;
        // a reply counts as failure only when index 7 is 48.
        boolean isArmSucceeded = message == null || message.parameter[7] != 48;
        Log.d ("ArmAlarm", "Complete with succeed: " + isArmSucceeded);
        timeoutHandler.removeCallbacks(timeoutArmAlarm);
        host.onArmingAlarmCompleted (isArmSucceeded, -1);
    }

    /**
     * Same timeout scheme as startArmAlarm, reporting TimeOutType.ToggleAlarm. The frame is built
     * from the code and current status; the option is only kept in disarmAlarmState.
     */
    public void startDisarmAlarm(String code, int option)
    {
        checkConnection();
        if (!isDisarmingAlarm)
        {
            if(timeoutDisarmAlarm == null)
            {
                timeoutDisarmAlarm = new Runnable() {
                    @Override
                    public void run() {
                        if (isDisarmingAlarm)
                        {
                            isDisarmingAlarm = false;
                            host.onRequestTimedOut(ProtocolCallback.TimeOutType.ToggleAlarm);
                        }
                    }
                };
            }
            timeoutHandler.postDelayed(timeoutDisarmAlarm, 1000 * protocolTimeOut);
        }
        disarmAlarmState = new Object[3];
        disarmAlarmState[0] = code;
        disarmAlarmState[1] = option;
        disarmAlarmState[2] = currentAlarmStatus;
        BluguardMessage message = getDisarmAlarmMessage(currentAlarmStatus, code);
        sendBytesToHost(message.parameter);
        isDisarmingAlarm = true;

        Log.d("DisarmAlarm", "Start Disarm Alarm");
    }

    /**
     * Posts no timeout and skips checkConnection; it overwrites disarmAlarmState, the same array
     * startDisarmAlarm fills.
     */
    public void startDisarmSosAlarm(String code, int option)
    {
        disarmAlarmState = new Object[3];
        disarmAlarmState[0] = code;
        disarmAlarmState[1] = option;
        disarmAlarmState[2] = currentAlarmStatus;
        BluguardMessage message = getDisarmAlarmMessage(currentAlarmStatus, code);
        sendBytesToHost(message.parameter);
        isDisarmingSosAlarm = true;

        Log.d("DisarmAlarm", "Start Disarm Sos Alarm");
    }

    /**
     * The code is saved in the state array, but the frame carries only the partition number.
     */
    public void startDisarmPartitionAlarm(String code, int partitionId)
    {
        if (currentAlarmStatus == null || !currentAlarmStatus.isPartitioned)
        {
            Log.e("DisarmPartitionAlarm", "Current alarm has no partition.");
            return;
        }

        if (!isDisarmingPartitionAlarm)
        {
            if(timeoutDisarmPartitionAlarm == null)
            {
                timeoutDisarmPartitionAlarm = new Runnable() {
                    @Override
                    public void run() {
                        if (isDisarmingPartitionAlarm)
                        {
                            isDisarmingPartitionAlarm = false;
                            host.onRequestTimedOut(ProtocolCallback.TimeOutType.ToggleAlarm);
                        }

                    }
                };
            }

            timeoutHandler.postDelayed(timeoutDisarmPartitionAlarm, 1000 * protocolTimeOut);
        }
        disarmPartitionAlarmState = new Object[3];
        disarmPartitionAlarmState[0] = code;
        disarmPartitionAlarmState[1] = partitionId;
        disarmPartitionAlarmState[2] = currentAlarmStatus;
        BluguardMessage message = getDisarmPartitionMessage(currentAlarmStatus, partitionId);
        sendBytesToHost(message.parameter);
        isDisarmingPartitionAlarm = true;

        Log.d("DisarmAlarm","Start Disarm Partition Alarm: " + partitionId);
    }

    private void completeDisarmAlarm(BluguardMessage message)
    {
        isDisarmingAlarm = false;
        acknowledgeReceived();
        // As with arming, a status-change completion (null) is success and a reply fails only when
        // index 7 is 48; the error code is always -1.
        boolean isDisarmSucceeded = message == null || message.parameter[7] != 48;
        Log.d("DisarmAlarm","Complete with succeed: " + isDisarmSucceeded);
        timeoutHandler.removeCallbacks(timeoutDisarmAlarm);
        host.onToggleAlarmCompleted (isDisarmSucceeded, -1);
    }

    /**
     * No timeout is cancelled here, because startDisarmSosAlarm never posts one.
     */
    private void completeDisarmSosAlarm(BluguardMessage message)
    {
        isDisarmingSosAlarm = false;
        acknowledgeReceived();
        boolean isDisarmSosSucceeded = message == null || message.parameter[7] != 48;
        Log.d("DisarmAlarm","Disarm Sos Complete with succeed: " + isDisarmSosSucceeded);
        host.onToggleAlarmCompleted (isDisarmSosSucceeded, -1);
    }

    private void completeDisarmPartitionAlarm(BluguardMessage message)
    {
        isDisarmingPartitionAlarm = false;
        acknowledgeReceived();
        boolean isDisarmPartitionSucceeded = message == null || message.parameter[7] != 48;
        Log.d("DisarmAlarm","Disarm Partition Complete with succeed: " + isDisarmPartitionSucceeded);
        timeoutHandler.removeCallbacks(timeoutDisarmPartitionAlarm);
        host.onToggleAlarmCompleted(isDisarmPartitionSucceeded, -1);
    }

    /**
     * The state is rewritten before the flag test, so each resend compares later statuses with the
     * status at the most recent send.
     */
    public void startToggleHA(AlarmStatus homeAutomationStatus)
    {
        toggleHAState = new Object[2];
        toggleHAState[0] = homeAutomationStatus;
        toggleHAState[1] = currentAlarmStatus;
        if (!isTogglingHA)
        {
            if (timeoutToggleHA == null)
            {
                timeoutToggleHA = new Runnable() {
                    @Override
                    public void run() {
                        if (isTogglingHA)
                        {
                            isTogglingHA = false;
                            host.onRequestTimedOut(ProtocolCallback.TimeOutType.HomeAutomation);
                        }
                    }
                };
            }

            timeoutHandler.postDelayed(timeoutToggleHA, 1000 * protocolTimeOut);
        }

        BluguardMessage message = getToggleHAMessage(homeAutomationStatus);
        sendBytesToHost(message.parameter);
        isTogglingHA = true;

        Log.d("TogglingHA", "Start TogglingHA");
    }

    /**
     * A null message means the home automation status changed without a reply, which counts as
     * success.
     */
    private void completeToggleHA(BluguardMessage message)
    {
        isTogglingHA = false;
        acknowledgeReceived();
        boolean isToggleHASucceeded = message == null || message.parameter[7] != 48;
        timeoutHandler.removeCallbacks(timeoutToggleHA);
        host.onToggleHACompleted(isToggleHASucceeded, -1);
        Log.d("TogglingHA", "Complete TogglingHA, success " + (isToggleHASucceeded ? 1 : 0));

    }
    /**
     * Shares the timeout scheme of startToggleHA; its timeout also clears toggleStatusMessage
     * before reporting TimeOutType.ZoneStatus.
     */
    public void startToggleStatus(AlarmStatus status)
    {
        toggleStatusState = new Object[2];
        toggleStatusState[0] = status;
        toggleStatusState[1] = currentAlarmStatus;
        if (!isTogglingStatus)
        {
            if(timeoutToggleStatus == null)
            {
                timeoutToggleStatus = new Runnable() {
                    @Override
                    public void run() {
                        if (isTogglingStatus)
                        {
                            isTogglingStatus = false;
                            toggleStatusMessage = null;
                            host.onRequestTimedOut(ProtocolCallback.TimeOutType.ZoneStatus);
                        }
                    }
                };
            }
            timeoutHandler.postDelayed(timeoutToggleStatus, 1000 * protocolTimeOut);
        }

        BluguardMessage message = getToggleStatusMessage(status);
        sendBytesToHost(message.parameter);
        isTogglingStatus = true;

        Log.d("TogglingStatus", "Start Toggling Status.");
    }

    /**
     * Clears the saved state and reply before reporting, so a late reply in a later batch finds
     * the flag clear and is ignored.
     */
    private void completeToggleStatus(BluguardMessage message)
    {
        isTogglingStatus = false;
        acknowledgeReceived();
        toggleStatusState = null;
        toggleStatusMessage = null;

        boolean isToggleStatusSucceeded = message == null || message.parameter[7] != 48;
        timeoutHandler.removeCallbacks(timeoutToggleStatus);
        host.onToggleStatusCompleted (isToggleStatusSucceeded, -1);
        Log.d("TogglingStatus", "Complete Toggling Status: " + isToggleStatusSucceeded);

    }

    /**
     * Stateful: headerPart, isTracking, msgRaw, msgLength and expectedLength carry over between
     * calls. Every caller, including the isErroneous and find helpers, therefore continues the
     * same byte stream.
     */
    public List<BluguardMessage> parseBytesToMessage(byte[] bytes)
    {
        List<BluguardMessage> messages = new ArrayList<>();
        // Bytes saved from a cut-off header are placed before the new data so the header can be
        // read whole.
        byte[] joined = Arrays.copyOf(headerPart, headerPart.length + bytes.length);
        System.arraycopy(bytes, 0, joined, headerPart.length, bytes.length);
        bytes = joined;
        headerPart = new byte[0];

        for(int byteIndex = 0; byteIndex < bytes.length; byteIndex++)
        {
            byte b = bytes[byteIndex];
            // A frame starts with LF followed by "06"; bytes 5 and 6 carry its expected length
            if (b == 10 && !isTracking)
            {
                // The header needs bytes up to byteIndex + 6; for example, an LF at index 10 of a
                // 14-byte buffer is saved with the three bytes after it, and parsing stops until
                // the next call.
                if (byteIndex + 6 >= bytes.length)
                {
                    // The header is read again with the next bytes
                    headerPart = Arrays.copyOfRange(bytes, byteIndex, bytes.length);
                    break;
                }
                // An LF that is not followed by "06" is skipped and does not start a frame.
                if (((char) bytes[byteIndex + 1] + "" + (char)bytes[byteIndex + 2]).equals("06") )
                {
                    String lengthDigits = "" + (char) bytes[byteIndex + 5] + (char) bytes[byteIndex + 6];
                    try
                    {
                        // For example, a login frame's digits "13" give 13; digits that do not
                        // parse leave the previous value in place.
                        expectedLength = Integer.parseInt(lengthDigits);
                    }
                    catch (NumberFormatException e)
                    {

                    }
                    isTracking = true;
                }

            }

            if (isTracking)
            {
                msgRaw.add(b);
                msgLength++;

                // A CR closes the frame only after expectedLength bytes; for a 13-byte frame, a CR
                // among its first 12 bytes is kept as data.
                if (b == 13 && msgLength >= expectedLength)
                {
                    messages.add(new BluguardMessage(msgRaw.toArray(new Byte[msgRaw.size()])));
                    if (msgRaw.size() > 4)
                    {
                        // Indices 3 and 4 hold the command pair, such as "*@", which is only
                        // logged here.
                        String command = "" + (char) msgRaw.get(3).byteValue() + (char) msgRaw.get(4).byteValue();
                        if (!command.equalsIgnoreCase("")){Log.d("bluguard", command);}
                    }
                    msgRaw.clear();
                    isTracking = false;
                    msgLength = 0;
                }
            }
        }
        return messages;
    }

    /**
     * Unboxes the bytes and passes them to the byte[] version, so the same stream state applies.
     */
    public List<BluguardMessage> parseBytesToMessage(Byte[] bytes)
    {
        byte[] data = new byte[bytes.length];
        for(int i = 0; i < bytes.length;i++) {
            data[i] = bytes[i];
        }

        return parseBytesToMessage(data);
    }

    /**
     * When currentAlarmStatus is null the frame is left zero-filled; the status is not otherwise
     * used.
     */
    public BluguardMessage getSosAlarmMessage(AlarmStatus currentAlarmStatus)
    {
        byte[] bytes = new byte[9];
        if (currentAlarmStatus != null)
        {
            bytes[0] = 10;
            bytes[8] = 13;
            bytes[1] = 48;
            bytes[2] = 54;
            bytes[3] = 42;
            bytes[4] = 72;
            bytes[5] = 48;
            bytes[6] = 57;
            bytes[7] = 48;

        }
        return new BluguardMessage(bytes);
    }

    public BluguardMessage getArmAlarmMessage(AlarmStatus currentAlarmStatus, int armMode)
    {
        byte[] bytes = new byte[10];
        if (currentAlarmStatus != null)
        {
            byte armOptionByte = 0;
            // Only modes 1 and 2 map to the characters '1' and '2'; any other mode leaves a zero
            // byte in position 8.
            if (armMode == 1) armOptionByte = '1'; else if (armMode == 2) armOptionByte = '2';
            bytes[0] = 10;
            bytes[9] = 13;
            bytes[1] = 48;
            bytes[2] = 54;
            bytes[3] = 42;
            bytes[4] = 81;
            bytes[5] = 49;
            bytes[6] = 48;
            bytes[7] = 48;
            bytes[8] = armOptionByte;
        }
        return new BluguardMessage(bytes);
    }

    /**
     * Uses the login frame layout with command byte 65 and the first four characters of the code,
     * which must be at least four long. A null status leaves the frame zero-filled.
     */
    public BluguardMessage getDisarmAlarmMessage(AlarmStatus currentAlarmStatus, String code)
    {
        byte[] bytes = new byte[13];
        if (currentAlarmStatus != null)
        {
            bytes[0] = 10;
            bytes[12] = 13;
            bytes[1] = 48;
            bytes[2] = 54;
            bytes[3] = 42;
            bytes[4] = 65;
            bytes[5] = 49;
            bytes[6] = 51;
            bytes[7] = 49;
            for (int i = 0; i < 4; i++)
            {
                bytes[8 + i] = (byte)code.charAt(i);
            }
        }

        return new BluguardMessage(bytes);
    }

    public BluguardMessage getDisarmPartitionMessage(AlarmStatus currentAlarmStatus, int partitionId)
    {
        // Returns null only for partition 0 on a panel without partitions;
        // startDisarmPartitionAlarm has already required partitions, so it never gets null.
        if (partitionId == 0 && (currentAlarmStatus == null || !currentAlarmStatus.isPartitioned))
        {
            return null;
        }
        byte[] bytes = new byte[10];
        byte partitionOptionByte = 0;
        if (partitionId == 1) partitionOptionByte = '1'; else if (partitionId == 2) partitionOptionByte = '2';
        bytes[0] = 10;
        bytes[9] = 13;
        bytes[1] = 48;
        bytes[2] = 54;
        bytes[3] = 42;
        bytes[4] = 88;
        bytes[5] = 49;
        bytes[6] = 48;
        bytes[7] = 48;
        bytes[8] = partitionOptionByte;

        return new BluguardMessage(bytes);
    }

    /**
     * Requires at least 16 entries in lightsStatus.
     */
    public BluguardMessage getToggleHAMessage(AlarmStatus homeautomationStatus) {
        byte[] bytes = new byte[11];
        bytes[0] = 10;
        bytes[10] = 13;
        bytes[1] = 48;
        bytes[2] = 54;
        bytes[3] = 42;
        bytes[4] = 86;
        bytes[5] = 49;
        bytes[6] = 49;
        bytes[7] = 48;

        byte bytePart1 = 0;
        byte bytePart2 = 0;

        // Lights 0-7 go into the first bit mask, lights 8-15 into the second
        for (int i = 0; i < 16; i++)
        {
            if (i < 8)
            {
                // A light whose status is 1 sets bit i of its mask; for example, lights 3 and 9 on
                // give a first mask of 8 and a second of 2.
                bytePart1 = (byte) (bytePart1 | (((homeautomationStatus.lightsStatus[i].status * (int)Math.pow(2, i)))));
            }
            else
            {
                bytePart2 = (byte) (bytePart2 | (((homeautomationStatus.lightsStatus[i].status * (int)Math.pow(2, i - 8)))));
            }

        }

        bytes[8] = bytePart1;
        bytes[9] = bytePart2;

        return new BluguardMessage(bytes);
    }
    /**
     * Zones 0 to 7 come from partition1ZoneStatus[0..7] and zones 8 to 15 from
     * partition2ZoneStatus[0..7]; both arrays need at least eight entries.
     */
    public BluguardMessage getToggleStatusMessage(AlarmStatus status)
    {
        byte[] bytes = new byte[11];
        bytes[0] = 10;
        bytes[10] = 13;
        bytes[1] = 48;
        bytes[2] = 54;
        bytes[3] = 42;
        bytes[4] = 66;
        bytes[5] = 49;
        bytes[6] = 49;
        bytes[7] = 48;

        byte bytePart1 = 0;
        byte bytePart2 = 0;

        for (int i = 0; i < 16; i++)
        {
            if (i < 8)
            {
                // A zone sets its bit only when its status is 3; for example, partition 1 zone 0
                // and partition 2 zone 2 give masks 1 and 4.
                bytePart1 = (byte)(bytePart1 | (((status.partition1ZoneStatus[i].status == 3 ? 1 : 0) * (int)Math.pow(2, i))));
            }
            else
            {
                bytePart2 = (byte)(bytePart2 | (((status.partition2ZoneStatus[i - 8].status == 3 ? 1 : 0) * (int)Math.pow(2, i - 8))));
            }
        }

        bytes[8] = bytePart1;
        bytes[9] = bytePart2;

        return new BluguardMessage(bytes);
    }

    /**
     * The short frame with command byte 69; onBytesReceived reports its 14-byte "*E" replies
     * through checkEvent.
     */
    public BluguardMessage getEventMessage()
    {
        return getShortMessage((byte) 69);
    }

    // A 9-byte frame whose body is only '0': LF, "06", '*', the command byte, "09", '0', CR.
    private BluguardMessage getShortMessage(byte command)
    {
        byte[] bytes = new byte[9];
        bytes[0] = 10;
        bytes[8] = 13;
        bytes[1] = 48;
        bytes[2] = 54;
        bytes[3] = 42;
        bytes[4] = command;
        bytes[5] = 48;
        bytes[6] = 57;
        bytes[7] = 48;
        return new BluguardMessage(bytes);
    }

    /**
     * True when any 16-byte "*!" frame is present; onBytesReceived then only acknowledges.
     */
    public boolean isErroneous(BluguardMessage[] messages)
    {

        BluguardMessage message = findMessageInArray(messages, "*!", 16);
        return message != null;
    }

    public boolean isErroneous(List<BluguardMessage> messages)
    {
        return isErroneous(messages.toArray(new BluguardMessage[messages.size()]));
    }

    /**
     * Parsing here goes through the shared stream state, so bytes passed in join any frame that is
     * partly received.
     */
    public boolean isErroneous(byte[] message)
    {
        return isErroneous(parseBytesToMessage(message));
    }

    public boolean isErroneous(Byte[] message)
    {
        return isErroneous(parseBytesToMessage(message));
    }

    public boolean[] isLoginSucceeded(List<BluguardMessage> messages)
    {
        return isLoginSucceeded(messages.toArray(new BluguardMessage[messages.size()]));
    }

    public boolean[] isLoginSucceeded(byte[] message)
    {
        return isLoginSucceeded(parseBytesToMessage(message));
    }

    public boolean[] isLoginSucceeded(Byte[] message)
    {
        return isLoginSucceeded(parseBytesToMessage(message));
    }

    /**
     * Returns {succeeded, found}; success requires 49 at index 7, whereas completeLogin accepts
     * any value except 48.
     */
    public boolean[] isLoginSucceeded(BluguardMessage[] messages)
    {
        BluguardMessage message = findMessageInArray(messages, "*@", 9);


        boolean isLoginFound = message != null;
        boolean isLoginSucceeded = isLoginFound && message.parameter[7] == 49;
        return new boolean[] { isLoginSucceeded, isLoginFound };
    }

    public boolean[] isAlarmToggled(List<BluguardMessage> messages)
    {
        return isAlarmToggled(messages.toArray(new BluguardMessage[messages.size()]));
    }

    public boolean[] isAlarmToggled(byte[] message)
    {
        return isAlarmToggled(parseBytesToMessage(message));
    }

    public boolean[] isAlarmToggled(Byte[] message)
    {
        return isAlarmToggled(parseBytesToMessage(message));
    }

    /**
     * Unlike the other toggle checks, this accepts either 49 or 50 at index 7 as success.
     */
    public boolean[] isAlarmToggled(BluguardMessage[] messages)
    {
        BluguardMessage message = findMessageInArray(messages, "*A", 9);

        boolean isAlarmFound = message != null;
        boolean isAlarmSucceeded = isAlarmFound && (message.parameter[7] == 49 || message.parameter[7] == 50);
        return new boolean[] { isAlarmSucceeded, isAlarmFound };
    }

    public boolean[] isPartitionAlarmToggled(List<BluguardMessage> messages)
    {
        return isPartitionAlarmToggled(messages.toArray(new BluguardMessage[messages.size()]));
    }

    public boolean[] isPartitionAlarmToggled(byte [] message)
    {
        return isPartitionAlarmToggled(parseBytesToMessage(message));
    }

    public boolean[] isPartitionAlarmToggled(Byte[] message)
    {
        return isPartitionAlarmToggled(parseBytesToMessage(message));
    }

    public boolean[] isPartitionAlarmToggled(BluguardMessage[] messages)
    {
        BluguardMessage message = findMessageInArray(messages, "*X", 9);

        boolean isPartitionAlarmFound = message != null;
        boolean isPartitionAlarmSucceeded = isPartitionAlarmFound && message.parameter[7] == 49;
        return new boolean[] { isPartitionAlarmSucceeded, isPartitionAlarmFound };
    }

    public boolean[] isHAToggled(List<BluguardMessage> messages)
    {
        return isHAToggled(messages.toArray(new BluguardMessage[messages.size()]));
    }

    public boolean[] isHAToggled(byte[]message)
    {
        return isHAToggled(parseBytesToMessage(message));
    }

    public boolean[] isHAToggled(Byte[] message)
    {

        return isHAToggled(parseBytesToMessage(message));
    }

    public boolean[] isHAToggled(BluguardMessage[] messages)
    {
        BluguardMessage message = findMessageInArray(messages, "*V", 9);

        boolean isHAFound = message != null;
        boolean isHASucceeded = isHAFound && message.parameter[7] == 49;
        return new boolean[] { isHASucceeded, isHAFound };
    }

    public boolean[] isStatusToggled(List<BluguardMessage> messages)
    {
        return isStatusToggled(messages.toArray(new BluguardMessage[messages.size()]));
    }

    public boolean[] isStatusToggled(byte[] message)
    {
        return isStatusToggled(parseBytesToMessage(message));
    }

    public boolean[] isStatusToggled(Byte[] message)
    {
        return isStatusToggled(parseBytesToMessage(message));
    }

    public boolean[] isStatusToggled(BluguardMessage[] messages)
    {
        BluguardMessage message = findMessageInArray(messages, "*B", 9);

        boolean isStatusFound = (message != null);
        boolean isStatusSucceeded = isStatusFound && message.parameter[7] == 49;
        return new boolean[] { isStatusSucceeded, isStatusFound };
    }

    /**
     * Scans from the end, so the latest matching frame in a batch wins. The command compare
     * ignores case, and the length must match exactly. A new message is built from the match's
     * parameter array.
     */
    public BluguardMessage findMessageInArray(BluguardMessage[] messages, String command, int parameterLength)
    {
        for (int i = messages.length - 1; i >= 0; i--)
        {
            if (messages[i].command.equalsIgnoreCase( command) && messages[i].parameter.length == parameterLength)
                return new BluguardMessage(messages[i].parameter);
        }
        return null;
    }

    public BluguardMessage findMessageInList(List<BluguardMessage> messages, String command, int parameterLength)
    {
        return findMessageInArray(messages.toArray(new BluguardMessage[messages.size()]), command, parameterLength);
    }

    public BluguardMessage findMessageInBytes(byte[] data, String command, int parameterLength)
    {
        return findMessageInList(parseBytesToMessage(data), command, parameterLength);
    }

    /**
     * Connects, then loops: it writes every queued frame, reads one byte, and publishes collected
     * bytes to the main thread whenever no more are immediately available.
     */
    public class ReceiverTask extends AsyncTask<Void, Byte[], Exception> {
        public String ip;
        public int port;
        public int connectTimeout;
        public ReceiverTask(String ip, int port, int connectTimeout)
        {
            this.ip = ip;
            this.port = port;
            this.connectTimeout = connectTimeout;
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            try
            {
                socket = new Socket();
                // The connect timeout also becomes the read timeout, so a panel that stays silent
                // that long makes read throw, which ends the task through the catch below.
                socket.setSoTimeout(connectTimeout * 1000);

                SocketAddress socketAddress = new InetSocketAddress(ip,port);
                socket.connect(socketAddress,connectTimeout * 1000);
                socket.setKeepAlive(true);

                List<Byte> inputData = new LinkedList<>();

                InputStream inputStream = socket.getInputStream();
                OutputStream outputStream = socket.getOutputStream();

                while(!isCancelled() && inputStream != null)
                {

                    int i;
                    // The queue is drained completely before each read; frames queued during a
                    // blocking read wait until a byte arrives or the read fails.
                    while (dataQueue.size() > 0) { //Write...

                        byte[] output = dataQueue.get(0);
                        dataQueue.remove(0);
                        outputStream.write(output);
                        Log.d("Written", "Written in do in background");
                    }

                    i = inputStream.read();
                    if (i != -1)
                    {
                        inputData.add((byte)i);
                    }

                    // Bytes arriving together are published as one batch; for example, 13 bytes in
                    // one packet take 13 passes, and publishing happens once available() reaches
                    // 0.
                    if ((inputStream.available() == 0 || i == -1) && !inputData.isEmpty())
                    {
                        publishProgress(inputData.toArray(new Byte[inputData.size()]));
                        inputData.clear();
                    }

                    // Collected bytes have already been published above, so the throw loses
                    // nothing; the exception is returned to onPostExecute.
                    if (i == -1)
                    {
                        throw new EOFException("The panel closed the connection.");
                    }
                }

                // Reached only when the loop ends by cancellation; it closes the streams and
                // socket and resets the singleton from the background thread.
                if(isCancelled() || socket == null || socket.isClosed() || !socket.isConnected())
                {
                    inputStream.close();
                    outputStream.close();
                    socket.close();
                    disconnect();
                    ReceiverTask.this.cancel(true);
                }

                return null;
            }
            catch (Exception e)
            {

                e.printStackTrace();
                // The socket is closed on every failure, so a blocked peer or half-open socket
                // does not outlive the task.
                closeSocket();
                return e;
            }
        }

        @Override
        protected void onProgressUpdate(Byte[]... values) {
            onBytesReceived(values[0]);
        }

        @Override
        protected void onPostExecute(Exception e) {
         if(e != null)
         {
             if(isConnected())
             {
                 host.onConnectionDropError(e);
             }

             else {
                 host.onConnectError(e);
             }
         }
        }
    }
}
