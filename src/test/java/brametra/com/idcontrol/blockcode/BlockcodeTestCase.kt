package brametra.com.idcontrol.blockcode

import android.app.Dialog
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import brametra.com.idcontrol.AppTestCase
import brametra.com.idcontrol.blockcode.service.BlockcodeService
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.event.event.EventService
import brametra.com.idcontrol.realm.entities.Blockcode
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.entities.Sector
import brametra.com.idcontrol.realm.repositories.EventRepository
import brametra.com.idcontrol.realm.repositories.SectorRepository
import brametra.com.idcontrol.realm.repositories.SubsectorRepository
import brametra.com.idcontrol.realm.repositories.UserRepository
import com.google.gson.Gson
import java.net.URL
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertNull
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Events built and stored through the app's own repositories and services, and the popup menus. */
abstract class BlockcodeTestCase : AppTestCase() {

    @Before
    fun zone() = TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))

    /**
     * Logs the admin in and stores (unless [store] is false) an event under way with one sector per
     * name; each sector has one sub-sector (titled "<sector> VIP") with a block of [codes] codes.
     * The first sector's user is the gate user and can read every sector when [allAccess].
     */
    fun storedEvent(vararg sectors: String = arrayOf("Pista"), codes: Int = 3, simple: Boolean = true,
                    allAccess: Boolean = false, store: Boolean = true): Event {
        login()
        val events = EventRepository()
        events.begin()
        val event = events.createWithId()
        event.event = "Festa"
        event.company = user!!.currentCompany()
        event.isSimpleEvent = simple
        event.startDate = Date(System.currentTimeMillis() - 3600000)
        event.endDate = Date(System.currentTimeMillis() + 3600000)
        val staff = UserRepository().createWithId()
        staff.user_role_id = 102
        staff.email = "porteiro@exemplo.com.br"
        sectors.forEachIndexed { i, name ->
            val sector = SectorRepository().createWithId()
            sector.sector = name
            sector.event = event
            sector.user = if (i == 0) staff else null
            sector.canAccessAllSectors = allAccess && i == 0
            val subsector = SubsectorRepository().createWithId()
            subsector.title = "$name VIP"
            subsector.sector = sector
            subsector.updateMustSave()
        }
        events.commit()
        event.sectors!!.forEach { BlockcodeService().add(it.subsectors!!.first(), codes) }
        if (store) {
            var done = false
            EventService().store(event) { _, error -> assertNull(error); done = true }
            waitFor("event stored") { done }
        }
        return event
    }

    val Event.block: Blockcode get() = sector.subsectors!!.first().blockcodes!!.first()
    val Event.sector: Sector get() = sectors!!.first()

    /** The block's codes as the server holds them, each with whether it is active. */
    fun serverCodes(block: Blockcode): Map<String, Boolean> {
        val page = Gson().fromJson(URL(server.apiUrl() + "code/${block.blockcode_id}?page=1&itemsPerPage=1000").readText(), Map::class.java)
        return (page["items"] as List<*>).map { it as Map<*, *> }.associate { it["code"] as String to it["isValid"] as Boolean }
    }

    /** The popup menu now shown: the list in its window. */
    private fun menu(): ListView {
        shadowOf(Looper.getMainLooper()).idle()
        val window = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        return window.contentView as? ListView ?: window.contentView.findViewById(android.R.id.list)
    }

    /** The entries the popup menu shows. */
    fun menuEntries(): List<String> = menu().let { list ->
        (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
    }

    /** Picks a popup menu entry by its title, as a tap does. */
    fun pick(title: String) {
        val list = menu()
        val i = menuEntries().indexOf(title)
        check(i >= 0) { "no '$title' in ${menuEntries()}" }
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps row [i] of the list. */
    fun tapRow(list: ListView, i: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        list.performItemClick(row(list, i), i, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Row [i] of the list, as the list draws it. */
    fun row(list: ListView, i: Int): View = list.adapter.getView(i, null, list)

    /** The text a view shows, null when it is hidden or not there. */
    fun text(view: View, id: Int): String? = view.findViewById<TextView?>(id)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** The message of the alert now shown (the loading HUD is a dialog too), answered with "OK" / "Sim". */
    fun alert(): String {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .last { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.isNotEmpty() == true }
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return message
    }
}
