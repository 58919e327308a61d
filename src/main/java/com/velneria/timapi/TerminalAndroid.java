package com.velneria.timapi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultRegistry;
import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistry;

import com.alnolix.pclutilities.PclUtilities;
import com.velneria.timapi.comm.CommEndpointFactories;
import com.velneria.timapi.comm.IntentCommEndpoint;
import com.velneria.timapi.comm.PclCommEndpoint;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.internal.TimSavedState;
import com.velneria.timapi.protocol.XmlReader;
import com.velneria.timapi.protocol.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

public class TerminalAndroid extends Terminal {
    private Context context;
    private PclConnector pclConnector = null;

    static {
        CommEndpointFactories.addFactory("pcl", PclCommEndpoint::new);
        CommEndpointFactories.addFactory("intent", IntentCommEndpoint::new);
    }

    private static Context appContext;

    private static final Map<Integer, SavedStateRegistry.SavedStateProvider> saveStateMap = new HashMap<>();

    /**
     * Initialize the Android application context.<br>
     * <b>
     * Must be called before creating the {@code TerminalAndroid} instance.</b>.<br>
     * @param appContext The Android application context
     */
    public static void onCreate(Context appContext) {
        // Stores the application context rather than the passed one, so an activity context is not
        // held statically.
        TerminalAndroid.appContext = appContext.getApplicationContext();
    }

    static Context getAppContextOrThrow() {
        if (appContext == null) {
            throw new IllegalStateException("TerminalAndroid.onCreate(appContext) must be called before creating TerminalAndroid");
        }
        return appContext;
    }



    /**
     * Initialize the Android APIs that require a ActivityResultRegistry, a Lifecycle, and a SavedStateRegistry.<br>
     * <b>
     * Must be called before creating the {@code TerminalAndroid} instance.</b>.<br>
     * @param activity A ComponentActivity that implements the ActivityResultRegistry, the SavedStateRegistryOwner, and registers its SavedState
     */
    public static void onCreate(ComponentActivity activity) {
        onCreate(activity.getActivityResultRegistry(), activity.getLifecycle(), activity.getSavedStateRegistry());
    }

    /**
     * Initialize the Android APIs that require a ActivityResultRegistry, a Lifecycle, and a SavedStateRegistry.<br>
     * <b>
     * Must be called before creating the {@code TerminalAndroid} instance.</b>.<br>
     * @param activityResultRegistry the activity result registry implemented by your activity
     * @param lifecycle the lifecycle of your activity
     * @param savedStateRegistry the savedState registry implemented by your activity, and in which the API will register its SavedState
     */
    public static void onCreate(ActivityResultRegistry activityResultRegistry, Lifecycle lifecycle, SavedStateRegistry savedStateRegistry) {
        activityResultForwarder = new ActivityResultForwarder(activityResultRegistry, lifecycle);
        if (TerminalAndroid.savedStateRegistry != savedStateRegistry) {
            isSavedStateRegistered = false;
        }
        TerminalAndroid.savedStateRegistry = savedStateRegistry;
    }

    /**
     * Loads any restored state before the superclass constructor runs, which is why the work is
     * done in a static helper passed to a private constructor.
     */
    public TerminalAndroid(Context context, TerminalSettings settings) throws IOException {
        this(context, settings, loadSavedState(settings));
    }

    private TerminalAndroid(Context context, TerminalSettings settings, TimSavedState savedState) throws IOException {
        super(settings, savedState);
        this.context = context;
        // Checked after super() has run, so the superclass is already built when this throws;
        // loadSavedState has already enforced the registry part of onCreate.
        if (activityResultForwarder == null) {
            throw new IllegalStateException("TerminalAndroid.onCreate() not called");
        }
        // Registers this instance's state provider under its settings hash so the single registry
        // provider can find it; a later instance with equal settings hash replaces it.
        saveStateMap.put(getSettings().hashCode(), () -> {
            Bundle bundle = new Bundle();
            bundle.putString("saveState", new XmlWriter().writeXml(createSavedState().getNode()));
            return bundle;
        });
        // In PCL mode the connector is created eagerly so connection failures surface as an
        // IOException from the constructor.
        if (settings.getConnectionMode() == ConnectionMode.PCL) {
            getPclConnector();
        }
    }

    @Override
    public void dispose() {
        // Clearing the entry makes the registry provider return an empty Bundle for this key once
        // the terminal is disposed.
        saveStateMap.put(getSettings().hashCode(), null);
        super.dispose();
        context = null;
        if (pclConnector != null) {
            pclConnector.dispose();
            pclConnector = null;
        }
    }

    public Context getContext() {
        return context;
    }

    public static ActivityResultForwarder getActivityResultForwarder() {
        return activityResultForwarder;
    }

    private static ActivityResultForwarder activityResultForwarder;

    private static SavedStateRegistry savedStateRegistry;
    private static boolean isSavedStateRegistered;

    /**
     * Each entry is passed to PclUtilities as an authorized Bluetooth address on every
     * getPCLDevices call.
     */
    public static List<String> authorizedBTAddressRanges = new ArrayList<>();

    /**
     * Always returns a set, empty when PclUtilities reports no paired companions.
     */
    public static Set<BluetoothDevice> getPCLDevices(Context context) {
        PclUtilities utilities = new PclUtilities(context, context.getPackageName(), "pairing_addr.txt");
        for (String address : authorizedBTAddressRanges) {
            utilities.AddAuthorizedBTAddr(address);
        }
        Set<PclUtilities.BluetoothCompanion> companions = utilities.GetPairedCompanions();
        if (companions == null) {
            return new HashSet<>();
        }
        Set<BluetoothDevice> result = new HashSet<>();
        for (PclUtilities.BluetoothCompanion companion : companions) {
            result.add(companion.getBluetoothDevice());
        }
        return result;
    }

    public static BluetoothDevice getFirstPCLDevice(Context context) {
        Set<BluetoothDevice> devices = getPCLDevices(context);
        // Order follows the HashSet iteration, so with several devices which one is returned is
        // not defined.
        return devices.isEmpty() ? null : devices.iterator().next();
    }

    /**
     * Requires onCreate(registry...) to have run first. Returns null when nothing was restored,
     * the bundle lacks "saveState", or the XML cannot be parsed.
     */
    private static TimSavedState loadSavedState(TerminalSettings settings) {
        if (savedStateRegistry == null) {
            throw new IllegalStateException("TerminalAndroid.onCreate() not called");
        }
        int hashCode = settings.hashCode();
        String key = "com.worldline.sixml.SSP_TA_" + hashCode;
        // The provider is registered only once per registry, under the key of the first settings
        // seen; later instances with a different settings hash get no provider of their own and
        // restore only if their key matches.
        if (!isSavedStateRegistered) {
            // The lambda captures this hashCode, so it always looks up the provider of the first
            // registered settings, not of later ones.
            savedStateRegistry.registerSavedStateProvider(key, () -> {
                SavedStateRegistry.SavedStateProvider provider = saveStateMap.get(hashCode);
                if (provider != null) {
                    return provider.saveState();
                }
                return new Bundle();
            });
            isSavedStateRegistered = true;
        }
        // Cleared before restoring so a stale provider from an earlier instance is not used until
        // the constructor installs the new one.
        saveStateMap.put(hashCode, null);
        // consumeRestoredStateForKey hands the bundle out once; a second terminal built with the
        // same settings starts without restored state.
        Bundle bundle = savedStateRegistry.consumeRestoredStateForKey(key);
        if (bundle == null) {
            return null;
        }
        String xmlString = bundle.getString("saveState", null);
        if (xmlString == null) {
            return null;
        }
        try {
            Logger.getLogger(LOGGER_NAME).info("load saved state");
            return new TimSavedState(new XmlReader().readXml(xmlString));
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected TimSavedState createSavedState() {
        TimSavedState state = super.createSavedState();
        Logger.getLogger(getLoggerName()).info("createSavedState");
        return state;
    }

    /**
     * Lazily creates one connector per terminal; dispose releases it and a later call builds a new
     * one.
     */
    public PclConnector getPclConnector() throws IOException {
        if (pclConnector == null) {
            pclConnector = new PclConnector(this);
        }
        return pclConnector;
    }
}
