/*
 * Checks what BarcodeArticleLookup.resolve returns for articles written into the machine's
 * database through DataSourceOperator. A listed article gives its weight window and its material
 * mapped to the Material enum. An article with no maximum weight gets a 0 to 50 g window, and a
 * lowercase a maps to ALUMINIUM. A barcode that is not listed resolves as unknown. MachineProcess
 * is installed first, before any article is written or looked up.
 */
package com.torlarex.data.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torlarex.runtime.MachineProcess;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.utils.DataSourceOperator;

/**
 * The article list's answers for the deposit: the weight window and material of a listed article
 * from the machine's database (a missing maximum weight gives 0-50 g, the backend's material codes
 * A/I/M are metal), and a refusal for a barcode that is not listed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodeArticleLookupTest {

    /**
     * Writes one article through the database singleton. The name is the barcode itself, and
     * either weight bound may be null.
     */
    private static void list(String barcode, String material, Integer weightMin, Integer weightMax) {
        BarCodeInfo article = new BarCodeInfo();
        article.setBarcode(barcode);
        article.setName(barcode);
        article.setMaterial(material);
        article.setWeightMin(weightMin);
        article.setWeightMax(weightMax);
        DataSourceOperator.getInstance().insertBarCodeInfoToDb(article);
    }

    @Test
    public void listedArticlesGiveTheirWindowAndMaterial() {
        // Runs before anything touches the database, so listing and lookup use the installed
        // process.
        MachineProcess.install((Application) RuntimeEnvironment.getApplication(), "L88-SG");
        list("4006381333931", "P", 20, 30);
        // The maximum weight is missing here. The expected window is 0 to 50 g, so the stored
        // minimum of 30 does not carry over.
        list("5449000000996", "a", 30, null);
        // Lookup events are not examined, so the sink drops them.
        BarcodeArticleLookup lookup = new BarcodeArticleLookup(event -> { });

        // P with a 20 to 30 g window comes back unchanged as PLASTIC, 20 and 30.
        InputEvent.BarcodeResolved bottle = lookup.resolve("4006381333931");
        assertTrue(bottle.known);
        assertEquals(20, bottle.minWeightGrams);
        assertEquals(30, bottle.maxWeightGrams);
        assertEquals(Material.PLASTIC, bottle.expectedMaterial);

        InputEvent.BarcodeResolved can = lookup.resolve("5449000000996");
        assertEquals(0, can.minWeightGrams);
        assertEquals(50, can.maxWeightGrams);
        assertEquals(Material.ALUMINIUM, can.expectedMaterial);

        // A barcode with no entry gives known false.
        assertFalse(lookup.resolve("0000000000000").known);
    }
}
