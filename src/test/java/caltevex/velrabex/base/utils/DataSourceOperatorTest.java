/*
 * Exercises DataSourceOperator and ThrTransactionArchiveOperator against the app's database. It
 * covers barcode articles keyed by barcode, where a duplicate barcode replaces the row, and DM
 * codes tied to a barcode. It also covers a used-voucher table that accepts each voucher once
 * until it is purged by age, and the archive's query for unprinted vouchers. Each test calls
 * store() first so the singletons have a database, and each clears its own tables because the
 * database outlives a single test.
 */
package caltevex.velrabex.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.ThrTransactionArchiveEntity;
import eu.velrabex.base.operator.ThrTransactionArchiveOperator;

/**
 * The local store the deposit, voucher and print jobs rest on: articles by barcode, used
 * vouchers, vouchers still to print.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataSourceOperatorTest {

    /** The database under external storage, as ClientApplication opens it. */
    private static DataSourceOperator store() {
        // Must run before any operator touches the database; every test calls it first for that
        // reason.
        DatabaseUtil.getInstance().setDatabase(RuntimeEnvironment.getApplication());
        return DataSourceOperator.getInstance();
    }

    private static BarCodeInfo article(String barcode, String material) {
        BarCodeInfo info = new BarCodeInfo();
        info.setBarcode(barcode);
        info.setMaterial(material);
        // Weight range 10 to 40. The test later reads 40 back on 4002 to show that the stored row
        // comes back with its fields.
        info.setWeightMin(10);
        info.setWeightMax(40);
        return info;
    }

    @Test
    public void articleIsStoredOncePerBarcodeAndFoundByIt() {
        DataSourceOperator store = store();
        // Starts from an empty barcode table so the count of 2 below is exact.
        store.deleteBarcode();
        store.insertOrReplaceBarcodesChunked(Arrays.asList(article("4001", "PET"), article("4002", "CAN")));
        // This has the same barcode as the first article, so it replaces that row. The count stays
        // 2 and the material of 4001 reads GLASS.
        store.insertBarCodeInfoToDb(article("4001", "GLASS"));

        assertEquals(2, store.countBarCodeInfoDao());
        assertEquals("GLASS", store.queryBarCodeInfo("4001").getMaterial());
        assertEquals(Integer.valueOf(40), store.queryBarCodeInfo("4002").getWeightMax());
        // An unknown barcode gives null, not an empty article.
        assertNull(store.queryBarCodeInfo("9999"));

        store.insertDmCodesForBarcode("4001", Arrays.asList("DM-A", "DM-B"));
        assertTrue(store.existsDmCodeForBarcode("4001", "DM-B"));
        // DM codes are matched per barcode, so DM-B stored under 4001 does not count for 4002.
        assertFalse(store.existsDmCodeForBarcode("4002", "DM-B"));
    }

    @Test
    public void voucherIsUsedOnlyOnceUntilForgotten() throws InterruptedException {
        DataSourceOperator store = store();
        // Long.MAX_VALUE as the cutoff removes every used voucher left from earlier runs, so V-1
        // starts unused.
        store.deleteUsedVouchersOlderThan(Long.MAX_VALUE);

        assertTrue(store.tryMarkVoucherUsed("V-1", "order-1"));
        // The second mark of V-1, for another order, is refused and gives false; the first order
        // keeps the voucher.
        assertFalse(store.tryMarkVoucherUsed("V-1", "order-2"));
        assertTrue(store.isVoucherUsed("V-1"));

        // The sleep puts the mark at least 5 ms before the cutoff. An older-than comparison then
        // counts it, giving exactly 1 deleted row.
        Thread.sleep(5);
        assertEquals(1, store.deleteUsedVouchersOlderThan(System.currentTimeMillis()));
        assertFalse(store.isVoucherUsed("V-1"));
    }

    @Test
    public void unprintedVouchersComeOldestFirstAndLeaveOncePrinted() {
        store();
        ThrTransactionArchiveOperator archive = ThrTransactionArchiveOperator.getInstance();
        // Empties the archive so the unprinted count comes only from the three rows inserted
        // below.
        archive.getEntityDao().deleteAll();
        for (int i = 1; i <= 3; i++) {
            ThrTransactionArchiveEntity row = new ThrTransactionArchiveEntity();
            row.setVoucherId("V" + i);
            // The times are 999, 998 and 997, so V3 has the smallest time and comes first
            // oldest-first. V2 is marked printed and is left out, which gives a size of 2.
            row.setTime_mills(1000 - i);
            row.setVoucherPrinted(i == 2);
            archive.insertOrReplace(row);
        }

        List<ThrTransactionArchiveEntity> unprinted = archive.getUnprintedVouchers();
        assertEquals(2, unprinted.size());
        assertEquals("V3", unprinted.get(0).getVoucherId());

        ThrTransactionArchiveEntity printed = archive.getByVoucherId("V3");
        printed.setVoucherPrinted(true);
        // insertOrReplace on the fetched row updates it. V1 is then the only unprinted voucher
        // left.
        archive.insertOrReplace(printed);
        assertEquals(1, archive.getUnprintedVouchers().size());
    }
}
