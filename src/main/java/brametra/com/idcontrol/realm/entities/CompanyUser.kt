/*
 * Realm join row pairing a Company with a User, listed in Company.companyUsers.
 */
package brametra.com.idcontrol.realm.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CompanyUser : RealmObject() {
    var company: Company? = null
    var user: User? = null
    @PrimaryKey
    var id: Int = 0
}
