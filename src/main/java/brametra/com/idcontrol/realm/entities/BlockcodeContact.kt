/*
 * Realm model for a named email contact attached to a Blockcode. Its validity depends on every
 * parent up to the event, and its save flag is passed up through the blockcode.
 */
package brametra.com.idcontrol.realm.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class BlockcodeContact : RealmObject() {

    @PrimaryKey
    var id: Int = 0
    var blockcode_contact_id: Int = 0
    var blockcode: Blockcode? = null
    var name: String = ""
    var email: String = ""
    var sentEmailDate: Date? = null
    var isActive = true
    var created_at: Date? = null
    var mustSave = false

    /**
     * Marks this contact and then its blockcode, which passes the flag on to the subsector.
     */
    fun updateMustSave() {
        mustSave = true
        this.blockcode?.updateMustSave()
    }

    /**
     * Returns false as soon as the contact is inactive, its blockcode is invalid, or its
     * subsector, sector or event is inactive. Any null link along that chain also yields false
     * through the ?: false defaults, so a contact without a blockcode is never valid.
     */
    fun isContactValid(): Boolean {
        return if (!isActive) false else
            if (!(blockcode?.isBlockValid ?: false)) false else
                if (!(blockcode?.subsector?.isActive ?: false)) false else
                    if (!(blockcode?.subsector?.isActive ?: false)) false else
                        if (!(blockcode?.subsector?.sector?.isActive ?: false)) false else
                            if (!(blockcode?.subsector?.sector?.event?.isActive ?: false)) false else
                                true

    }
}
