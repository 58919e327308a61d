/*
 * Runs a polled exchange state machine over FrobHelper packets. A caller hands over one request
 * with addMessage, then repeatedly calls takePacket for the next packet to send, putPacket with
 * each packet received, and tryGetResponse for the outcome. Each takePacket starts an exchange
 * when idle, retries or abandons unacknowledged packets, marks a matched response and enforces the
 * answer deadline, then releases one queued packet. Incoming full packets are acknowledged and
 * either matched to the request by type and token or, for EFT requests, answered directly.
 */
package pl.brisarex.payterm4j;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

class FrobHandler {

    private final static int TIMEOUT_NOT_SET = 0;
    /**
     * Lead time before the answer deadline at which the cancel packet is queued.
     */
    private final static int TIMEOUT_CANCEL_MARGIN = 5000;

    private final static byte STATE_IDLE = 0;
    private final static byte STATE_TRX = 1;
    private final static byte STATE_TEST = 2;
    private byte state = STATE_IDLE;

    private FullPacket requestPacket = null;
    private FullPacket responsePacket = null;

    private long timeoutMs = TIMEOUT_NOT_SET;
    private long cancelTimeoutMs = TIMEOUT_NOT_SET;

    /**
     * 0 until the first exchange, 200 once one starts, 1000 after returning to idle.
     */
    private int readTimeoutMs = TIMEOUT_NOT_SET;

    private long sentTime = 0;
    private int sentAttempt = 0;
    /**
     * Compared with now in checkRequest to detect 30000 ms of silence, and in processPackets to
     * judge whether an ACK came late.
     */
    private long lastPacketTime = 0;

    private OperationState operationState = OperationState.NONE;

    /**
     * Stays set for the whole exchange, so addMessage rejects new requests until clearNextRequest
     * runs at its end.
     */
    private AtomicReference<FullPacket> nextRequest = new AtomicReference<>();

    /**
     * outPackets is the send queue, with ACK/NAK placed at its front; pendingPackets holds sent
     * FULL packets awaiting ACK, oldest first; bufferedPackets collects bufferable EFT requests
     * for tryGetResponse.
     */
    private List<Packet>      inPackets      = new ArrayList<>();
    private List<Packet>      outPackets     = new ArrayList<>();
    private List<FullPacket>  pendingPackets = new ArrayList<>();
    private ArrayDeque<FullPacket> bufferedPackets = new ArrayDeque<>();

    // ------------------------------------------------------------------------

    public boolean addMessage(FullPacket message) {
        Objects.isNull(message);
        if (message == null) {
            return false;
        }

        if (!message.isValid()) {
            return false;
        }

        // Compare-and-set accepts a request only while none is held, even with concurrent callers.
        return nextRequest.compareAndSet(null, message);
    }

    public boolean takePacket(Grip<Packet> packetGrip) {
        Objects.isNull(packetGrip);
        if (packetGrip == null) {
            return false;
        }

        // Order matters: checkResponse marks PROCESSED before internalTakePacket, so the ACK
        // queued for the response is released in the same call that returns the handler to idle.
        checkRequest();
        checkPendingPackets();
        checkResponse();
        checkTimeout();
        cancelOnApproachingTimeout();

        if (outPackets.isEmpty()) {
            return false;
        }

        internalTakePacket(packetGrip);
        return true;
    }

    public void putPacket(Packet packet) {
        Objects.isNull(packet);
        if (packet == null) {
            return;
        }

        this.lastPacketTime = Utils.Time.now();
        this.inPackets.add(packet);
        processPackets();
    }

    private void cancelOnApproachingTimeout() {
        if (cancelTimeoutMs == TIMEOUT_NOT_SET) {
            return;
        }
        if (state == STATE_TRX && Utils.Time.now() > cancelTimeoutMs) {
            // Cleared first so later calls do not queue the cancel packet again until a new
            // deadline is set.
            cancelTimeoutMs = TIMEOUT_NOT_SET;
            outPackets.add(new FullPacket(FrobHelper.makeP1()));
        }

    }

    private void checkPendingPackets() {
        if (pendingPackets.isEmpty()) {
            return;
        }
        var packet = pendingPackets.get(0);
        // Stops resending after three attempts. If the last attempt also goes unacknowledged, the
        // exchange is abandoned and the handler returns to idle.
        if (sentAttempt < 3) {
            // A retry is queued once the ACK window since the latest send has expired;
            // internalTakePacket then bumps sentAttempt and restarts the window.
            if (Utils.Time.now() > sentTime + FrobHelper.getAckResponseTimeout(packet)) {
                outPackets.add(packet);
            }
        } else if (Utils.Time.now() > sentTime + FrobHelper.getAckResponseTimeout(packet)) {
            if (state == STATE_TRX && operationState == OperationState.INPROGRESS) {
                operationState = OperationState.FAIL;
            }
            pendingPackets.clear();
            sentAttempt = 0;
            clearNextRequest();
            switchToIdleState();
        }
    }

    private void internalTakePacket(Grip<Packet> packetGrip) {

        var packet = outPackets.remove(0);
        packetGrip.set(packet);

        // Only the first transmission enters pendingPackets; retries reuse the entry already at
        // its head.
        if (packet.getPacketType() == Packet.Type.FULL) {
            enqueueIfFirstAttempt(packet.getFullPacket());
            incrementSentAttempt();
            updateSentTime();
        }

        if (state == STATE_TRX && operationState == OperationState.PROCESSED) {
            clearNextRequest();
            switchToIdleState();
        }
    }

    private void checkResponse() {
        if (requestPacket != null
                && responsePacket != null
                && state == STATE_TRX
                && operationState == OperationState.INPROGRESS) {
            operationState = OperationState.PROCESSED;
        }
    }

    public boolean tryGetResponse(List<FullPacket> requestAndResponse) {
        Objects.isNull(requestAndResponse);
        if (requestAndResponse == null) {
            return false;
        }

        // Results can be taken once per finished exchange, success or failure; resetting to NONE
        // makes later calls return false. After FAIL the response slot may be null.
        if (operationState != OperationState.PROCESSED
                && operationState != OperationState.FAIL) {
            return false;
        }

        requestAndResponse.add(requestPacket);
        requestAndResponse.add(responsePacket);
        requestAndResponse.addAll(bufferedPackets);
        // reset operation state
        operationState = OperationState.NONE;
        return true;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    private void processPackets() {
        var packet = inPackets.remove(0);
        if (packet.getPacketType() == Packet.Type.FULL) {
            var fullPacket = packet.getFullPacket();
            if (fullPacket.isValid()) {
                // EFT requests get a prepared reply and an ACK without touching the pending
                // request or the response.
                if (FrobHelper.isEftRequestPacket(fullPacket)) {
                    if (FrobHelper.isBufferable(fullPacket)) {
                        bufferedPackets.addLast(fullPacket);
                    }
                    var reply = FrobHelper.prepareAnswerForEftRequest(fullPacket);
                    Objects.nonNull(reply);
                    if (reply != null) {
                        outPackets.add(reply);
                    }
                } else {
                    // A response counts only if its type is the one expected for the current
                    // request and its token matches.
                    if (FrobHelper.getResponsePacketType(requestPacket).equals(fullPacket.getType())
                            && requestPacket.getToken().equals(fullPacket.getToken())) {
                        responsePacket = fullPacket;
                    }
                    // Any FULL reply carrying a pending packet's token also clears that packet,
                    // acting as its acknowledgement.
                    pendingPackets.removeIf(p -> matchPacket(p, fullPacket));
                }
                outPackets.add(0, AcknowledgePacket.createAck());
            } else {
                outPackets.add(0, AcknowledgePacket.createNak());
            }
        }
        if (packet.getPacketType() == Packet.Type.ACKNOWLEDGE
                && packet.isValid()
                && !pendingPackets.isEmpty()) {
            var request = pendingPackets.get(0);

            // lastPacketTime was just set in putPacket, so an ACK arriving after the window is
            // ignored and the packet is retried.
            if (lastPacketTime < sentTime + FrobHelper.getAckResponseTimeout(request)) {
                if (FrobHelper.isEcrRequestPacket(request)) {
                    timeoutMs = Utils.Time.now() + FrobHelper.getAnswerTimeout(request);
                    // E.g. an answer timeout of 60000 ms and an ACK at time T give a deadline of
                    // T+60000 and a cancel at T+55000.
                    cancelTimeoutMs = timeoutMs - TIMEOUT_CANCEL_MARGIN;
                }
                pendingPackets.remove(0);
                sentAttempt = 0;
            }
        }
    }

    private void checkRequest() {
        if (state != STATE_IDLE) {
            return;
        }

        var message = nextRequest.get();
        Objects.nonNull(message);
        if (message != null) {
            prepareState(STATE_TRX);
        } else if (Utils.Time.now() - lastPacketTime > 30000) {
            prepareState(STATE_TEST);
        } else {
            return;
        }

        // The previous exchange's request, response, buffers and queues are cleared before the new
        // request is queued.
        clearPacketCache();
        clearQueuedPacket();
        createRequestPacket();
        addFullPacketToSend();
        setTimeouts();
    }

    private void checkTimeout() {
        if (timeoutMs == TIMEOUT_NOT_SET) {
            return;
        }
        if (Utils.Time.now() > timeoutMs) {
            // Only an in-progress transaction becomes FAIL; a test exchange just returns to idle.
            if (state == STATE_TRX && operationState == OperationState.INPROGRESS) {
                operationState = OperationState.FAIL;
            }
            clearNextRequest();
            switchToIdleState();
        }
    }

    private void addFullPacketToSend() {
        outPackets.add(requestPacket);
    }

    private void createRequestPacket() {
        if (state == STATE_TEST) {
            requestPacket = new FullPacket(FrobHelper.makeT1());
        } else if (state == STATE_TRX) {
            requestPacket = nextRequest.get();
            operationState = OperationState.INPROGRESS;
        }
    }

    private void clearPacketCache() {
        requestPacket = null;
        responsePacket = null;
        bufferedPackets.clear();
    }

    private void clearQueuedPacket() {
        inPackets.clear();
        outPackets.clear();
        pendingPackets.clear();
    }

    private void setTimeouts() {
        timeoutMs = TIMEOUT_NOT_SET;
        cancelTimeoutMs = TIMEOUT_NOT_SET;
        readTimeoutMs = 200;
    }

    private void prepareState(byte state) {
        this.state = state;
    }

    private void switchToIdleState() {
        state = STATE_IDLE;
        readTimeoutMs = 1000;
    }

    private void clearNextRequest() { nextRequest.set(null); }
    private void incrementSentAttempt() { ++sentAttempt; }
    private void updateSentTime() { this.sentTime = Utils.Time.now(); }

    private boolean matchPacket(Packet matched, FullPacket answer) {
        if (matched.getPacketType() == Packet.Type.FULL) {
            return matched.getFullPacket().getToken().equals(answer.getToken());
        }
        return false;
    }

    private void enqueueIfFirstAttempt(FullPacket packet) {
        if (sentAttempt == 0) {
            pendingPackets.add(packet);
        }
    }

}
