/*
 * Holds one user record in Realm, with backlink collections that Realm fills from each Company,
 * Sector, Subsector, CompanyUser and EventUser whose user field points here; currentCompany reads
 * those backlinks.
 */
package brametra.com.idcontrol.realm.entities

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

/**
 * Realm model that represents an user
 */
open class User: RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var user_id: Int = 0
    var name: String = ""
    var email: String = ""
    var password: String? = null
    var role: String = ""
    var user_role_id: Int = 0
    var mustSave: Boolean = false
    var mustChangePassword: Boolean = false
    var event_id: Int? = null

    @LinkingObjects("user")
    val companies: RealmResults<Company>? = null

    @LinkingObjects("user")
    val sectors: RealmResults<Sector>? = null

    @LinkingObjects("user")
    val subsectors: RealmResults<Subsector>? = null

    @LinkingObjects("user")
    val companyUsers: RealmResults<CompanyUser>? = null

    @LinkingObjects("user")
    val eventUsers: RealmResults<EventUser>? = null

    fun currentCompany(): Company? {
        // No linked companies gives null and one gives that company; with more, the first with
        // isSelected set wins, else the first overall, so three unselected companies return the
        // first.
        return when (companies?.size ?: 0) {
            0 -> null
            1 -> companies?.firstOrNull()
            else -> companies?.firstOrNull { it.isSelected } ?: companies?.firstOrNull()
        }
    }

    fun isAdmin(): Boolean {
        return role == "admin"
    }
}
