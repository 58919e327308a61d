package com.caltevex.velrabex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import caltevex.velrabex.base.HomeFragmentListener;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;

/**
 * The deposit screen on a normal machine: it opens with its counts at zero, also when the
 * machine's screen settings name no bin pictures, and shows a bin's own name when its language
 * names no recycling types; a language change renames the bins also when it names no rejects, and
 * finishing adds the bottles to the box count.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDepositFragmentTest {

    @BeforeClass
    public static void ownBackendHere() {
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @AfterClass
    public static void clearOwnBackend() {
        System.clearProperty("rvm.backend");
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<FragmentActivity> controller;

    @Test
    public void opensWithoutBinPictures() {
        // a configuration whose screen settings name no bin pictures
        UserDepositFragment deposit = showDeposit("{\"viewLanguages\":[{\"languageCode\":\"en\",\"languageName\":\"English\",\"sortOrder\":1,"
                + "\"languageContent\":{\"finishButton\":\"Finish\",\"recyclingType\":{\"PET\":\"Bottles\",\"reject\":\"Returned\"}}}]}");

        assertTrue(deposit.isVisible());
        assertEquals("0", ((TextView) deposit.getView().findViewById(R.id.tvPlasticCount)).getText().toString());
    }

    @Test
    public void showsTheBinsOwnNameWhenItsLanguageNamesNoRecyclingTypes() {
        // bin pictures named, but the language has no recyclingType names
        UserDepositFragment deposit = showDeposit("{\"viewPicture\":{},\"viewLanguages\":[{\"languageCode\":\"en\",\"languageName\":\"English\",\"sortOrder\":1,"
                + "\"languageContent\":{\"finishButton\":\"Finish\"}}]}");

        assertEquals("Plastic", ((TextView) deposit.getView().findViewById(R.id.tvPlastic)).getText().toString());
    }

    @Test
    public void aLanguageChangeWithoutARejectNameRenamesTheBin() {
        // the language names the bin's type but not the rejected items
        UserDepositFragment deposit = showDeposit("{\"viewLanguages\":[{\"languageCode\":\"en\",\"languageName\":\"English\",\"sortOrder\":1,"
                + "\"languageContent\":{\"finishButton\":\"Finish\",\"recyclingType\":{\"PET\":\"Bottles\"}}}]}");

        deposit.onMessageEvent(new BasicMessageEvent(BasicEvent.CHANGE_LAN));

        assertEquals("Bottles  ", ((TextView) deposit.getView().findViewById(R.id.tvPlastic)).getText().toString());
    }

    @Test
    public void finishingCountsTheBottlesIntoTheBox() {
        UserDepositFragment deposit = showDeposit("{\"viewLanguages\":[{\"languageCode\":\"en\",\"languageName\":\"English\",\"sortOrder\":1,"
                + "\"languageContent\":{\"finishButton\":\"Finish\"}}]}");
        BackendRequestHandler.getInstance().initRequestOnNext(deposit.requireActivity());
        ReflectionHelpers.setField(deposit, "homeFragmentListener", (HomeFragmentListener) index -> { });
        // a single-box machine counts every accepted container as a bottle
        TransactionHandler.getInstance().setCountBottle(2);

        deposit.finishDepositEnd();

        TransactionHandler.getInstance().setCountBottle(0);
        assertEquals(2, deposit.requireActivity().getSharedPreferences("device", 0).getInt("acceptNum", 0));
    }

    /** Shows the deposit screen on a normal machine with one bin and the given screen settings. */
    private UserDepositFragment showDeposit(String appViewConfig) {
        StoragePaths.useAppDir(folder.getRoot().getAbsolutePath());
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        AppConfigHandler.getInstance().setDevConfigEntity(activity, new Gson().fromJson(
                "{\"appViewConfig\":" + appViewConfig + ","
                        + "\"deviceBoxType\":[{\"boxCode\":\"B1\",\"probeHeight\":80,\"boxHeight\":70,\"fillValue\":90,\"typeList\":[{\"code\":\"PET\",\"name\":\"Plastic\",\"price\":25}]}],"
                        + "\"hardwareSetting\":{\"checkBlockedDoor\":\"close\",\"multithreading\":\"close\"}}",
                DevConfigEntity.class), true, true);
        L88CheckStatusHandler.getInstance().setMachineNormal(true);

        UserDepositFragment deposit = new UserDepositFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, deposit).hide(deposit).commitNow();
        activity.getSupportFragmentManager().beginTransaction().show(deposit).commitNow();
        return deposit;
    }

    @After
    public void closeDeposit() {
        L88CheckStatusHandler.getInstance().setMachineNormal(false);
        controller.pause().stop().destroy();
    }
}
