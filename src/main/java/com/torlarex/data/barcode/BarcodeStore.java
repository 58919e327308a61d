package com.torlarex.data.barcode;

import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.torlarex.data.log.DataLog;

import java.util.List;

import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.utils.DataSourceOperator;

/**
 * Loads the backend's accepted-barcode list into the machine's own store.
 *
 * <p>An empty or absent list leaves the stored articles untouched. A list whose version is already
 * adopted, while the store holds articles, is skipped. Otherwise the stored articles and DM codes are
 * replaced by the new list and the new version is recorded.
 */
public final class BarcodeStore {

    private BarcodeStore() {}

    /** What one import run did. */
    public static final class Outcome {
        /**
         * False when the stored list was left as it was.
         */
        public final boolean changed;
        public final String version;
        public final int imported;
        /**
         * Article count in the store after the run, not the size of the list sent.
         */
        public final long total;

        Outcome(boolean changed, String version, int imported, long total) {
            this.changed = changed;
            this.version = version;
            this.imported = imported;
            this.total = total;
        }

        @Override public String toString() {
            return changed
                    ? total + " articles, version " + version + " (" + imported + " imported)"
                    : total + " articles, version " + version + " (already current)";
        }
    }

    /** @return the version whose list the machine accepts barcodes against, or {@code "0.0"}. */
    public static String currentVersion() {
        LocalConfigEntity local = LocalConfigManager.getInstance().getLocalConfigEntity();
        String v = local == null ? null : local.getBarcodeListVersion();
        // A missing or blank stored version reads as "0.0", so any real version sent differs from
        // it.
        return (v == null || v.trim().isEmpty()) ? "0.0" : v;
    }

    /** @return how many articles the machine currently holds. */
    public static long articleCount() {
        // Counts rows in the store, so it includes whatever the last import left.
        return DataSourceOperator.getInstance().countBarCodeInfoDao();
    }

    /** The outcome when nothing changes. */
    public static Outcome unchanged() {
        return new Outcome(false, currentVersion(), 0, articleCount());
    }

    /**
     * Adopts the backend's list.
     *
     * <p>Empty or absent: nothing changes.
     */
    public static Outcome importList(String version, List<BarCodeInfo> barcodes) {
        long before = articleCount();

        // An empty list is never taken as an instruction to clear the store.
        if (barcodes == null || barcodes.isEmpty()) {
            DataLog.get().i("[BarcodeStore.importList] backend sent no barcodes — keeping the " + before + " this machine has");
            return new Outcome(false, currentVersion(), 0, before);
        }

        // Already on this version and the store already holds it — nothing to re-load.
        if (version != null && version.equalsIgnoreCase(currentVersion()) && before > 0) {
            DataLog.get().i("[BarcodeStore.importList] already on version " + version
                    + " with " + before + " articles — nothing to do");
            return new Outcome(false, version, 0, before);
        }

        DataLog.get().i("[BarcodeStore.importList] importing " + barcodes.size() + " articles, version "
                + version + " (was " + currentVersion() + ", " + before + " articles)");

        // Articles and DM codes are both deleted before inserting, so no rows from the previous
        // list survive the replace.
        DataSourceOperator.getInstance().deleteBarcode();
        DataSourceOperator.getInstance().deleteBarcodeDmCodes();

        // Insert articles in chunks.
        DataSourceOperator.getInstance().insertOrReplaceBarcodesChunked(barcodes);

        int dmCount = 0;
        // Only articles with at least one DM code get DM rows; dmCount counts such articles, not
        // codes.
        for (BarCodeInfo article : barcodes) {
            List<String> dmCodes = article.getListOfDMCodes();
            if (dmCodes != null && !dmCodes.isEmpty()) {
                DataSourceOperator.getInstance().insertDmCodesForBarcode(article.getBarcode(), dmCodes);
                dmCount++;
            }
        }

        // Record the version only after the list has been stored.
        if (version != null && !version.trim().isEmpty()) {
            LocalConfigManager.getInstance().getLocalConfigEntity().setBarcodeListVersion(version);
            LocalConfigManager.getInstance().saveClientConfigToLocal();
        }

        long after = articleCount();
        DataLog.get().i("[BarcodeStore.importList] done — " + after + " articles, " + dmCount + " with DM codes");
        // The reported version is read back from the store, so it is the old one when no version
        // was given.
        return new Outcome(true, currentVersion(), barcodes.size(), after);
    }
}
