/*
 * Realm record for one sector of an event, holding its code tallies and linked user; its
 * subsectors are found through their sector field. updateMustSave flags this sector and, when an
 * event is set, that event as well.
 */
package brametra.com.idcontrol.realm.entities

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class Sector : RealmObject() {

    @PrimaryKey
    var id: Int = 0
    var sector_id: Int = 0
    var valid_codes: Int = 0
    var invalid_codes: Int = 0
    var repeated_codes: Int = 0
    var used_codes: Int = 0
    var sector: String = ""
    var event: Event? = null
    var user: User? = null
    var mustSave: Boolean = false
    var canAccessAllSectors: Boolean = false
    var isActive: Boolean = true

    @LinkingObjects("sector")
    var subsectors: RealmResults<Subsector>? = null
        private set

    fun updateMustSave() {
        this.mustSave = true
        event?.updateMustSave()
    }
}
