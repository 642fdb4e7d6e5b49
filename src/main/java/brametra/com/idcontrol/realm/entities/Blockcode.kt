/*
 * Realm model for a block of codes under a subsector. Code and BlockcodeContact rows point back to
 * it through their blockcode field, and Realm gathers them into codes and contacts.
 */
package brametra.com.idcontrol.realm.entities

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Blockcode: RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var blockcode_id: Int = 0

    var subsector: Subsector? = null

    var totalCodes = 0

    var isBlockValid = true
    var validThruDate: Date? = null
    var created_at: Date? = null
    /**
     * Flags this block for saving, then calls the subsector's updateMustSave; a null subsector
     * stops the chain here.
     */
    fun updateMustSave() {
        mustSave = true
        this.subsector?.updateMustSave()
    }
    var mustSave = false

    @LinkingObjects("blockcode")
    val codes: RealmResults<Code>? = null
    @LinkingObjects("blockcode")
    val contacts: RealmResults<BlockcodeContact>? = null
}
