/*
 * Static name-to-IBinder registry surface: look up or check a service by name, add one or a whole
 * map of them, and list the registered names. Every method body shown throws a RuntimeException,
 * so none of them returns or stores anything.
 */
package app.service.registry;

import android.os.IBinder;

import java.util.Map;

public final class ServiceRegistry {
    public static IBinder getService(String name) {
        throw new RuntimeException("Stub!");
    }

    public static void addService(String name, IBinder service) {
        throw new RuntimeException("Stub!");
    }

    public static void addServices(Map<String, IBinder> services) {
        throw new RuntimeException("Stub!");
    }

    public static String[] listServices() {
        throw new RuntimeException("Stub!");
    }

    public static IBinder checkService(String name) {
        throw new RuntimeException("Stub!");
    }
}
