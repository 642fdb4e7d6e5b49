/*
 * Stores one event in Realm: address, date range and code tallies, with its sectors and event
 * users found through their links back to it. updateMustSave raises mustSave, and Sector's
 * updateMustSave calls it, so a change further down marks the event too. titleDate and isPast
 * derive display text and status from the two dates.
 */
package brametra.com.idcontrol.realm.entities

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import brametra.com.idcontrol.common.brDate
import brametra.com.idcontrol.common.brExtensionDate
import brametra.com.idcontrol.common.isSameDate
import java.util.Date

open class Event : RealmObject() {

    @PrimaryKey
    var id: Int = 0
    var event: String = ""
    var event_id: Int = 0
    var isSimpleEvent: Boolean = true
    var company: Company? = null
    var company_id: Int? = null
    var totalSectors: Int = 0
    var usedCodes: Int = 0
    var invalidCodes: Int = 0
    var validCodes: Int = 0
    var repeatedCodes: Int = 0
    var zipCode: String? = null
    var state: String? = null
    var city: String? = null
    var neighborhood: String? = null
    var address: String? = null
    var addressNumber: String? = null
    var addressComplement: String? = null
    var obs: String? = null
    var isActive: Boolean = true
    var startDate: Date? = null
    var endDate: Date? = null
    var contact: String? = null
    var user_role_id: Int? = null
    var email: String? = null
    var mustSave: Boolean = false

    /**
     * Realm fills this from every Sector whose event field points here; it is not stored on this
     * object.
     */
    @LinkingObjects("event")
    val sectors: RealmResults<Sector>? = null
    @LinkingObjects("event")
    val eventUsers: RealmResults<EventUser>? = null

    fun updateMustSave() {
        this.mustSave = true
    }

    /**
     * Returns null when there is no startDate. It keeps the extended single-day text when endDate
     * is missing or falls on the same day, and otherwise shows a range of both dates.
     */
    fun titleDate(): String? {
        return startDate?.let {
            var title = it.brExtensionDate()

            endDate?.let { endDate ->
                if (!endDate.isSameDate(it)) {
                    title = "Entre os dias ${it.brDate()} e ${endDate.brDate()}"
                }
            }

            title
        }
    }

    /**
     * An event with no endDate counts as past.
     */
    val isPast: Boolean
        get() {
            return endDate?.let {
                Date().after(it)
            } ?: true
        }
}
