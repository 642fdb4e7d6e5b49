/*
 * Drives the event form and the event list through MainActivity and EventActivity against the stub
 * server. Each test checks what the server stored (serverEvents), what the local repository holds
 * and what the list shows. Dates are typed through the pickers and read back in the
 * America/Sao_Paulo zone that EventTestCase sets, so the stored times carry a -0300 offset.
 * Helpers from EventTestCase open the list, the form and its dialogs in the order a user would.
 */
package brametra.com.idcontrol.event

import android.support.v4.view.ViewPager
import android.widget.EditText
import brametra.com.idcontrol.R
import brametra.com.idcontrol.event.activity.EventActivity
import brametra.com.idcontrol.event.event.EventDataFragment
import brametra.com.idcontrol.event.sector.dialog.SectorDialog
import brametra.com.idcontrol.realm.repositories.EventRepository
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class EventJobsTest : EventTestCase() {

    /**
     * Answers the texts of the given fields, in the order the ids are passed.
     */
    private fun text(ev: EventActivity, vararg ids: Int) = ids.map { ev.findViewById<EditText>(it).text.toString() }

    /** A new event filled through the form is stored on the server, takes its id and is listed. */
    @Test
    fun createsEventThroughForm() {
        val tomorrow = Date(System.currentTimeMillis() + 86400000L)
        val ev = newEvent(openMain())
        type(ev, R.id.edtEvent, "Festa")
        // One day from today, the same day as `tomorrow`, so the formatted dates match it.
        pickDate(ev, R.id.btnPickDate, 1)
        pickTime(ev, R.id.btnPickStartTime, 20, 0)
        pickTime(ev, R.id.btnPickEndTime, 23, 30)
        type(ev, R.id.edtContato, "Rita")
        type(ev, R.id.edtEmail, "rita@exemplo.com.br")
        // Ticking the box turns the simple-event flag off, as the server later shows with false.
        click(ev, R.id.chkIsSimpleEvent)
        val day = SimpleDateFormat("dd/MM/yyyy").format(tomorrow)
        assertEquals(listOf(day, "20:00", day, "23:30"), text(ev, R.id.edtDate, R.id.edtStartTime, R.id.edtEndDate, R.id.edtEndTime))

        assertEquals("Dados salvos!", save(ev))
        val stored = serverEvents().single()
        val iso = SimpleDateFormat("yyyy-MM-dd").format(tomorrow)
        // The offset -0300 follows from the default zone set before each test.
        assertEquals(listOf("Festa", false, "Rita", "rita@exemplo.com.br", "${iso}T20:00:00-0300", "${iso}T23:30:00-0300"),
                listOf("event", "isSimpleEvent", "contact", "email", "startDate", "endDate").map { stored[it] })
        val event = EventRepository().all().single()
        // The server gives the first event id 1, and a stored event is no longer flagged for
        // saving.
        assertEquals(listOf(1, false), listOf(event.event_id, event.mustSave))

        ev.onBackPressed()
        // Back at the list, the events tab (position 1) lists the new event.
        val back = backToMain()
        tab(back, 1, R.id.tabBarEvent)
        assertEquals(listOf("Festa"), rows(list(back)))
    }

    /** Save names the first missing field of the form on its tab, or the sector with no user on the sectors tab, and sends nothing. */
    @Test
    fun saveChecksShowTheirMessageOnTheirTab() {
        login()
        val ev = Robolectric.buildActivity(EventActivity::class.java).setup().get()
        settle()
        val data = ev.supportFragmentManager.fragments.filterIsInstance<EventDataFragment>().single()
        val pager = ev.findViewById<ViewPager>(R.id.viewPager)
        // Each check names the field save must complain about next, and the step that fills it.
        // The last check's step is empty because its failure is the final one the loop expects.
        val checks = listOf<Pair<String, () -> Unit>>(
                "o nome do evento" to { type(ev, R.id.edtEvent, "Festa") },
                "a data inicial do evento" to { data.date = Date() },
                "a hora de início do evento" to { data.startTime = Date() },
                "a data final do evento" to { data.endDate = Date() },
                "a hora final do evento" to { data.endTime = Date() },
                "os usuários dos setores" to {})
        tab(ev, 1)
        click(ev, R.id.btnCreateSector)
        // The sector is added with no user, which leaves the sectors check as the last one to
        // fail.
        ok(ev, SectorDialog::class.java, R.id.edtSector to "Pista")
        for ((what, fill) in checks) {
            // Leaving the pager on page 2 shows that each failed save moves it to page 0 for the
            // form fields, or page 1 for the sectors' users.
            pager.currentItem = 2
            assertEquals("É necessário informar $what", save(ev))
            assertEquals(if (what.startsWith("os usuários")) 1 else 0, pager.currentItem)
            fill()
        }
        // No failed save reached the server.
        assertEquals(emptyList<Any>(), serverEvents())
    }

    /**
     * Editing first downloads the event's sectors; the form shows the event; back keeps a change
     * of an event marked for saving, for the list; save stores it on the server.
     */
    @Test
    fun editsEventAfterDownloadingItsSectors() {
        val id = serverEvent("Show", -1, 2, role = 101)
        val main = openMain(events = 1)
        // The second sector is added on the server after the list has downloaded, so the form can
        // only show it if editing downloads the event's sectors again.
        serverEvent("Show", -1, 2, role = 102, id = id, sector = "Camarote")
        var ev = editEvent(main)
        val start = EventRepository().all()[0].startDate!!
        assertEquals(listOf("Show", SimpleDateFormat("dd/MM/yyyy").format(start), SimpleDateFormat("HH:mm").format(start)),
                text(ev, R.id.edtEvent, R.id.edtDate, R.id.edtStartTime))
        assertEquals(listOf("Portão", "Camarote"), rows(list(ev, R.id.lstSectors)))
        assertEquals("Bruno Lima", EventRepository().all()[0].sectors!![1].user!!.name)

        type(ev, R.id.edtEvent, "Show extra")
        click(ev, R.id.chkIsSimpleEvent)
        // Back keeps the local change and the list shows it, while the server still holds the old
        // name.
        ev.onBackPressed()
        assertEquals(listOf("Show extra"), rows(list(backToMain())))
        assertEquals("Show", serverEvents()[0]["event"])

        ev = editEvent(main)
        // Saving from the form sends the change that back had kept.
        assertEquals("Dados salvos!", save(ev))
        assertEquals(listOf("Show extra", false), serverEvents()[0].let { listOf(it["event"], it["isSimpleEvent"]) })
    }

    /** An 8-digit CEP fills the address from the CEP service; an unknown one, or one not of 8 digits, clears it. */
    @Test
    fun cepFillsOrClearsAddress() {
        val ev = newEvent(openMain())
        val address = intArrayOf(R.id.edtAddress, R.id.edtNeighborhood, R.id.edtCity, R.id.edtState)
        for ((cep, expected) in listOf("01310100" to listOf("Avenida Paulista", "Bela Vista", "São Paulo", "SP"),
                "99999999" to listOf("", "", "", ""), "20040002" to listOf("Avenida Rio Branco", "Centro", "Rio de Janeiro", "RJ"),
                "2004000" to listOf("", "", "", ""))) {
            type(ev, R.id.edtCEP, cep)
            click(ev, R.id.btnCep)
            // The CEP answer comes from the stub server, so the fields are polled until they
            // match.
            waitFor("CEP $cep") { text(ev, *address) == expected }
        }
    }
}
