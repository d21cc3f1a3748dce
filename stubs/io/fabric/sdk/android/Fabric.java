// Stand-in for Fabric's Fabric entry point (Fabric is not served by any registry): keeps the kits it is
// given and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = Collections.unmodifiableList(kits);
    }

    /** Starts Fabric once with the given kits; later calls return the first instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            Context app = context.getApplicationContext();
            singleton = new Fabric(app != null ? app : context,
                    new ArrayList<>(Arrays.asList(kits == null ? new Kit[0] : kits)));
        }
        return singleton;
    }
}
