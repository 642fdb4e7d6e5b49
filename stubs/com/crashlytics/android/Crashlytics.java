// Stand-in for the Crashlytics kit (crash reports go to a service that cannot be had here).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit { }
