// Stand-in for the OneSignal push SDK (not served by any registry here; push is a device/cloud
// service). It keeps the calls the app makes and reports a push id made on this install.
package com.onesignal;

import android.content.Context;
import java.util.UUID;

public final class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static String userId;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** Reports this install's id; no push registration exists here, so registrationId is null. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        if (userId == null) userId = UUID.randomUUID().toString();
        handler.idsAvailable(userId, null);
    }

    public static final class Builder {
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) { return this; }
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean value) { return this; }
        public void init() { }
    }
}
