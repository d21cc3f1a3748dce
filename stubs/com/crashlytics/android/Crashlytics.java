// Stand-in for the Crashlytics kit (Fabric Crashlytics is not served by any registry): a kit for
// Fabric.with that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }
}
