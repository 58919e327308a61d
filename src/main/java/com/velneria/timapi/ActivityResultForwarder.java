/*
 * Sends the messages of an IntentCommEndpoint as activity-for-result intents and routes each
 * result back to that endpoint. The launcher is registered once, when the object is built, and
 * released when the given lifecycle is destroyed. setEndpoint may run on another thread than the
 * callbacks, so every read of the endpoint takes the object's lock and then works on a local copy.
 */
package com.velneria.timapi;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.velneria.timapi.comm.IntentCommEndpoint;

/**
 * Carries the SIXml messages of an {@link IntentCommEndpoint} to the on-device payment app as
 * activity-for-result intents, and hands each result back to the endpoint.
 */
public class ActivityResultForwarder {

    private static final String KEY = "com.velneria.timapi.ActivityResultForwarder";

    private final ActivityResultLauncher<android.content.Intent> launcher;
    private IntentCommEndpoint endpoint;

    public ActivityResultForwarder(ActivityResultRegistry activityResultRegistry, Lifecycle lifecycle) {
        // The registration uses the fixed KEY, so the registry delivers results for this launcher
        // to the callback below.
        launcher = activityResultRegistry.register(KEY, new ActivityResultContracts.StartActivityForResult(), result -> {
            IntentCommEndpoint current;
            // The lock is held only to read the field; parsing and delivery run outside it, so a
            // slow endpoint never blocks setEndpoint.
            synchronized (ActivityResultForwarder.this) {
                current = endpoint;
            }
            // A result that arrives while no endpoint is set is dropped.
            if (current != null)
                current.responseReceived(current.parseResult(result.getData()));
        });
        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                // Unregistering on destroy releases the callback, and with it this object's
                // endpoint, from the registry.
                launcher.unregister();
            }
        });
    }

    public synchronized void setEndpoint(IntentCommEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void sendMessage(String message) {
        IntentCommEndpoint current;
        synchronized (this) {
            current = endpoint;
        }
        // setEndpoint must be called before this; the endpoint builds the intent from the message.
        launcher.launch(current.createIntent(message));
    }
}
