package com.torlarex.portal.dm.offline;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlarex.portal.dm.DmProduct;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Holds the synced offline data:
 *
 * <ul>
 *   <li>base - the read-only filter files in the base directory, registered
 *       in the "base." state records (buildId, baseSeq, builtAt and each
 *       file's sha256).</li>
 *   <li>add / block set - the hashed keys and fingerprints in SQL, applied
 *       slice by slice on top of the base. Add entries are kept only for
 *       the targets assigned here.</li>
 *   <li>the redemption collection: codes accepted here (used-here list),
 *       the offline limits and the pending redemption uploads.</li>
 * </ul>
 *
 * Everything is kept in SQL and the base files, so it survives a restart.
 */
public final class DmOfflineStore {
    /** Reason when there is no usable manifest or base yet. */
    static final String OFFLINE_NOT_READY = "OFFLINE_NOT_READY";

    static final long HOUR = 3_600_000L;
    static final long DAY = 86_400_000L;

    /** Margin before the base build time when pruning confirmed used-here entries. */
    static final long USED_HERE_MARGIN = HOUR;

    /** Keep an uploaded redemption this long, only to report it again. */
    static final long SENT_RETENTION = 30 * DAY;

    /** Which set of the synced data the apply runs on. */
    public enum Kind { BLOCK, ADD }

    private final Sql sql;
    private final File baseDir;
    private final Supplier<String> serial;
    private final Consumer<String> log;

    /*
     * The caches of the state and counts, changed only together with SQL
     * under the lock (or in the constructor). baseSeq is also the default
     * reset point of the add/block set.
     */
    private OfflineManifest manifest;
    private String buildId;
    private long baseSeq;
    private long builtAt;
    private long addedSeq, addedCount, addedChecksum;
    private long blockedSeq, blockedCount, blockedChecksum;
    private long lastBlockAt;
    private int acceptances;
    private long valueCents;
    private final Map<Long, String> fileSha = new TreeMap<>();
    private final Map<Long, BaseFilterReader> readers = new TreeMap<>();

    public DmOfflineStore(Sql sql, File baseDir, Supplier<String> serial, Consumer<String> log) {
        this.sql = sql;
        this.baseDir = baseDir;
        this.serial = serial;
        this.log = log;
        schema();
        load();
    }

    // --- the manifest -------------------------------------------------

    /** Saves the manifest and its target list, so a restart can load them again. */
    public synchronized void setManifest(OfflineManifest m) {
        sql.transaction(() -> {
            putState("manifest", m.raw);
            sql.exec("DELETE FROM targets");
            for (OfflineManifest.Target t : m.targets) {
                sql.exec("INSERT OR IGNORE INTO targets(target_id) VALUES (?)", t.targetId);
            }
            return null;
        });
        this.manifest = m;
    }

    public synchronized OfflineManifest manifest() {
        return manifest;
    }

    /**
     * True when what the portal's manifest says the base holds is already
     * installed here, so there is no base to refresh.
     */
    public synchronized boolean holds(OfflineManifest portal) {
        if (portal.buildId == null) {
            return true; // no base on the portal yet
        }
        return portal.buildId.equals(buildId) && portal.fileShas().equals(fileSha);
    }

    public synchronized File heldFile(long targetId, String sha256) {
        String held = fileSha.get(targetId);
        if (held == null || !held.equals(sha256)) {
            return null;
        }
        File file = baseFile(targetId, held);
        return file.isFile() ? file : null;
    }

    public File baseFile(long targetId, String sha256) {
        return new File(baseDir,
                targetId + "-" + (sha256 == null ? "x" : sha256.substring(0, Math.min(16, sha256.length()))) + ".bf");
    }

    public File baseDir() {
        return baseDir;
    }

    /** Swaps in a base build whose files are already checked. */
    public void installBase(OfflineManifest m, Map<Long, File> filesByTarget) throws IOException {
        // Readers are opened and checked before the lock is taken, so slow file work never blocks
        // decide or apply; on any failure only these new readers are closed and the installed base
        // stays as it was.
        TreeMap<Long, BaseFilterReader> opened = new TreeMap<>();
        try {
            for (OfflineManifest.BaseFile bf : m.files) {
                File f = filesByTarget.get(bf.targetId);
                if (f == null) {
                    throw new IOException("no file for target " + bf.targetId);
                }
                BaseFilterReader reader = BaseFilterReader.open(f);
                opened.put(bf.targetId, reader);
                // Each file must carry the target and baseSeq the manifest names; a file from
                // another build or target would make lookups answer for the wrong base.
                if (reader.targetId() != bf.targetId || reader.baseSeq() != m.baseSeq) {
                    throw new IOException("file of target " + bf.targetId + " holds target " + reader.targetId()
                            + " at seq " + reader.baseSeq() + ", manifest says " + m.baseSeq);
                }
            }
        } catch (IOException | RuntimeException e) {
            closeAll(opened);
            throw e;
        }

        // The old readers are swapped out under the lock but closed after it, so a decide running
        // on them finishes before they are closed.
        TreeMap<Long, BaseFilterReader> old;
        synchronized (this) {
            // the add and block sets start again from the new base
            sql.transaction(() -> {
                putState("base.buildId", m.buildId);
                putState("base.baseSeq", String.valueOf(m.baseSeq));
                putState("base.builtAt", String.valueOf(m.builtAtMillis));
                JsonObject files = new JsonObject();
                for (OfflineManifest.BaseFile bf : m.files) {
                    files.addProperty(String.valueOf(bf.targetId), bf.sha256);
                }
                putState("base.files", files.toString());
                // Both sets go back to the new baseSeq with count and checksum 0, since entries
                // pulled against the old base may already be folded into the new build.
                resetRows(Kind.ADD, m.baseSeq);
                resetRows(Kind.BLOCK, m.baseSeq);
                // drop confirmed used-here entries older than the build,
                // less the margin
                sql.exec("DELETE FROM used_here WHERE confirmed_at IS NOT NULL AND confirmed_at < ?",
                        m.builtAtMillis - USED_HERE_MARGIN);
                return null;
            });
            old = new TreeMap<>(readers);
            readers.clear();
            readers.putAll(opened);
            fileSha.clear();
            fileSha.putAll(m.fileShas());
            buildId = m.buildId;
            baseSeq = m.baseSeq;
            builtAt = m.builtAtMillis;
            resetCache(Kind.ADD);
            resetCache(Kind.BLOCK);
        }
        closeAll(old);
        // Runs after the swap, so it keeps only the files of the build that was just installed and
        // removes the old ones.
        deleteUnusedFiles();

        log.accept("[DmOfflineStore.installBase] base filter switched buildId=" + m.buildId
                + " baseSeq=" + m.baseSeq + " files=" + m.files.size() + " codes=" + baseCodes());
    }

    // --- the add / block set ------------------------------------------

    /** Empties the set and starts pulling again from the base. */
    public synchronized void resetToBase(Kind kind) {
        sql.transaction(() -> {
            resetRows(kind, baseSeq);
            return null;
        });
        resetCache(kind);
        log.accept("[DmOfflineStore.resetToBase] " + kind + " set reset to baseSeq=" + baseSeq
                + ", pulling again");
    }

    public synchronized long seq(Kind kind) {
        return kind == Kind.ADD ? addedSeq : blockedSeq;
    }

    /**
     * Applies a slice of the add or block stream and moves the cursor,
     * count and checksum in one transaction. A slice starting past the
     * cursor is reported as a gap and not applied. Targets in the slice
     * that include this device join the target list; an add entry is kept
     * only when its target is in that list. With replace, the add entries'
     * targets join the list as well.
     */
    public synchronized Applied apply(Kind kind, long fromSeq, long toSeq, JsonArray entries,
                                      JsonArray targets, boolean replace, long servedAtMillis) {
        // The cursor is the highest seq already applied; entries at or below it are skipped, so a
        // slice that overlaps the cursor is applied only once.
        long cursor = seq(kind);
        // Example: cursor 100 and fromSeq 105 leaves 101 to 104 unseen, so nothing is applied and
        // the caller must fetch from the cursor again.
        if (fromSeq > cursor) {
            return new Applied(true, false, 0);
        }
        // count and checksum, changed inside the transaction
        long[] sums = kind == Kind.ADD ? new long[]{addedCount, addedChecksum}
                : new long[]{blockedCount, blockedChecksum};
        boolean[] productChanged = {false};
        int[] kept = {0};
        // Max keeps the cursor from moving back when a slice ends before it.
        long end = Math.max(cursor, toSeq);
        sql.transaction(() -> {
            Set<Long> known = new HashSet<>(targetIds());
            if (targets != null) {
                OfflineManifest m = manifest;
                List groups = m == null ? Collections.emptyList() : m.bcrsGroups;
                for (OfflineManifest.Target t : OfflineManifest.targets(targets)) {
                    // known.add is false for targets already listed, so each target is inserted
                    // only once.
                    if (t.includes(serial.get(), groups) && known.add(t.targetId)) {
                        sql.exec("INSERT OR IGNORE INTO targets(target_id) VALUES (?)", t.targetId);
                    }
                }
            }
            for (JsonElement el : entries) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject so = el.getAsJsonObject();
                long seq = OfflineManifest.number(so, "seq", -1L);
                // Also drops entries without a seq (-1) and entries past toSeq, so the cursor
                // stored below never moves past what this slice was meant to hold.
                if (seq <= cursor || seq > toSeq) {
                    continue;
                }
                String type = OfflineManifest.text(so, "type");
                if ("PRODUCT".equals(type)) {
                    // PRODUCT entries only raise the flag; nothing is stored for them, and in the
                    // block stream they are skipped.
                    productChanged[0] |= kind == Kind.ADD; // only the add stream reports product changes
                    continue;
                }
                if (!kind.name().equals(type)) {
                    continue;
                }
                if (kind == Kind.BLOCK) {
                    long key = DmKeys.parseHex64(OfflineManifest.text(so, "key"));
                    sql.exec("INSERT OR IGNORE INTO blocked(key) VALUES (?)", key);
                    // The count and checksum grow even when INSERT OR IGNORE finds the key already
                    // there.
                    sums[0]++;
                    sums[1] = SetChecksums.addBlocked(sums[1], key);
                    kept[0]++;
                    continue;
                }
                long targetId = OfflineManifest.number(so, "targetId", -1L);
                // Only with replace does an add entry's own target join the list; without it,
                // entries for unlisted targets are dropped below.
                if (replace && targetId >= 0 && known.add(targetId)) {
                    sql.exec("INSERT OR IGNORE INTO targets(target_id) VALUES (?)", targetId);
                }
                if (!known.contains(targetId)) {
                    // not a target assigned here
                    continue;
                }
                int fp = DmKeys.parseHex32(OfflineManifest.text(so, "fp"));
                // The 32-bit fingerprint is stored unsigned (0 to 2^32-1), so negative ints do not
                // become negative keys; decide looks it up with the same mask.
                sql.exec("INSERT OR REPLACE INTO added(fp, product) VALUES (?, ?)",
                        fp & 0xFFFF_FFFFL, OfflineManifest.text(so, "productId"));
                sums[0]++;
                sums[1] = SetChecksums.addAdded(sums[1], fp);
                kept[0]++;
            }
            // Cursor, count and checksum are written in the same transaction as the rows, so after
            // a restart they match the stored set.
            putState(kind == Kind.ADD ? "add.seq" : "block.seq", String.valueOf(end));
            putState(kind == Kind.ADD ? "add.count" : "block.count", String.valueOf(sums[0]));
            putState(kind == Kind.ADD ? "add.checksum" : "block.checksum", String.valueOf(sums[1]));
            if (kind == Kind.BLOCK) {
                putState("block.lastAt", String.valueOf(servedAtMillis));
            }
            return null;
        });
        if (kind == Kind.ADD) {
            addedSeq = end;
            addedCount = sums[0];
            addedChecksum = sums[1];
        } else {
            blockedSeq = end;
            blockedCount = sums[0];
            blockedChecksum = sums[1];
            this.lastBlockAt = servedAtMillis;
        }
        return new Applied(false, productChanged[0], kept[0]);
    }

    // --- the offline decision -----------------------------------------

    public synchronized boolean usedHere(String code) {
        return sql.queryLong("SELECT 1 FROM used_here WHERE key = ?", DmKeys.key(code)) != null;
    }

    /**
     * Decides whether the code can be accepted offline: it checks the
     * used-here list, the block list, the offline limits and the product.
     */
    public synchronized Decision decide(String code, long now) {
        OfflineManifest m = manifest;
        // A manifest naming a base that is not installed yet is also not ready. A manifest with no
        // buildId can go on with the add set alone.
        if (m == null || !m.formatSupported() || m.buildId != null && buildId == null) {
            // no usable manifest, or its base is not installed yet
            return Decision.reject(OFFLINE_NOT_READY);
        }
        long key = DmKeys.key(code);
        // The used-here check comes first, so a code taken here is reported as ALREADY_USED even
        // if it is also blocked.
        if (sql.queryLong("SELECT 1 FROM used_here WHERE key = ?", key) != null) {
            return Decision.reject("ALREADY_USED");
        }
        if (sql.queryLong("SELECT 1 FROM blocked WHERE key = ?", key) != null) {
            return Decision.reject("BLOCKED");
        }
        OfflineManifest.Limits l = m.limits;
        // Without a block list ever applied (lastBlockAt 0), no code is accepted offline. Example:
        // a 24 hour limit rejects once 24 hours have passed since the last block slice.
        boolean blockListFresh = lastBlockAt > 0 && now - lastBlockAt < l.blockListMaxAgeHours * HOUR;
        if (!blockListFresh) {
            return Decision.reject("OFFLINE_LIMIT_BLOCK_LIST_AGE");
        }
        // A builtAt of 0 (no base) skips the base age check.
        if (builtAt > 0 && now - builtAt >= l.baseFilterMaxDays * DAY) {
            return Decision.reject("OFFLINE_LIMIT_BASE_AGE");
        }
        if (acceptances >= l.maxAcceptances) {
            return Decision.reject("OFFLINE_LIMIT_ACCEPTANCES");
        }
        // The added set is checked before the base, so its product overrides the base files'
        // answer for the same fingerprint.
        String fp = sql.queryString("SELECT product FROM added WHERE fp = ?", DmKeys.fingerprint32(key) & 0xFFFF_FFFFL);
        if (fp == null) {
            // not in the added set: look it up in the base filter files
            for (BaseFilterReader r : readers.values()) {
                fp = r.lookup(key);
                if (fp != null) {
                    break;
                }
            }
        }
        if (fp == null) {
            return Decision.reject("UNKNOWN_CODE");
        }
        DmProduct product = m.products.get(fp);
        if (product == null || !product.isAccepted()) {
            return Decision.reject(product == null || product.notAcceptedReason == null
                    ? "NOT_ACCEPTED" : product.notAcceptedReason);
        }
        Long perProduct = sql.queryLong("SELECT n FROM offline_count WHERE product = ?", fp);
        if (perProduct != null && perProduct >= l.maxPerProduct) {
            return Decision.reject("OFFLINE_LIMIT_PER_PRODUCT");
        }
        // Example: a deposit value of 0.25 gives 25 cents; a missing value counts as 0.
        long cents = product.depositValue == null ? 0 : Math.round(product.depositValue.doubleValue() * 100.0);
        // The total accepted so far plus this code may equal the limit but not go over it.
        if (valueCents + cents > l.maxValueCents) {
            return Decision.reject("OFFLINE_LIMIT_VALUE");
        }
        return new Decision(true, null, fp, product, cents);
    }

    /**
     * Saves the acceptance: the code moves into the used-here list (with
     * the payload for the upload) and the limits are updated, all in one
     * transaction. false when the code was already used here.
     */
    public synchronized boolean accept(String code, String depositId, String productId,
                                       long valueCents, String payload, long createdAt) {
        long key = DmKeys.key(code);
        Boolean ok = sql.transaction(() -> {
            // The used-here check runs again inside the transaction, so two accepts of one code
            // store only one redemption.
            if (sql.queryLong("SELECT 1 FROM used_here WHERE key = ?", key) != null) {
                return false;
            }
            sql.exec("INSERT INTO used_here(key, at) VALUES (?, ?)", key, createdAt);
            sql.exec("INSERT INTO offline_redemption(deposit_id, key, body, created_at) VALUES (?, ?, ?, ?)",
                    depositId, key, payload, createdAt);
            sql.exec("INSERT OR IGNORE INTO offline_count(product, n) VALUES (?, 0)", productId);
            sql.exec("UPDATE offline_count SET n = n + 1 WHERE product = ?", productId);
            // The new totals are written from the cached values, and the cache is raised only
            // after the commit, so a rolled-back accept changes neither.
            putState("limit.acceptances", String.valueOf(acceptances + 1));
            putState("limit.valueCents", String.valueOf(this.valueCents + valueCents));
            return true;
        });
        if (Boolean.TRUE.equals(ok)) {
            acceptances++;
            this.valueCents += valueCents;
        }
        return Boolean.TRUE.equals(ok);
    }

    /** Online contact: the offline limits start again at 0. */
    public synchronized void contact() {
        // When there is nothing to reset, the write is skipped.
        if (acceptances == 0 && valueCents == 0) {
            return;
        }
        sql.transaction(() -> {
            sql.exec("DELETE FROM offline_count");
            putState("limit.acceptances", "0");
            putState("limit.valueCents", "0");
            return null;
        });
        acceptances = 0;
        valueCents = 0;
    }

    // --- versions and pending uploads ---------------------------------

    public synchronized Versions versions() {
        return new Versions(buildId, baseSeq, addedSeq, blockedSeq, lastBlockAt);
    }

    /** Oldest unsent redemption payloads, up to the given limit. */
    public synchronized List<Pending> pending(int limit) {
        List<Pending> out = new ArrayList<>();
        for (String[] row : sql.query(
                "SELECT id, body FROM offline_redemption WHERE sent_at IS NULL ORDER BY id LIMIT "
                        + Math.max(1, limit))) {
            out.add(new Pending(Long.parseLong(row[0]), row[1]));
        }
        return out;
    }

    public synchronized int pendingCount() {
        Long n = sql.queryLong("SELECT COUNT(*) FROM offline_redemption WHERE sent_at IS NULL");
        return n == null ? 0 : n.intValue();
    }

    /**
     * Marks the redemptions as sent with their outcome and reason; every
     * outcome but OFFLINE_UNKNOWN also confirms the code's used-here entry.
     */
    public synchronized void markSent(Map<Long, String[]> results, long now) {
        sql.transaction(() -> {
            for (Map.Entry<Long, String[]> e : results.entrySet()) {
                String outcome = e.getValue()[0];
                sql.exec("UPDATE offline_redemption SET sent_at = ?, outcome = ?, reason = ? WHERE id = ?",
                        now, outcome, e.getValue()[1], e.getKey());
                // OFFLINE_UNKNOWN leaves the entry unconfirmed, so the prune in installBase keeps
                // it.
                if (!"OFFLINE_UNKNOWN".equals(outcome)) {
                    // The entry is found through the redemption's key; a redemption that is
                    // already gone confirms nothing.
                    sql.exec("UPDATE used_here SET confirmed_at = ? WHERE key = (SELECT key FROM offline_redemption WHERE id = ?)",
                            now, e.getKey());
                }
            }
            // Sent redemptions are kept for SENT_RETENTION, then removed.
            sql.exec("DELETE FROM offline_redemption WHERE sent_at IS NOT NULL AND sent_at < ?", now - SENT_RETENTION);
            return null;
        });
    }

    // --- status -------------------------------------------------------

    public synchronized Map<String, Object> statusFields() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (buildId == null) {
            m.put("base", null);
        } else {
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("buildId", buildId);
            b.put("baseSeq", baseSeq);
            List<Object> files = new ArrayList<>();
            for (Map.Entry<Long, String> e : fileSha.entrySet()) {
                Map<String, Object> fm = new LinkedHashMap<>();
                fm.put("targetId", e.getKey());
                fm.put("sha256", e.getValue());
                files.add(fm);
            }
            b.put("files", files);
            m.put("base", b);
        }
        m.put("added", set(addedSeq, addedCount, addedChecksum));
        m.put("blocked", set(blockedSeq, blockedCount, blockedChecksum));
        m.put("lastBlockAt", lastBlockAt > 0 ? Instant.ofEpochMilli(lastBlockAt).toString() : null);
        return m;
    }

    public synchronized Snapshot snapshot() {
        Snapshot s = new Snapshot();
        s.buildId = buildId;
        s.baseSeq = baseSeq;
        s.builtAtMillis = builtAt;
        s.baseFiles = readers.size();
        s.baseCodes = baseCodes();
        s.addedSeq = addedSeq;
        s.addedCount = addedCount;
        s.blockedSeq = blockedSeq;
        s.blockedCount = blockedCount;
        s.lastBlockAtMillis = lastBlockAt;
        s.acceptances = acceptances;
        s.valueCents = valueCents;
        s.pendingUploads = pendingCount();
        Long usedHere = sql.queryLong("SELECT COUNT(*) FROM used_here");
        s.usedHere = usedHere == null ? 0 : usedHere.intValue();
        s.manifest = manifest != null;
        s.dmMode = manifest == null ? null : manifest.dmMode;
        s.limits = manifest == null ? OfflineManifest.Limits.DEFAULTS : manifest.limits;
        return s;
    }

    // --- helpers ------------------------------------------------------

    private void schema() {
        sql.transaction(() -> {
            sql.exec("CREATE TABLE IF NOT EXISTS state (k TEXT PRIMARY KEY, v TEXT)");
            // the sets hold hashed keys and fingerprints, not the codes
            sql.exec("CREATE TABLE IF NOT EXISTS blocked (key INTEGER PRIMARY KEY)");
            sql.exec("CREATE TABLE IF NOT EXISTS added (fp INTEGER PRIMARY KEY, product TEXT)");
            // the target ids assigned here; add entries of other targets are skipped
            sql.exec("CREATE TABLE IF NOT EXISTS targets (target_id INTEGER PRIMARY KEY)");
            // codes accepted here; confirmed entries are pruned when a new
            // base is installed
            sql.exec("CREATE TABLE IF NOT EXISTS used_here (key INTEGER PRIMARY KEY, at INTEGER, confirmed_at INTEGER)");
            sql.exec("CREATE TABLE IF NOT EXISTS offline_count (product TEXT PRIMARY KEY, n INTEGER)");
            sql.exec("CREATE TABLE IF NOT EXISTS offline_redemption (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " deposit_id TEXT, key INTEGER, body TEXT, created_at INTEGER,"
                    + " sent_at INTEGER, outcome TEXT, reason TEXT)");
            sql.exec("CREATE INDEX IF NOT EXISTS offline_redemption_unsent ON offline_redemption(sent_at, id)");
            return null;
        });
    }

    private void load() {
        String m = getState("manifest");
        if (m != null) {
            try {
                manifest = OfflineManifest.parse(m);
            } catch (IllegalArgumentException e) {
                log.accept("[DmOfflineStore.load] the stored manifest cannot be read: " + e.getMessage());
            }
        }
        addedSeq = longState("add.seq");
        addedCount = longState("add.count");
        addedChecksum = longState("add.checksum");
        blockedSeq = longState("block.seq");
        blockedCount = longState("block.count");
        blockedChecksum = longState("block.checksum");
        lastBlockAt = longState("block.lastAt");
        acceptances = (int) longState("limit.acceptances");
        valueCents = longState("limit.valueCents");

        buildId = getState("base.buildId");
        baseSeq = longState("base.baseSeq");
        builtAt = longState("base.builtAt");
        // With no build there are no readers, and the sets run without a base.
        if (buildId == null) {
            return;
        }
        try {
            // Files are opened one by one; a single one that fails throws away the whole build,
            // including readers already opened.
            JsonObject files = JsonParser.parseString(getState("base.files")).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : files.entrySet()) {
                long targetId = Long.parseLong(e.getKey());
                String sha = e.getValue().getAsString();
                readers.put(targetId, BaseFilterReader.open(baseFile(targetId, sha)));
                fileSha.put(targetId, sha);
            }
        } catch (IOException | RuntimeException e) {
            // A broken base file drops the whole build; the add and block
            // sets start again from 0.
            log.accept("[DmOfflineStore.load] base filter file cannot be opened, build " + buildId
                    + " dropped: " + e);
            closeAll(readers);
            readers.clear();
            fileSha.clear();
            sql.transaction(() -> {
                sql.exec("DELETE FROM state WHERE k LIKE 'base.%'");
                // The sets go back to seq 0, since their old cursors counted on the dropped base.
                resetRows(Kind.ADD, 0);
                resetRows(Kind.BLOCK, 0);
                return null;
            });
            buildId = null;
            baseSeq = 0;
            builtAt = 0;
            resetCache(Kind.ADD);
            resetCache(Kind.BLOCK);
        }
    }

    private List<Long> targetIds() {
        List<Long> ids = new ArrayList<>();
        for (String[] row : sql.query("SELECT target_id FROM targets")) {
            ids.add(Long.parseLong(row[0]));
        }
        return ids;
    }

    private void resetRows(Kind kind, long toSeq) {
        String prefix = kind == Kind.ADD ? "add." : "block.";
        sql.exec(kind == Kind.ADD ? "DELETE FROM added" : "DELETE FROM blocked");
        putState(prefix + "seq", String.valueOf(toSeq));
        putState(prefix + "count", "0");
        putState(prefix + "checksum", "0");
        if (kind == Kind.BLOCK) {
            putState("block.lastAt", "0");
        }
    }

    private void resetCache(Kind kind) {
        if (kind == Kind.ADD) {
            addedSeq = baseSeq;
            addedCount = 0;
            addedChecksum = 0;
        } else {
            blockedSeq = baseSeq;
            blockedCount = 0;
            blockedChecksum = 0;
            lastBlockAt = 0;
        }
    }

    private long baseCodes() {
        long n = 0;
        for (BaseFilterReader r : readers.values()) {
            n += r.codes();
        }
        return n;
    }

    /** Deletes the base filter files that the current build does not use. */
    private void deleteUnusedFiles() {
        File[] files = baseDir.listFiles();
        if (files == null) {
            return;
        }
        Set<String> keep = new HashSet<>();
        // fileSha is read under the lock, while the directory listing and the deletes run outside
        // it.
        synchronized (this) {
            for (Map.Entry<Long, String> e : fileSha.entrySet()) {
                keep.add(baseFile(e.getKey(), e.getValue()).getName());
            }
        }
        for (File f : files) {
            // Only .bf files are touched; a file whose delete fails is logged and left in place.
            if (f.getName().endsWith(".bf") && !keep.contains(f.getName()) && !f.delete()) {
                log.accept("[DmOfflineStore.deleteUnusedFiles] cannot delete the old base filter file " + f);
            }
        }
    }

    private void putState(String k, String v) {
        sql.exec("INSERT OR REPLACE INTO state(k, v) VALUES (?, ?)", k, v);
    }

    private String getState(String k) {
        return sql.queryString("SELECT v FROM state WHERE k = ?", k);
    }

    private long longState(String k) {
        String v = getState(k);
        try {
            // A missing or unreadable value reads as 0, the same as a fresh store.
            return v == null ? 0 : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> set(long seq, long count, long checksum) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("seq", seq);
        m.put("count", count);
        m.put("checksum", DmKeys.hex64(checksum));
        return m;
    }

    private static void closeAll(Map<Long, BaseFilterReader> readers) {
        for (BaseFilterReader r : readers.values()) {
            try {
                r.close();
            } catch (IOException ignored) {
                // a failed close is ignored
            }
        }
    }

    public static final class Applied {
        /** The slice starts past the cursor; nothing was applied. */
        public final boolean gap;
        /** A PRODUCT entry was seen in the add stream. */
        public final boolean productChanged;
        public final int entries;

        Applied(boolean gap, boolean productChanged, int entries) {
            this.gap = gap;
            this.productChanged = productChanged;
            this.entries = entries;
        }
    }

    /** The outcome of the offline check, with the product for paying out. */
    public static final class Decision {
        public final boolean accepted;
        public final String reason;
        public final String productId;
        public final DmProduct product;
        public final long valueCents;

        private Decision(boolean accepted, String reason, String productId, DmProduct product, long valueCents) {
            this.accepted = accepted;
            this.reason = reason;
            this.productId = productId;
            this.product = product;
            this.valueCents = valueCents;
        }

        static Decision reject(String reason) {
            return new Decision(false, reason, null, null, 0);
        }
    }

    public static final class Versions {
        public final String baseBuildId;
        public final long baseSeq;
        public final long addedSeq;
        public final long blockedSeq;
        public final long lastBlockAtMillis;

        Versions(String buildId, long baseSeq, long addedSeq, long blockedSeq, long lastBlockAtMillis) {
            this.baseBuildId = buildId;
            this.baseSeq = baseSeq;
            this.addedSeq = addedSeq;
            this.blockedSeq = blockedSeq;
            this.lastBlockAtMillis = lastBlockAtMillis;
        }
    }

    public static final class Pending {
        public final long id;
        public final String body;

        Pending(long id, String body) {
            this.id = id;
            this.body = body;
        }
    }

    public static final class Snapshot {
        public String buildId;
        public long baseSeq;
        public long builtAtMillis;
        public int baseFiles;
        public long baseCodes;
        public long addedSeq, addedCount;
        public long blockedSeq, blockedCount;
        public long lastBlockAtMillis;
        public int acceptances;
        public long valueCents;
        public int pendingUploads;
        public int usedHere;
        public boolean manifest;
        public String dmMode;
        public OfflineManifest.Limits limits;
    }
}
