package brametra.com.idcontrol.blockcode

import android.view.View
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

/** Events built and stored through the app's own repositories and services. */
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

    /** The block's codes as the server lists them. */
    fun serverItems(block: Blockcode): List<Map<*, *>> {
        val page = Gson().fromJson(URL(server.apiUrl() + "code/${block.blockcode_id}?page=1&itemsPerPage=1000").readText(), Map::class.java)
        return (page["items"] as List<*>).map { it as Map<*, *> }
    }

    /** The block's codes as the server holds them, each with whether it is active. */
    fun serverCodes(block: Blockcode): Map<String, Boolean> = serverItems(block).associate { it["code"] as String to it["isValid"] as Boolean }

    /** The text a view shows, null when it is hidden or not there. */
    fun text(view: View, id: Int): String? = view.findViewById<TextView?>(id)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
}
