/*
 * Realm row joining one user to one event; Event.eventUsers reads these back.
 */
package brametra.com.idcontrol.realm.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class EventUser : RealmObject() {

    @PrimaryKey
    var id: Int = 0
    var user: User? = null
    var event: Event? = null

}
