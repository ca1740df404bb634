// Stand-in for the Fabric SDK's entry point, with which the app starts its crash-report kit
// (Crashlytics); it keeps the kits it was started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Object> kits;

    private Fabric(Object[] kits) {
        this.kits = Arrays.asList(kits);
    }

    public static Fabric with(Context context, Object... kits) {
        // Kits are only kept here, while Fabric also starts each kit.
        singleton = new Fabric(kits);
        return singleton;
    }

    public static List<Object> getKits() {
        return singleton == null ? null : singleton.kits;
    }
}
