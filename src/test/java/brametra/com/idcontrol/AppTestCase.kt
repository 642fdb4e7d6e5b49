package brametra.com.idcontrol

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import brametra.com.idcontrol.common.mainActivity
import brametra.com.idcontrol.common.mapParameters
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.common.userObserver
import brametra.com.idcontrol.login.service.LoginService
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import stubserver.StubServer

const val ADMIN = "admin@exemplo.com.br"
const val ADMIN_PASSWORD = "admin123"
const val STAFF = "porteiro@exemplo.com.br"
const val STAFF_PASSWORD = "porteiro123"

/**
 * Each test gets its own stub server, which the app reaches through its settings, and a clean
 * global state; the helpers drive the screens as a user does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestCase {
    lateinit var server: StubServer

    /** Rx tasks scheduled and not yet run: requests on io threads and their results on the main thread. */
    private var pending = AtomicInteger()

    @Before
    fun startServer() {
        val count = AtomicInteger().also { pending = it }
        RxJavaPlugins.setScheduleHandler { task -> count.incrementAndGet(); Runnable { try { task.run() } finally { count.decrementAndGet() } } }
        server = StubServer.start(0)
        System.setProperty("idcontrol.api", server.apiUrl())
        System.setProperty("idcontrol.cep", server.cepUrl())
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        user = null
        mainActivity = null
        mapParameters.clear()
        userObserver = PublishSubject.create()
    }

    @After
    fun stopServer() {
        server.stop()
        RxJavaPlugins.reset()
    }

    /**
     * Runs the main looper until the condition holds: results come back from io threads. The limit
     * only ends a test that would never pass; a loaded machine stays well within it.
     */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 180000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Waits until every request made has been answered and its result delivered. */
    fun settle() = waitFor("the network") { pending.get() == 0 }

    /** Opens the activity that [from] started, as the system would (permission requests aside). */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        var intent: Intent? = null
        waitFor("${type.simpleName} to start") {
            intent = generateSequence { shadowOf(from).nextStartedActivity }
                    .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
            intent != null
        }
        assertEquals(type.name, intent!!.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Logs in through the app's own service, as LoginActivity does. */
    fun login(email: String = ADMIN, password: String = ADMIN_PASSWORD) {
        var done = false
        LoginService().login(email, password) { error, _ -> assertEquals(null, error); done = true }
        waitFor("login") { done }
    }

    fun type(root: Activity, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)
    fun type(root: View, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)

    fun click(root: Activity, id: Int) = root.findViewById<View>(id).performClick()
    fun click(root: View, id: Int) = root.findViewById<View>(id).performClick()

    /** The alerts with a message now showing (the loading HUD is a dialog too). */
    private fun alerts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .filter { it.isShowing && !it.findViewById<TextView>(android.R.id.message)?.text.isNullOrEmpty() }

    fun hasAlert(): Boolean = alerts().isNotEmpty()

    /** The message of the alert shown (waited for), answered "OK" / "Sim". */
    fun lastAlert(): String {
        waitFor("an alert") { hasAlert() }
        val dialog = alerts().last()
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return message
    }

    /** Row [i] of the list, as the list draws it. */
    fun row(list: ListView, i: Int): View = list.adapter.getView(i, null, list)

    /** Taps row [position] of the list; with [pick], then that entry of the popup menu it opens. */
    fun tap(list: ListView, position: Int, pick: String? = null) {
        shadowOf(Looper.getMainLooper()).idle()
        list.performItemClick(row(list, position), position, 0)
        shadowOf(Looper.getMainLooper()).idle()
        if (pick != null) menu(pick)
    }

    /** The entries of the popup menu now shown; with [pick], taps that entry. */
    fun menu(pick: String? = null): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val window = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val list = window.contentView as? ListView ?: window.contentView.findViewById(android.R.id.list)
        val titles = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
        if (pick != null) {
            check(pick in titles) { "no $pick in $titles" }
            list.performItemClick(list.adapter.getView(titles.indexOf(pick), null, list), titles.indexOf(pick), 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return titles
    }

    /** The dialog fragment of the given type that the activity shows. */
    fun <T : DialogFragment> dialog(activity: FragmentActivity, type: Class<T>): T {
        shadowOf(Looper.getMainLooper()).idle()
        return type.cast(activity.supportFragmentManager.fragments.last { type.isInstance(it) })
    }
}
