package com.torlarex.backend.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Builds the chosen backends out of the providers registered in this build.
 *
 * A missing or failing mirror is reported and left out.
 */
public final class BackendRegistry {

    /**
     * A LinkedHashMap keeps registration order, so keys() and the error text list providers in the
     * order they were added.
     */
    private final Map<String, BackendProvider> providers = new LinkedHashMap<>();

    public synchronized BackendRegistry register(BackendProvider provider) {
        // Re-registering a key replaces the earlier provider without a warning.
        providers.put(provider.key(), provider);
        return this;
    }

    public synchronized List<String> keys() {
        return Collections.unmodifiableList(new ArrayList<>(providers.keySet()));
    }

    /**
     * Puts the plan into service.
     *
     * @throws BackendException if the primary is missing or cannot be built
     */
    public ActiveBackends resolve(BackendPlan plan, MachineSession session, MachineConfig machine,
                                  Consumer<String> warnings)
            throws BackendException {
        // Built before any mirror, so a missing or failing primary throws and no mirror is built.
        Backend primary = create(plan.primary, session, machine);

        List<Backend> mirrors = new ArrayList<>();
        for (String key : plan.mirrors) {
            // Duplicate mirror keys other than the primary are not filtered, so each duplicate
            // builds its own instance.
            if (key.equals(plan.primary)) {
                continue; // the primary is not its own mirror
            }
            try {
                mirrors.add(create(key, session, machine));
            } catch (BackendException e) {
                // A mirror is never allowed to cost the primary.
                warnings.accept("[BackendRegistry.resolve] mirror " + key
                        + " left out: " + e.getMessage());
            }
        }
        return new ActiveBackends(plan, primary, mirrors);
    }

    private Backend create(String key, MachineSession session, MachineConfig machine)
            throws BackendException {
        BackendProvider provider;
        synchronized (this) {
            // Only the map lookup is locked. provider.create runs outside the lock, so a slow
            // build does not block register.
            provider = providers.get(key);
        }
        if (provider == null) {
            throw new BackendException("no backend \"" + key
                    + "\" in this build (known: " + keys() + ")");
        }
        // A provider that returns null is passed through as is.
        return provider.create(session, machine);
    }
}
