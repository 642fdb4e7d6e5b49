/*
 * Base for login screens that turns the login service's loading flag into a Status stream and
 * fetches events, retrying on failure before opening MainActivity.
 */
package brametra.com.idcontrol.base

import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.login.service.LoginService
import brametra.com.idcontrol.main.MainActivity

abstract class BaseLoginActivity : BaseActivity() {

    val service: LoginService by lazy { LoginService() }

    var emitter: ObservableEmitter<Status>? = null
    /**
     * emitter is only set once something subscribes to observable, so any onNext before that is
     * skipped by the null-safe calls.
     */
    val observable = Observable.create<Status> { this.emitter = it }

    var isLogging: Boolean = false

    private var tries = 3

    enum class Status {
        idle,
        logging,
        loading,
        error
    }

    override fun start(bundle: Bundle?) {
        service.loading.subscribe {
            if (!it)
                emitter?.onNext(Status.idle)
            else if (isLogging)
                emitter?.onNext(Status.logging)
            else
                emitter?.onNext(Status.loading)
        }
    }

    fun tryAgain() {
        tries = 3
        getEvents()
    }

    fun getEvents() {
        isLogging = false

        service.events(true) { items, error ->
            if (error != null) {
                // With tries starting at 3, the first two failures retry at once and the third
                // emits error; tryAgain resets the count.
                tries--

                if (tries == 0)
                    emitter?.onNext(Status.error)
                else
                    getEvents()
            } else
                runActivity(MainActivity::class, isFinishCurrentActivity = true)
        }
    }
}
