/*
 * Realm model for a company with an optional address and coordinates, tied to a user. Realm fills
 * its events and companyUsers from Event and CompanyUser rows that reference it.
 */
package brametra.com.idcontrol.realm.entities

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class Company : RealmObject() {

    @PrimaryKey
    var id: Int = 0
    var company_id: Int = 0
    var user: User? = null
    var user_role_id: Int? = null
    var company: String = ""
    /**
     * Both coordinates are nullable, so a company may have no location.
     */
    var lat: Double? = null
    var lng: Double? = null
    var address: String? = null
    var zipCode: String? = null
    var addressNumber: String? = null
    var addressComplement: String? = null
    var neighborhood: String? = null
    var city: String? = null
    var state: String? = null
    var country: String? = null
    var obs: String? = null
    var isSelected = false
    /**
     * These inverse links are computed by Realm from each Event's company field and are not stored
     * on this object.
     */
    @LinkingObjects("company")
    val events: RealmResults<Event>? = null
    @LinkingObjects("company")
    val companyUsers: RealmResults<CompanyUser>? = null
}
