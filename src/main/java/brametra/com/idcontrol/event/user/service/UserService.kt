/*
 * Lists, deletes and checks users through a Retrofit service, and uses local data where nothing
 * exists on the server. usersByEvent either reads the event's stored users or parses the server's
 * raw maps against the event. delete removes the repository copy after the server confirms, and
 * checkUser passes back the server's id. Errors reach each callback as getError text.
 */
package brametra.com.idcontrol.event.user.service

import brametra.com.idcontrol.common.BaseRetrofit
import brametra.com.idcontrol.common.RequestCheckEmail
import brametra.com.idcontrol.common.addThreads
import brametra.com.idcontrol.common.getError
import brametra.com.idcontrol.event.user.service.retrofit.UserInterface
import brametra.com.idcontrol.login.parser.UserParser
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.entities.User
import brametra.com.idcontrol.realm.repositories.UserRepository

class UserService : BaseRetrofit<UserInterface>(UserInterface::class.java) {
    /**
     * Lazy, so a UserRepository is only built when delete first needs it.
     */
    val repository by lazy{ UserRepository() }

    fun usersByEvent(event:Event?, callback:(List<User>, String?)->Unit){
        // A null event gives an empty list and no error, the same answer as an event with no
        // users.
        if(event == null){
            callback(emptyList(), null)
            return
        }

        // Local events (no server id) are resolved from the stored event users
        if(event.event_id == 0) {
            callback(event.eventUsers?.mapNotNull { it.user } ?: emptyList(), null)
            return
        }

        service
            .usersByEventId(event.event_id)
            .addThreads()
            .subscribe({
                // Parsed users are passed back in server order. On failure the callback gets an
                // empty list and the error text.
                callback(save(event, it), null)
            },{
                callback(emptyList(), it.getError())
            })
    }

    /**
     * One parser with its event set once turns each map into a User, keeping the input order.
     */
    private fun save(event:Event, items:List<Map<String, Any>>):List<User>{
        val parser = UserParser()
            .apply {
                this.event = event
            }

        return items.map { item ->
            parser.parse(item)
        }
    }

    fun delete(user: User, callback: (String?) -> Unit) {
        // A zero user_role_id means the user is local only: no request is made, and the callback
        // fires at once.
        if(user.user_role_id == 0){
            repository.delete(user)
            callback(null)
        }else {
            service
                .delete(user.user_role_id)
                .addThreads()
                .subscribe({
                    // The local copy is deleted only after the server succeeds, so a failed
                    // request leaves it in place.
                    repository.delete(user)
                    callback(null)
                }, {
                    callback(it.getError())
                })
        }
    }

    fun checkUser(email: String, sector_id: Int, callback:(Int?, String?)->Unit) {
        service
            .checkUser(RequestCheckEmail(email, sector_id))
            .addThreads()
            .subscribe({
                callback(it.id, null)
            }, {
                // On failure the id is null and the error text is set.
                callback(null, it.getError())
            })
    }
}
