package brametra.com.idcontrol.event

import android.app.Activity
import android.os.Looper
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.ListView
import brametra.com.idcontrol.ADMIN
import brametra.com.idcontrol.ADMIN_PASSWORD
import brametra.com.idcontrol.AppTestCase
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.BaseDialogFragment
import brametra.com.idcontrol.common.DatePickerFragment
import brametra.com.idcontrol.common.TimePickerFragment
import brametra.com.idcontrol.event.activity.EventActivity
import brametra.com.idcontrol.main.MainActivity
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.entities.Sector
import brametra.com.idcontrol.realm.entities.Subsector
import brametra.com.idcontrol.realm.entities.User
import brametra.com.idcontrol.realm.repositories.EventRepository
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Helpers of the event jobs: events on the stub server, the event list and form, popup menus. */
abstract class EventTestCase : AppTestCase() {
    lateinit var mainController: ActivityController<MainActivity>

    @Before
    fun zone() = TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))

    /** Logs in and opens the event list, as the login does. */
    fun openMain(email: String = ADMIN, password: String = ADMIN_PASSWORD, events: Int = 0): MainActivity {
        login(email, password)
        return showMain(events)
    }

    /** Opens the event list of the logged user and waits for its download of [events]. */
    fun showMain(events: Int = 0): MainActivity {
        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        assertEquals(events, EventRepository().all().size)
        return mainController.get()
    }

    /** Comes back to the list, as after closing the screen it opened. */
    fun backToMain(): MainActivity = mainController.pause().resume().get().also { settle() }

    fun list(activity: Activity, id: Int = R.id.lstEvents): ListView = activity.findViewById(id)

    fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    fun tab(activity: Activity, position: Int, bar: Int = R.id.tabBar) {
        activity.findViewById<TabLayout>(bar).getTabAt(position)!!.select()
        settle()
    }

    /** The rows a list shows: events and sectors by name, sub-sectors as "- title", users by name. */
    fun rows(list: ListView): List<String> = (0 until list.adapter.count).map {
        when (val item = list.adapter.getItem(it)) {
            is Event -> item.event
            is Sector -> item.sector
            is Subsector -> "- " + item.title
            is User -> item.name
            else -> item.toString()
        }
    }

    /** Opens the event form from the list's add button. */
    fun newEvent(main: MainActivity): EventActivity {
        click(main, R.id.btnAddEvent)
        return next(main, EventActivity::class.java).also { settle() }
    }

    /** Opens the event form from the menu of the list's row. */
    fun editEvent(main: MainActivity, row: Int = 0): EventActivity {
        tap(list(main), row, "Editar")
        return next(main, EventActivity::class.java).also { settle() }
    }

    /** Picks a day [days] from today in the date picker the button opens. */
    fun pickDate(ev: EventActivity, button: Int, days: Int) {
        click(ev, button)
        settle()
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        (ev.supportFragmentManager.fragments.last { it is DatePickerFragment } as DatePickerFragment)
                .apply { onDateSet(null, c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH]) }.dismiss()
    }

    fun pickTime(ev: EventActivity, button: Int, hour: Int, minute: Int) {
        click(ev, button)
        settle()
        (ev.supportFragmentManager.fragments.last { it is TimePickerFragment } as TimePickerFragment)
                .apply { onTimeSet(null, hour, minute) }.dismiss()
        settle()
    }

    /** Presses save and answers the message shown. */
    fun save(ev: EventActivity): String {
        shadowOf(ev).clickMenuItem(R.id.mnuSave)
        return lastAlert()
    }

    /** Fills the fields of the dialog of [type] the activity shows and presses its OK. */
    fun <T : BaseDialogFragment> ok(ev: EventActivity, type: Class<T>, vararg fields: Pair<Int, String>): T {
        val d = dialog(ev, type)
        fields.forEach { (id, text) -> type(d.contentView, id, text) }
        click(d.contentView, R.id.btnOK)
        shadowOf(Looper.getMainLooper()).idle()
        return d
    }

    /** Calls the stub server's API. */
    fun api(method: String, path: String, body: String? = null): String {
        val c = URL(server.apiUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    /**
     * Stores a simple event of the company on the server, from [from] to [to] hours from now, with one
     * sector of the user of [role] (a new sector when [id] names an event already stored); answers its id.
     */
    fun serverEvent(name: String, from: Int, to: Int, role: Int = 0, id: Int = 0, sector: String = "Portão"): Int {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        fun at(hours: Int) = format.format(Date(System.currentTimeMillis() + hours * 3600000L))
        val answer = api("POST", "event", """{"company_id":1,"event":{"id":$id,"event":"$name","isSimpleEvent":true,
            "startDate":"${at(from)}","endDate":"${at(to)}"},"sectors":[{"sector":"$sector","user_role_id":$role,
            "subsectors":[{"title":"$sector","blockcodes":[{"totalCodes":2}]}]}]}""")
        return Regex("\"id\":(\\d+)").find(answer)!!.groupValues[1].toInt()
    }

    /** The company's events as the server holds them. */
    @Suppress("UNCHECKED_CAST")
    fun serverEvents(): List<Map<String, Any?>> = Gson().fromJson(api("GET", "user/1/events"), List::class.java) as List<Map<String, Any?>>

    @Suppress("UNCHECKED_CAST")
    fun Map<String, Any?>.items(key: String) = this[key] as List<Map<String, Any?>>
}
