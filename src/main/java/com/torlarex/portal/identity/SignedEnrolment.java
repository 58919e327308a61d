package com.torlarex.portal.identity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Máquina de estados da enrolação autenticada.
 *
 * Garante o par de chaves, submete o pedido de enrolação assinado, consulta
 * o estado do pedido e, quando aprovado, entrega a {@link MachineApi} /
 * {@link TokenProvider} configurados com as coordenadas da resposta. Roda no
 * executor agendado: 30s enquanto o pedido tem menos de 1h, 5min depois.
 *
 *   * chaveado por URL de enrolação: trocar → descarta o registro salvo e
 *     reaplica no servidor novo.
 *   * chave inexistente ⇒ gera uma nova.
 *   * APPROVED ⇒ entrega api/tokens; chave trocada ⇒ registro antigo é descartado.
 *   * coordenadas incompletas ⇒ REJECTED (não tem como autenticar).
 *   * hardware trocado ⇒ descarta o registro e pede de novo.
 *
 * `pending` é cancelado no próximo `kick()` e cada passo recompõe o
 * escalonamento.
 */
public final class SignedEnrolment implements EnrolledIdentity {

    private static final String TAG = "[SignedEnrolment.";

    public enum State {
        DISABLED,       // enrolação autenticada desligada
        NO_KEY,         // sem chave ou sem pedido aceito pelo servidor ainda
        PENDING,        // pedido enviado, aguardando revisão
        APPROVED,       // api/tokens no ar
        REJECTED,       // rejeitado (ou aprovado sem coordenadas): terminal até reaplicar
        BLOCKED         // servidor de tokens recusou a máquina; tenta de novo após espera
    }

    /** nova tentativa do token após erro transitório de rede/HTTP. */
    static final long TOKEN_RETRY_MILLIS = 60_000L;
    /** intervalo de verificação do token enquanto aprovado. */
    static final long TOKEN_CHECK_MILLIS = 240_000L;

    static final long FAST_PHASE_MILLIS = 3_600_000L;     // 1h
    static final long POLL_FAST_MILLIS = 30_000L;         // a primeira 1h
    static final long POLL_SLOW_MILLIS = 300_000L;        // 5min
    static final long STOP = -1L;

    public interface Settings {
        /** false → enrolação autenticada fica quieta. */
        boolean enabled();
        /** URL base do serviço de enrolação. */
        String enrolmentBaseUrl();
    }

    /** acesso à chave de máquina. */
    public interface KeyAccess {
        /** devolve o signer da chave já gerada, ou null se não houver. */
        MachineSigner load() throws GeneralSecurityException;
        /** gera a chave e devolve o signer. */
        MachineSigner create() throws GeneralSecurityException;
    }

    private final Settings settings;
    private final KeyAccess keys;
    private final IdentityStore store;
    private final HttpTransport http;
    private final ServerClock clock;
    private final EnrolmentClient enrolment;
    /** identidade do dispositivo (deviceCode do cadastro). */
    private final Supplier<String> deviceCode;
    /**
     * Identidade física da placa. Com {@link #controllerId} forma o hardwareId
     * enviado no pedido de enrolação.
     */
    private final Supplier<String> boardId;
    /** id do controlador. */
    private final Supplier<String> controllerId;
    private final Supplier<String> appVersion;
    private final LongSupplier wallMillis;
    private final LongSupplier elapsedMillis;
    private final Supplier<String> jti;
    private final ScheduledExecutorService executor;
    private final Consumer<String> log;

    private volatile State state = State.DISABLED;
    private volatile IdentityRecord record;
    private volatile String thumbprint;            // kid da chave carregada
    private MachineSigner signer;                  // null até a chave existir
    private volatile MachineApi api;
    private volatile TokenProvider tokens;
    private volatile ScheduledFuture<?> pending;
    private final AtomicInteger generation = new AtomicInteger();
    private volatile boolean reapplyRequested;
    private volatile boolean settled;              // primeira varredura terminada

    private volatile String lastError;
    private volatile long lastErrorAtMillis;

    public SignedEnrolment(Settings settings, KeyAccess keys, IdentityStore store,
                           HttpTransport http, ServerClock clock,
                           Supplier<String> deviceCode, Supplier<String> boardId,
                           Supplier<String> controllerId, Supplier<String> appVersion,
                           LongSupplier wallMillis, LongSupplier elapsedMillis,
                           Supplier<String> jti,
                           ScheduledExecutorService executor, Consumer<String> log) {
        this.settings = settings;
        this.keys = keys;
        this.store = store;
        this.http = http;
        this.clock = clock;
        this.enrolment = new EnrolmentClient(http, clock);
        this.deviceCode = deviceCode;
        this.boardId = boardId;
        this.controllerId = controllerId;
        this.appVersion = appVersion;
        this.wallMillis = wallMillis;
        this.elapsedMillis = elapsedMillis;
        this.jti = jti;
        this.executor = executor;
        this.log = log;
    }

    // -------------------------------- fachada

    /** agenda uma varredura imediata, cancelando a pendente. */
    @Override
    public void kick() {
        // The generation is bumped before the null-executor check, so even without an executor any
        // run still queued from an older kick sees a stale number and exits.
        final int gen = generation.incrementAndGet();
        if (executor == null) return;
        ScheduledFuture<?> p = pending;
        if (p != null) p.cancel(false);
        executor.execute(() -> run(gen));
    }

    /**
     * Pede uma enrolação nova: no próximo passo o registro salvo é descartado
     * (se não estiver aprovado, ou se a máquina estiver bloqueada) e um novo
     * pedido é feito com o mesmo deviceCode e chave.
     *
     * @return true se o reapply vai rodar; false se a máquina já está aprovada.
     */
    public boolean reapply() {
        // An approved machine keeps its record; reapply is refused rather than voiding a working
        // identity.
        if (state == State.APPROVED) return false;
        reapplyRequested = true;
        kick();
        return true;
    }

    @Override public State state() { return state; }
    /** true depois da primeira varredura concluir. */
    public boolean settled() { return settled; }
    @Override public MachineApi api() { return state == State.APPROVED ? api : null; }
    public TokenProvider tokens() { return state == State.APPROVED ? tokens : null; }

    // ----------------------------------------------- EnrolledIdentity

    @Override public boolean approved() {
        return state == State.APPROVED && tokens != null;
    }
    @Override public String token() throws IOException {
        return approvedTokens().token();
    }
    @Override public String refreshToken() throws IOException {
        return approvedTokens().refresh();
    }

    private TokenProvider approvedTokens() throws IOException {
        TokenProvider t = tokens();
        if (t == null) throw new IOException("machine identity not approved (" + state + ")");
        return t;
    }

    @Override public Coordinates coordinates() {
        IdentityRecord r = this.record;
        return state == State.APPROVED && r != null ? r.coordinates : null;
    }

    /** fotografia do estado atual. */
    @Override
    public Snapshot snapshot() {
        Snapshot s = new Snapshot();
        IdentityRecord r = this.record;
        TokenProvider t = this.tokens;
        s.state = state;
        s.deviceCode = r != null ? r.deviceCode : safe(deviceCode);
        s.thumbprint = thumbprint;
        s.hardwareId = hardwareId();
        s.enrolmentBaseUrl = settings.enrolmentBaseUrl();
        if (r != null) {
            s.requestId = r.requestId;
            s.reason = r.reason;
            if (r.coordinates != null) {
                s.clientId = r.coordinates.clientId;
                s.apiBaseUrl = r.coordinates.apiBaseUrl;
            }
        }
        s.tokenValidUntilMillis = t == null ? 0 : t.validUntilServerMillis();
        s.clockSynced = clock.isSynced();
        s.clockOffsetMillis = clock.offsetMillis();
        s.nowServerMillis = clock.nowMillis();
        s.lastError = lastError;
        s.lastErrorAtMillis = lastErrorAtMillis;
        return s;
    }

    // ============================================================ THREAD

    private void run(int gen) {
        // Every kick increments the generation; a run or rescheduled run carrying an older number
        // ends here, so only one polling chain stays alive even if cancel(false) missed a task
        // already started.
        if (gen != generation.get()) return; // cancelado por um kick mais novo
        long delay;
        try {
            delay = step();
        } catch (RuntimeException e) { // o executor morreria com exceção não capturada
            error("unexpected: " + e);
            delay = POLL_SLOW_MILLIS;
        }
        // Set even when step() threw, so callers waiting on the first sweep are not blocked by an
        // error.
        settled = true;
        // A negative delay (STOP) ends the chain; a kick that landed during step() has already
        // started its own chain, so this one must not reschedule.
        if (delay < 0 || gen != generation.get()) return;
        pending = executor.schedule(() -> run(gen), delay, TimeUnit.MILLISECONDS);
    }

    /** um passo da varredura. síncrono; devolve millis até o próximo (STOP p/ parar). */
    synchronized long step() {
        // desligado: derruba a sessão e para
        if (!settings.enabled()) {
            setState(State.DISABLED);
            dropSession();
            return STOP; // reabilitar exige um kick
        }

        String baseUrl = settings.enrolmentBaseUrl();
        IdentityRecord rec = store.load();

        // operador pediu a reaplicação (reapply()). Só descarta o registro se ele
        // não está aprovado ou se a máquina está bloqueada.
        if (reapplyRequested) {
            reapplyRequested = false;
            // Only the persisted state string is checked for APPROVED, but a BLOCKED in-memory
            // state still voids an approved record, since the token server refuses it anyway.
            if (rec != null && (!"APPROVED".equals(rec.state) || state == State.BLOCKED)) {
                log.accept(TAG + "step] re-apply asked: voiding requestId="
                        + rec.requestId + " state=" + rec.state);
                store.clear();
                dropSession();
                rec = null;
            }
        }

        // garante/obtém a chave primeiro: sem o kid não há como decidir nada
        if (!ensureKey()) {
            setState(State.NO_KEY);
            // Clearing the exposed record keeps coordinates() and snapshot() from showing a record
            // that cannot be verified against a key.
            record = null;
            return POLL_SLOW_MILLIS;
        }

        // a chave trocou desde o gravado ⇒ o registro é de outro kid: reaplica
        if (rec != null && !thumbprint.equals(rec.keyThumbprint)) {
            log.accept(TAG + "step] the key changed (old kid="
                    + rec.keyThumbprint + "): voiding the record, applying again");
            store.clear();
            dropSession();
            rec = null;
        }

        // confere o hardware atual com o gravado no registro
        String hwid = hardwareId();
        // A null hardware id means board data has not arrived yet; the record is then kept
        // unchanged instead of being voided.
        if (rec != null && hwid != null) {
            if (rec.hardwareId == null) {
                // Records written before a hardware id was known get it filled in once, so a later
                // mismatch can be detected.
                rec.hardwareId = hwid;
                store.save(rec); // hwid complementar, o resto do registro segue válido
                log.accept(TAG + "step] hardware id added to the record: "
                        + HardwareId.shortForm(hwid));
            } else if (!hwid.equals(rec.hardwareId)) {
                // hardware trocado: o pedido anterior não vale mais
                log.accept(TAG + "step] hardware changed (old "
                        + HardwareId.shortForm(rec.hardwareId) + " -> new "
                        + HardwareId.shortForm(hwid) + ", boardId=" + safe(boardId)
                        + " controllerId=" + safe(controllerId) + "): voiding the record, applying again");
                store.clear();
                dropSession();
                rec = null;
            }
        }

        // ambiente de enrolação trocado ⇒ registros de outro servidor não valem
        if (rec != null && !baseUrl.equals(rec.enrolmentBaseUrl)) {
            log.accept(TAG + "step] environment switched "
                    + rec.enrolmentBaseUrl + " -> " + baseUrl + ": voiding the record, applying again");
            store.clear();
            dropSession();
            rec = null;
        }

        // Published before submit or poll, so coordinates() reads the record this step is acting
        // on.
        record = rec;
        // A stored record without a requestId was never accepted by the server, so it is
        // resubmitted.
        if (rec == null || rec.requestId == null) {
            return submit(baseUrl);
        }
        // Records carry the server's state as plain strings; anything not PENDING or APPROVED
        // stops polling until reapply().
        switch (rec.state) {
            case "PENDING": return poll(rec);
            case "APPROVED": return approved(rec);
            default:
                // REJECTED ou estado desconhecido: parado até reaplicar
                setState(State.REJECTED);
                return STOP;
        }
    }

    /** carrega ou cria o par de chaves. false se o keystore falhar. */
    private boolean ensureKey() {
        // The signer is cached for the object's lifetime; a key created elsewhere after this is
        // not picked up.
        if (signer != null) return true;
        try {
            MachineSigner s = keys.load();
            if (s == null) {
                s = keys.create();
                log.accept(TAG + "ensureKey] machine key created, kid=" + EcJwk.thumbprint(s.publicKey()));
            }
            signer = s;
            thumbprint = EcJwk.thumbprint(s.publicKey());
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            error("keystore: " + e);
            return false;
        }
    }

    private long submit(String baseUrl) {
        String deviceCode = safe(this.deviceCode);
        // safe() turns a null or throwing supplier into "", so an unknown deviceCode shows up as
        // empty here.
        if (deviceCode.isEmpty()) {
            // login ainda pendente: tenta de novo no tick rápido
            setState(State.NO_KEY);
            error("deviceCode unknown yet (login pending)");
            return POLL_FAST_MILLIS;
        }
        // sem o hardwareId completo o pedido não sai: tenta de novo no tick rápido
        String hwid = hardwareId();
        if (hwid == null) {
            setState(State.NO_KEY);
            error("hardware id unknown yet (boardId=" + safe(boardId)
                    + ", control board id not received)");
            return POLL_FAST_MILLIS;
        }
        try {
            String req = Jws.enrolmentRequest(signer, deviceCode, safe(boardId),
                    safe(controllerId), hwid,
                    safe(appVersion), clock.nowSeconds());
            EnrolmentClient.Status st = enrolment.submit(baseUrl, req);

            IdentityRecord rec = new IdentityRecord();
            rec.enrolmentBaseUrl = baseUrl;
            rec.keyThumbprint = thumbprint;
            rec.deviceCode = deviceCode;
            rec.hardwareId = hwid;
            // Wall-clock time, not elapsed time, because it is persisted and must survive
            // restarts; pollDelay() reads it back.
            rec.requestedAtMillis = wallMillis.getAsLong();
            // The record is saved only after the server answered, so a failed submit leaves
            // nothing in the store and the next step submits again.
            apply(rec, st);
            store.save(rec);
            record = rec;

            log.accept(TAG + "submit] enrolment requested: deviceCode=" + deviceCode
                    + " boardId=" + safe(boardId) + " controllerId=" + safe(controllerId)
                    + " hw=" + HardwareId.shortForm(hwid)
                    + " kid=" + thumbprint + " requestId=" + rec.requestId
                    + " state=" + rec.state + " -> " + baseUrl);
            clearError();
            return next(rec);
        } catch (IOException | GeneralSecurityException e) {
            setState(State.NO_KEY);
            error("enrolment submit: " + e.getMessage());
            return POLL_FAST_MILLIS;
        }
    }

    private long poll(IdentityRecord rec) {
        try {
            EnrolmentClient.Status st = enrolment.poll(rec.enrolmentBaseUrl, rec.requestId);
            // Read before apply() overwrites it, to log only real transitions.
            String previous = rec.state;
            apply(rec, st);
            store.save(rec);
            if (!previous.equals(rec.state)) {
                log.accept(TAG + "poll] enrolment " + rec.requestId + " "
                        + previous + " -> " + rec.state
                        + (rec.reason == null ? "" : " reason=" + rec.reason));
            }
            clearError();
            return next(rec);
        } catch (EnrolmentClient.UnknownEnrolmentException e) {
            // servidor não conhece o pedido: reaplica mantendo a chave
            log.accept(TAG + "poll] the server does not know request " + rec.requestId + ": applying again");
            // Only the record is cleared; the key and signer stay, so the new request uses the
            // same kid.
            store.clear();
            record = null;
            setState(State.NO_KEY);
            return POLL_FAST_MILLIS;
        } catch (IOException e) {
            setState(State.PENDING);
            error("enrolment poll: " + e.getMessage());
            // A network failure keeps the state PENDING and keeps the request's fast/slow cadence
            // instead of restarting the hour.
            return pollDelay(rec);
        }
    }

    private long approved(IdentityRecord rec) {
        if (rec.coordinates == null || !rec.coordinates.usable()) {
            // aprovado sem como autenticar: estado morto até reaplicar
            setState(State.REJECTED);
            error("approved without usable coordinates");
            return STOP;
        }
        // The session is built once per approval and reused; dropSession() is the only path that
        // forces a rebuild with new coordinates.
        if (tokens == null) { // sessão ainda não montada: monta
            tokens = new TokenProvider(http, clock, signer, rec.coordinates, elapsedMillis, jti);
            api = new MachineApi(http, clock, tokens, signer, rec.coordinates.apiBaseUrl);
        }
        try {
            tokens.token(); // aquece/renova
            setState(State.APPROVED);
            clearError();
            return TOKEN_CHECK_MILLIS;
        } catch (MachineBlockedException e) {
            setState(State.BLOCKED);
            error("token: " + e.getMessage());
            // The provider's remaining quarantine is used as the delay, so no token request is
            // attempted before it ends.
            return e.retryInMillis();
        } catch (IOException e) {
            // Network errors do not demote the state, so api() keeps returning the client and
            // callers can retry on their own.
            setState(State.APPROVED); // problema transitório de rede/HTTP: as APIs tentam o próprio token
            error("token: " + e.getMessage());
            return TOKEN_RETRY_MILLIS;
        }
    }

    private long next(IdentityRecord rec) {
        switch (rec.state) {
            case "PENDING":
                setState(State.PENDING);
                return pollDelay(rec);
            case "APPROVED":
                return approved(rec);
            default:
                setState(State.REJECTED);
                return STOP;
        }
    }

    private long pollDelay(IdentityRecord rec) {
        // idade do pedido pelo relógio do aparelho: polling rápido na primeira 1h
        long age = wallMillis.getAsLong() - rec.requestedAtMillis;
        // A negative age (device clock moved back before the request time) falls into the slow
        // phase. Example: requested 10 min ago → 30 s; 2 h ago → 5 min.
        return (age >= 0 && age < FAST_PHASE_MILLIS) ? POLL_FAST_MILLIS : POLL_SLOW_MILLIS;
    }

    // ---------------------------------------------------------- helpers

    private static void apply(IdentityRecord rec, EnrolmentClient.Status st) {
        rec.requestId = st.id;
        rec.state = st.state;
        rec.reason = st.reason;
        // Poll answers without coordinates keep the ones already stored, so a later
        // PENDING/APPROVED echo does not erase them.
        if (st.coordinates != null) rec.coordinates = st.coordinates; // só sobrescreve quando vierem coordenadas
    }

    private void dropSession() {
        tokens = null;
        api = null;
    }

    /** hardwareId desta máquina (vide HardwareId); null = dados de hardware ainda não recebidos. */
    private String hardwareId() {
        return HardwareId.of(safe(boardId), safe(controllerId));
    }

    private void setState(State s) {
        // Logged only on change, so repeated steps in one state do not flood the log.
        if (state != s) log.accept(TAG + "setState] " + state + " -> " + s);
        state = s;
    }

    private void error(String msg) {
        // Repeated identical errors are logged once, but the timestamp still moves to the latest
        // failure.
        if (!msg.equals(lastError)) log.accept(TAG + "error] " + msg);
        lastError = msg;
        lastErrorAtMillis = wallMillis.getAsLong();
    }

    private void clearError() {
        lastError = null;
    }

    /**
     * Any null or throwing supplier yields an empty trimmed string, so callers never see null.
     */
    private static String safe(Supplier<String> s) {
        try {
            String v = s.get();
            return v == null ? "" : v.trim();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** fotografia da máquina de estados. */
    public static final class Snapshot {
        public State state;
        public String deviceCode;
        public String thumbprint;
        public String hardwareId;
        public String requestId;
        public String enrolmentBaseUrl;
        public String clientId;
        public String apiBaseUrl;
        public String reason;
        public long tokenValidUntilMillis;
        public boolean clockSynced;
        public long clockOffsetMillis;
        public long nowServerMillis;
        public String lastError;
        public long lastErrorAtMillis;

        @Override public String toString() {
            return state + " deviceCode=" + deviceCode + " requestId=" + requestId
                    + " kid=" + thumbprint + " hw=" + HardwareId.shortForm(hardwareId)
                    + " at " + enrolmentBaseUrl + (lastError == null ? "" : " lastError=" + lastError);
        }
    }
}
