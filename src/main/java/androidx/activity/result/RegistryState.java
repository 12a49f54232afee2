/*
 * The request codes by key and the launched keys that an ActivityResultRegistry keeps for its
 * launchers; the registry holds them package-private, and LicenseChecker's launcher kind reads them
 * here.
 */
package androidx.activity.result;

import java.util.ArrayList;
import java.util.Map;

public final class RegistryState {
    private RegistryState() { }

    public static Map<String, Integer> keyToRc(ActivityResultRegistry registry) { return registry.mKeyToRc; }

    public static ArrayList<String> launchedKeys(ActivityResultRegistry registry) { return registry.mLaunchedKeys; }
}
