/*
 * Steps the Realm schema forward one version at a time, so a database at any older version runs
 * every later step in order.
 */
package brametra.com.idcontrol.realm.migration

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Migration class to realm database
 */
class Migration: RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        var version = oldVersion
        val schema = realm.schema
        // Version 0 needs no schema change and only advances, so the version 1 step runs next.
        if (version == 0L) {
            version++
        }
        if (version == 1L) {
            schema["Event"]
                    ?.addField("totalSectors", Int::class.java)
                    ?.addField("repeatedCodes", Int::class.java)
            version++
        }
        if (version == 2L) {
            schema["Sector"]
                    ?.addField("invalid_codes", Int::class.java)
                    ?.addField("repeated_codes", Int::class.java)
                    ?.addField("valid_codes", Int::class.java)
                    ?.addField("used_codes", Int::class.java)
            version++
        }
        if (version == 3L) {
            // The linked type is looked up as schema["BlockcodeContact"], so that class must
            // already exist in the schema.
            schema["Subsector"]?.addRealmObjectField("lastContact", schema["BlockcodeContact"])
            version++
        }
    }
}
