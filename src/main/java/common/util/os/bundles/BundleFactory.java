/*
 * withString returns a new Bundle holding one string under the given key.
 */
package common.util.os.bundles;

import android.os.Bundle;

/**
 * Builds Bundles for fragment arguments.
 */
public class BundleFactory {

    public static Bundle withString(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
