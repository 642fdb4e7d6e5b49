/*
 * Converts between User records and plain string-keyed maps in both directions. Turning a map into
 * a User looks the record up by its numeric id or creates one, fills its fields inside a
 * repository transaction, and links it to the current company when one is set. The event and
 * company properties are shared state that callers set before parsing maps. Assigning an event
 * deletes the event users already stored for it.
 */
package brametra.com.idcontrol.login.parser

import io.realm.RealmResults
import brametra.com.idcontrol.common.castToInt
import brametra.com.idcontrol.realm.entities.Company
import brametra.com.idcontrol.realm.entities.CompanyUser
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.entities.EventUser
import brametra.com.idcontrol.realm.entities.User
import brametra.com.idcontrol.realm.repositories.CompanyUserRepository
import brametra.com.idcontrol.realm.repositories.EventUserRepository
import brametra.com.idcontrol.realm.repositories.UserRepository

class UserParser {

    /**
     * Repositories are built lazily, on first use.
     */
    private val repository by lazy { UserRepository() }
    private val eventUserRepository by lazy { EventUserRepository() }
    private val companyUserRepository by lazy { CompanyUserRepository() }

    // Setting an event clears the event users stored for it
    var event: Event? = null
        set(value) {
            field = value
            value?.let {
                // The deletion runs inside its own begin/commit pair, and only for a non-null
                // event; assigning null just clears the field.
                eventUserRepository.begin()
                val eventUsers: RealmResults<EventUser>? = it.eventUsers
                eventUsers?.deleteAllFromRealm()
                eventUserRepository.commit()
            }
        }

    var company: Company? = null

    /**
     * A null user gives an empty map; otherwise "id" carries the server user_id and "realmId" the
     * local record id.
     */
    fun parse(user: User?): Map<String, Any> = when (user) {
        null -> emptyMap()

        else -> {
            val map = hashMapOf<String, Any>(
                    "id" to user.user_id,
                    "realmId" to user.id,
                    "user_role_id" to user.user_role_id,
                    "name" to user.name,
                    "email" to user.email,
                    "role" to user.role
            )

            // The "password" key is present only when the user has a non-null password.
            user.password?.let { map["password"] = it }
            map
        }
    }

    fun parse(map: Map<String, Any?>): User {
        val vId = castToInt(map["id"])
        repository.begin()

        // The lookup comes after begin, so a newly created record is written in the same
        // transaction as its fields.
        val user: User = repository.find("user_id", vId) ?: repository.createWithId()
        try {

            user.user_id = vId
            user.user_role_id = castToInt(map["user_role_id"])
            // A missing or non-String value becomes an empty string.
            user.name = (map["name"] as? String) ?: ""
            user.email = (map["email"] as? String) ?: ""
            user.role = (map["role"] as? String) ?: ""


            // Each call with a company set creates a new CompanyUser link, even when the user
            // already existed.
            company?.let { company ->
                val companyUser = companyUserRepository.createWithId()
                companyUser.user = user
                companyUser.company = company
            }

            repository.commit()
        } catch (e: Exception) {
            // An exception is not rethrown after the rollback, so the caller gets the user object
            // either way.
            repository.rollback()
        }
        return user
    }
}
