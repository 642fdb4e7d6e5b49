/*
 * Manages the signed-in user's session against a remote service and caches the results in local
 * repositories. login drops the stored users, sends the credentials with playerId, and then save
 * stores the returned user and its companies and writes the user id to Preferences. loggedUser
 * later reloads that user by id. The shared top-level user is set by login and loggedUser and read
 * by events, saveEvents and update, so those need one of the first two to have run. The password
 * and profile calls report only an error string, where null means success.
 */
package brametra.com.idcontrol.login.service

import io.reactivex.Observable
import brametra.com.idcontrol.common.BaseRetrofit
import brametra.com.idcontrol.common.LoginModel
import brametra.com.idcontrol.common.Preferences
import brametra.com.idcontrol.common.addThreads
import brametra.com.idcontrol.common.getError
import brametra.com.idcontrol.common.playerId
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.common.userObserver
import brametra.com.idcontrol.event.parser.EventParser
import brametra.com.idcontrol.login.parser.CompanyParser
import brametra.com.idcontrol.login.parser.UserParser
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.entities.User
import brametra.com.idcontrol.realm.repositories.CompanyRepository
import brametra.com.idcontrol.realm.repositories.CompanyUserRepository
import brametra.com.idcontrol.realm.repositories.EventRepository
import brametra.com.idcontrol.realm.repositories.UserRepository

class LoginService : BaseRetrofit<LoginInterface>(LoginInterface::class.java) {

    private val repository by lazy { UserRepository() }
    private val eventRepository by lazy { EventRepository() }
    private val companyUserRepository by lazy { CompanyUserRepository() }

    /**
     * The same string is both the Preferences key and the field name passed to repository.find.
     */
    private val KEY_USER_ID = "user_id"

    /**
     * Because this goes through loggedUser, each read queries the repository and also reassigns
     * the shared user.
     */
    val isLogged: Boolean get() = loggedUser() != null

    fun loggedUser(): User? {
        val preferences = Preferences()

        val userId = preferences.int(KEY_USER_ID)

        // A stored id of zero counts as no saved login, and in that case the shared user is left
        // as it was.
        if (userId != 0) {
            user = repository.find(KEY_USER_ID, userId)
            return user
        }

        return null
    }

    /**
     * Clears the stored users and the saved id, but leaves the shared user and the cached events
     * as they are.
     */
    fun logout() {
        repository.drop()
        Preferences().delete(KEY_USER_ID)
    }

    fun login(email: String, password: String, callback: (String?, User?) -> Unit) {
        // Stored users are dropped before the request, so a failed login also leaves no local
        // user.
        repository.drop()

        // On failure the callback gets the error text and a null user; on success it gets null and
        // the saved user.
        service.login(
                LoginModel(email, password, playerId))
                .addThreads()
                .subscribe({
                    user = save(it)
                    callback(null, user)
                }, {
                    callback(it.getError(), null)
                })

    }

    fun events(isForceDownload: Boolean = false, callback: (List<Event>, String?) -> Unit) {

        val items = eventRepository.all()

        if (items.isNotEmpty() && !isForceDownload) {
            callback(items, null)
            return
        }

        // If no shared user is set and a download is needed, nothing is requested and the callback
        // is never called.
        user?.let {
            // The cache is cleared before the request, so a failed download leaves it empty and
            // the callback gets an empty list.
            eventRepository.drop()
            service.events(it.user_id.toString())
                    .addThreads()
                    .subscribe({
                        callback(saveEvents(it), null)
                    }, {
                        callback(emptyList(), it.getError())
                    })

        }
    }

    private fun saveEvents(items: List<Map<String, Any?>>): List<Event> {
        val parser = EventParser()

        // Every parsed event is tied to the user's current company, or to null when no user is
        // set.
        parser.company = user?.currentCompany()

        return items.map { parser.parse(it) }
    }

    // Stores the user with its companies, links it to the first company and remembers its id.
    private fun save(map: Map<String, Any?>): User {
        val parser = UserParser()

        val user = parser.parse(map)

        val companyParser = CompanyParser()

        companyParser.user = user

        (map["companies"] as? List<Map<String, Any>>)?.forEach {
            companyParser.parse(it)
        }

        // With no company stored, no link row is written, but the user id is still saved.
        val company = CompanyRepository().first()

        company?.let { company ->
            companyUserRepository.begin()
            val companyUser = companyUserRepository.createWithId()
            companyUser.company = company
            companyUser.user = user
            companyUserRepository.commit()
        }

        Preferences().set(KEY_USER_ID, user.user_id)

        return user
    }

    fun changePassword(id: Int, password: String, callback: (String?) -> Unit) {
        val model = LoginModel(
                password = password,
                id = id)

        service.changePassword(model)
                .result(callback)
    }

    fun requestResetPassword(email: String, callback: (String?) -> Unit) {
        val model = LoginModel(
                email = email)

        service.requestResetPassword(model)
                .result(callback)
    }


    fun resetPassword(email: String, password: String, code: String, callback: (String?) -> Unit) {
        val model = LoginModel(
                email = email,
                password = password,
                code = code)

        service.resetPassword(model)
                .result(callback)
    }


    fun update(name: String, password: String?, callback: (String?) -> Unit) {

        val model = LoginModel(
                password = password,
                name = name)

        // With no shared user, the id sent in the request is zero.
        service.update((user?.user_id ?: 0).toString(), model)
                .addThreads()
                .subscribe({
                    updateUser(name)
                    callback(null)
                }, {
                    callback(it.getError())
                })

    }

    private fun updateUser(name: String) {
        // The name is changed on the stored user inside begin and commit, and observers are then
        // sent the updated user.
        repository.begin()
        user?.name = name
        repository.commit()

        user?.apply {
            userObserver.onNext(this)
        }
    }

    /**
     * Used for calls whose reply body is ignored: the callback gets null on success or the error
     * text on failure.
     */
    private fun <T> Observable<T>.result(callback: (String?) -> Unit) {
        this.addThreads()
                .subscribe({
                    callback(null)
                }, {
                    callback(it.getError())
                })
    }

}
