/*
 * Initializes process-wide services at application start: OneSignal push notifications, a Realm
 * database opened with the shared schema version and Migration, and Crashlytics, storing results
 * in top-level globals.
 */
package brametra.com.idcontrol.common

import android.app.Application
import com.crashlytics.android.Crashlytics
import com.onesignal.OneSignal
import io.fabric.sdk.android.Fabric
import io.realm.Realm
import io.realm.RealmConfiguration
import brametra.com.idcontrol.realm.migration.Migration

class App: Application() {

    override fun onCreate() {
        super.onCreate()

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()

        // The push player id arrives asynchronously, so playerId keeps its initial value until
        // this callback fires.
        OneSignal.idsAvailable { _playerId, _ ->
            playerId = _playerId
        }

        Realm.init(this);

        globalContext = this

        val config = RealmConfiguration.Builder()
                .schemaVersion(databaseVersion)
                .migration(Migration()).build()
        realmInstance = Realm.getInstance(config)

        Fabric.with(this, Crashlytics())
    }
}
