/*
 * Realm record for a subsector within a sector; its blockcodes are found through their links back
 * to it, and it keeps the last BlockcodeContact. updateMustSave flags it and passes up through its
 * sector to the event.
 */
package brametra.com.idcontrol.realm.entities

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class Subsector : RealmObject() {

    @PrimaryKey
    var id: Int = 0
    var subsector_id: Int = 0
    var title: String = ""
    var isActive: Boolean = true
    var sector: Sector? = null
    var user: User? = null
    var mustSave: Boolean = false

    var lastContact: BlockcodeContact? = null

    @LinkingObjects("subsector")
    var blockcodes: RealmResults<Blockcode>? = null
        private set

    fun updateMustSave() {
        this.mustSave = true
        sector?.updateMustSave()
    }
}
