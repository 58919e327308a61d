/*
 * Runs a payment terminal session as a state machine driven by a single-threaded scheduled
 * executor. Each completion code from the channel goes through onResult, which stores it in result
 * and runs loop on the dispatcher, so results are handled one at a time in arrival order. start
 * opens the channel in the INIT state. A successful open switches to WORK, and from then on writes
 * and reads alternate: each write sends the next packet frobHandler offers, and each received
 * packet is handed back to frobHandler. Connection and transaction outcomes are reported to the
 * two optional listeners, and doRefund queues an outgoing message for a later write.
 */
package pl.brisarex.payterm4j;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class Terminal {

    private static final Log log = Log.of(Terminal.class);

    /**
     * Delay in milliseconds before each scheduled send or receive.
     */
    private long AUTO_ACTION_DELAY = 10;

    private byte STATE_INIT = 0;
    private byte STATE_WORK = 1;
    /**
     * In STATE_NONE the loop ignores incoming results, so nothing more is sent or read until start
     * is called again.
     */
    private byte STATE_NONE = 127;
    private byte ACTION_WRITE = 0;
    private byte ACTION_READ = 1;
    private byte ACTION_NONE = 127;
    /**
     * Latest completion code from the channel, written in onResult just before loop reads it.
     */
    private Code result = null;

    private TerminalChannel terminalChannel;
    /**
     * Given to the channel so that every open, read and write completion ends up in onResult.
     */
    private Consumer<Code> listener = this::onResult;
    private byte state = STATE_NONE;
    private byte action = ACTION_NONE;
    private FrobHandler frobHandler = new FrobHandler();
    private ScheduledExecutorService dispatcher = Executors.newSingleThreadScheduledExecutor();
    /**
     * Shared slot: receive fills it with an incoming packet, and takePacket fills it with the
     * packet to send.
     */
    private Grip<Packet> packet = new Grip<>();
    private ConnectActionListener connectActionListener = null;
    private TransactionActionListener transactionActionListener =null;

    public interface ConnectActionListener {
        void onConnected();
        void onConnectionFailed();
        void onDisconnected();
    }

    public interface TransactionActionListener {
        void onSuccess();
        void onFailed();
    }

    public Terminal(InetSocketAddress endpoint, PacketScannerFactory.Mode mode) {
        terminalChannel = new TerminalChannel(endpoint, mode);
        terminalChannel.setListener(listener);
    }

    public Terminal(InetSocketAddress endpoint) {
        this(endpoint, PacketScannerFactory.Mode.FROB);
    }

    /**
     * A stopped executor is replaced so the same Terminal can be started again, and state is set
     * to INIT before opening so the open result reaches handleStateInit.
     */
    public void start() {
        if (dispatcher.isShutdown()) {
            dispatcher = Executors.newSingleThreadScheduledExecutor();
        }
        state = STATE_INIT;
        open();
    }

    /**
     * After shutdown the executor rejects new submissions until start creates a fresh one.
     */
    public void stop() {
        terminalChannel.stop();
        dispatcher.shutdown();
    }

    public boolean isConnected() {
        return terminalChannel.isConnected();
    }

    private void loop() {
        if (state == STATE_WORK) {
            handleStateWork();
        } else {
            if (state == STATE_INIT) {
                handleStateInit();
            }
        }
    }

    private void handleStateWork() {
        if (action == ACTION_READ) {
            handleActionRead();
        } else {
            if (action == ACTION_WRITE) {
                handleActionWrite();
            }
        }
    }

    /**
     * Any code other than SUCCESS or FAIL, such as ERROR after a socket failure, ends the session.
     */
    private void handleActionRead() {
        // zakończenie czytania "Success"
        if (result == Code.SUCCESS) {
            frobHandler.putPacket(packet.get());
            write();
            return;
        }
        // zakończenie oczekiwania "Fail" - time-out lub brak odpowiedzi
        if (result == Code.FAIL) {
            write();
            return;
        }
        // Błąd połączenia
        breakWork();
    }

    /**
     * Any code other than SUCCESS, including FAIL for an empty packet, ends the session.
     */
    private void handleActionWrite() {
        // zakończenie pisania "Success"
        if (result == Code.SUCCESS) {
            read();
            return;
        }
        // zakończenie pisania Błąd połączenia
        breakWork();
    }

    /**
     * A FAIL code matches neither branch and leaves the state at INIT.
     */
    private void handleStateInit() {
        // zakończenie otwierania połączenia : "Success"
        if (result == Code.SUCCESS) {
            startWork();
            return;
        }
        // zakończenie otwierania połączenia : "Error"
        if (result == Code.ERROR) {
            stopWork();
        }
    }

    private void startWork() {
        // The state is switched before the callback and the first write so that the next result is
        // routed to handleStateWork.
        state = STATE_WORK;
        onConnectionSuccess();
        write();
    }

    private void stopWork() {
        state = STATE_NONE;
        onConnectionFailed();
    }

    private void breakWork() {
        state = STATE_NONE;
        onConnectionLost();
    }

    private void read() {
        action = ACTION_READ;
        dispatcher.schedule(() -> {
            terminalChannel.receive(packet, frobHandler.getReadTimeoutMs());
        }, AUTO_ACTION_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * With nothing to send it falls back to read, so an idle session keeps polling by re-entering
     * write after every read outcome. When frobHandler does give a packet, a completed set of
     * responses is first checked and reported as a transaction success or failure, and then the
     * send is scheduled.
     */
    private void write() {
        if (frobHandler.takePacket(packet)) {
            var responses = new ArrayList<FullPacket>();
            if (frobHandler.tryGetResponse(responses)) {
                if (FrobHelper.analyzeResponse(responses)) {
                    onTransactionSuccess();
                } else {
                    onTransactionFailed();
                }
            }

            action = ACTION_WRITE;
            dispatcher.schedule(() -> {
                terminalChannel.send(packet.get());
            }, AUTO_ACTION_DELAY, TimeUnit.MILLISECONDS);
        } else {
            read();
        }
    }

    private void open() {
        // The channel is opened on the dispatcher thread, and its result returns through the
        // listener.
        dispatcher.submit(() -> {
            terminalChannel.start();
        });
    }

    private void onConnectionSuccess() {
        Utils.callSafety(() -> connectActionListener.onConnected(), log);
    }

    private void onConnectionFailed() {
        Utils.callSafety(() -> connectActionListener.onConnectionFailed(), log);
    }

    private void onConnectionLost() {
        Utils.callSafety(() -> connectActionListener.onDisconnected(), log);
    }

    private void onTransactionSuccess() {
        Utils.callSafety(() -> transactionActionListener.onSuccess(), log);
    }

    private void onTransactionFailed() {
        Utils.callSafety(() -> transactionActionListener.onFailed(), log);
    }

    /**
     * Builds the request from the letter 'Z', an empty string and the amount, and queues it. If
     * frobHandler refuses the message, failure is reported at once; otherwise a later write sends
     * it.
     */
    public void doRefund(int amount) {
        if (!frobHandler.addMessage(new FullPacket(FrobHelper.makeS1('Z',"", amount)))) {
            onTransactionFailed();
        }
    }

    /**
     * Called from the channel's completion callbacks. Work is moved onto the dispatcher so that
     * state, action and result change in one thread. Any exception stops the terminal and is
     * reported as a lost connection.
     */
    private void onResult(Code code) {
        dispatcher.submit(() -> {

            result = code;
            try {
                loop();
            } catch (Exception ex) {
                log.error("Exception in onResult", ex);
                this.stop();
                this.breakWork();
            }
        });
    }

    public void setConnectActionListener(ConnectActionListener connectActionListener) {
        this.connectActionListener = connectActionListener;
    }

    public void setTransactionActionListener(TransactionActionListener transactionActionListener) {
        this.transactionActionListener = transactionActionListener;
    }
}
