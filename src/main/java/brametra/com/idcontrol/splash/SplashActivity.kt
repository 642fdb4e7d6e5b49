/*
 * Shows a splash screen that, after a fixed delay, either loads events for a logged-in user or
 * opens the login screen. Before that, start sets the time zone, wires the two buttons and binds
 * the inherited status stream to the retry and loading panels.
 */
package brametra.com.idcontrol.splash

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import java.util.TimeZone
import java.util.Timer
import kotlin.concurrent.timerTask
import brametra.com.idcontrol.R
import brametra.com.idcontrol.base.BaseLoginActivity
import brametra.com.idcontrol.common.setVisible
import brametra.com.idcontrol.login.LoginActivity
import brametra.com.idcontrol.main.MainPresenter

class SplashActivity : BaseLoginActivity() {

    override fun layout(): Int {
        return R.layout.activity_splash
    }

    override fun start(savedInstanceState: Bundle?) {
        super.start(savedInstanceState)

        // TimeZone.setDefault changes the default for the whole process, not just this screen, so
        // later date handling anywhere in the app uses this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        isFullScreen = true

        findViewById<Button>(R.id.btnTryAgain).setOnClickListener {
            tryAgain()
        }
        findViewById<Button>(R.id.btnNewLogin).setOnClickListener {
            // Logs out before opening login and finishes this screen, so the splash is not left
            // behind it.
            MainPresenter().logout()
            runActivity(LoginActivity::class, isFinishCurrentActivity = true)
        }

        observable.subscribe {
            // Status updates may arrive off the main thread, so view changes are posted to the UI
            // thread; a status that is neither error nor loading hides both panels.
            runOnUiThread {
                (findViewById<LinearLayout>(R.id.llTryAgain)).setVisible(it == Status.error)
                (findViewById<LinearLayout>(R.id.llLoadingEvents)).setVisible(it == Status.loading)
            }
        }

        // Routes after a 3-second delay; the timer fires on a background thread, so the work is
        // posted back to the UI thread. The timer is cancelled once its one task has run.
        val timer = Timer()
        timer.schedule(timerTask {
            timer.cancel()
            runOnUiThread {
                if (this@SplashActivity.service.isLogged)
                    this@SplashActivity.getEvents()
                else
                    this@SplashActivity.runActivity(LoginActivity::class, isFinishCurrentActivity = true)
            }
        }, 3000L)
    }
}
