/*
 * Process-wide relay for package installs and removals. A caller outside this class invokes
 * onPackageAdded or onPackageRemoved. Each registered PackageListener is then called in
 * registration order on that caller's thread.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of each package added or removed, as the install broadcasts report them.
 */
public class PackageMonitor {
    private static final PackageMonitor instance = new PackageMonitor();
    /**
     * The copy-on-write list lets a listener add or remove listeners during a notification without
     * a ConcurrentModificationException. The loop sees the list as it was when it began, and a
     * listener added twice is called twice.
     */
    private final List<PackageListener> listeners = new CopyOnWriteArrayList<>();

    public static PackageMonitor getInstance() {
        return instance;
    }

    public void addListener(PackageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PackageListener listener) {
        listeners.remove(listener);
    }

    public void onPackageAdded(String packageName) {
        for (PackageListener listener : listeners) {
            listener.onPackageAdded(packageName);
        }
    }

    public void onPackageRemoved(String packageName) {
        for (PackageListener listener : listeners) {
            listener.onPackageRemoved(packageName);
        }
    }

    public interface PackageListener {
        void onPackageAdded(String packageName);

        void onPackageRemoved(String packageName);
    }
}
