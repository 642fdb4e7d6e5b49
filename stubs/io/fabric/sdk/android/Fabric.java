// Stand-in for Fabric (crash-reporting host; not served by any registry here): starting it does
// nothing, as no crash-report service can be had.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    public static void with(Context context, Kit... kits) { }
}
