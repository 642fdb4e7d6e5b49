/*
 * UI tests for the event screen's sectors and users tabs. They drive an EventActivity opened
 * through the EventTestCase helpers, then check three things: the rows shown, the stored Realm
 * entities, and the stub server's events. The private helpers fold the recurring steps into single
 * calls: adding a sector, flipping the simple-event switch, confirming a user dialog, and reading
 * a field error. Changes that go to the server finish asynchronously, so the tests poll with
 * waitFor before asserting on rows or server data.
 */
package brametra.com.idcontrol.event

import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.TextView
import brametra.com.idcontrol.R
import brametra.com.idcontrol.event.activity.EventActivity
import brametra.com.idcontrol.event.sector.EventSectorFragment
import brametra.com.idcontrol.event.sector.dialog.CodeDialog
import brametra.com.idcontrol.event.sector.dialog.SectorDialog
import brametra.com.idcontrol.event.sector.dialog.SubsectorDialog
import brametra.com.idcontrol.event.user.dialog.UserDialog
import brametra.com.idcontrol.realm.repositories.BlockcodeContactRepository
import brametra.com.idcontrol.realm.repositories.EventRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SectorJobsTest : EventTestCase() {

    /**
     * Tab index 1 is the sectors tab, where btnAddSector lives; the new name is confirmed through
     * SectorDialog.
     */
    private fun addSector(ev: EventActivity, name: String) {
        tab(ev, 1)
        click(ev, R.id.btnAddSector)
        ok(ev, SectorDialog::class.java, R.id.edtSector to name)
    }

    /**
     * The simple-event checkbox sits on tab 0, so the helper goes there and comes back to tab 1,
     * leaving callers able to keep reading the sectors list; a second call flips the switch back.
     */
    private fun toggleSimple(ev: EventActivity) {
        tab(ev, 0)
        click(ev, R.id.chkIsSimpleEvent)
        tab(ev, 1)
    }

    /**
     * Returns the dialog's content view, so callers can still inspect its refusal panel after
     * confirming.
     */
    private fun user(ev: EventActivity, vararg fields: Pair<Int, String>) = ok(ev, UserDialog::class.java, *fields).contentView

    private fun error(dialog: View, id: Int) = dialog.findViewById<TextInputLayout>(id).error.toString()

    /** A sector is added (with its default sub-sector), edited, deactivated and deleted after confirming. */
    @Test
    fun addsEditsDeactivatesAndDeletesSector() {
        val ev = newEvent(openMain())
        tab(ev, 1)
        // With no sectors yet, the empty panel is what the tab shows.
        assertTrue(shown(ev, R.id.pnlNoSector))
        click(ev, R.id.btnCreateSector)
        // Confirming the dialog with no name leaves the required-field error on tilSector.
        assertEquals("É necessário informar o setor", error(ok(ev, SectorDialog::class.java).contentView, R.id.tilSector))
        ok(ev, SectorDialog::class.java, R.id.edtSector to "Pista")
        val sectors = list(ev, R.id.lstSectors)
        // single() fails the test if more than one event or sector was stored.
        val sector = EventRepository().all().single().sectors!!.single()
        assertEquals(listOf("Pista"), rows(sectors))
        // A new sector comes with one sub-sector titled like itself.
        assertEquals(listOf("Pista"), sector.subsectors!!.map { it.title })

        tap(sectors, 0, "Editar")
        ok(ev, SectorDialog::class.java, R.id.edtSector to "Pista VIP")
        tap(sectors, 0, "Desativar")
        assertEquals(listOf("Pista VIP"), rows(sectors))
        // A deactivated sector stays listed and keeps its sub-sector; both values sit in one list,
        // so a single assertion covers them.
        assertEquals(listOf(false, 1), listOf(sector.isActive, sector.subsectors!!.size))

        tap(sectors, 0)
        // The entry reads "Ativar" because the sector is now inactive. lastAlert is then called
        // twice, and only the second call is checked against the outcome message.
        assertEquals(listOf("Adicionar usuário", "Ativar", "Editar", "Excluir"), menu("Excluir"))
        lastAlert()
        assertEquals("Setor excluído!", lastAlert())
        assertEquals(emptyList<String>(), rows(sectors))
        assertTrue(shown(ev, R.id.pnlNoSector))
    }

    /**
     * The list follows the simple-event switch; sub-sectors of a non-simple event are added, edited,
     * deactivated and deleted, and what the server has is deleted there too.
     */
    @Test
    fun subsectorsFollowSwitchAndDeleteOnServer() {
        serverEvent("Show", -1, 2, role = 101)
        val ev = editEvent(openMain(events = 1))
        // Turning the loaded event non-simple makes sub-sectors appear as rows prefixed with "- "
        // under their sector.
        toggleSimple(ev)
        val sectors = list(ev, R.id.lstSectors)
        assertEquals(listOf("Portão", "- Portão"), rows(sectors))

        tap(sectors, 0)
        assertEquals(listOf("Editar usuário", "Trocar usuário", "Adicionar subsetor", "Desativar", "Editar", "Excluir"), menu("Adicionar subsetor"))
        ok(ev, SubsectorDialog::class.java, R.id.edtSubsector to "VIP")
        // Row 2 is the sub-sector just added, after the sector (row 0) and its original sub-sector
        // (row 1).
        tap(sectors, 2, "Editar")
        ok(ev, SubsectorDialog::class.java, R.id.edtSubsector to "Camarote")
        tap(sectors, 2, "Desativar")
        // The renamed, deactivated sub-sector is still listed.
        assertEquals(listOf("Portão", "- Portão", "- Camarote"), rows(sectors))
        tap(sectors, 2)
        assertEquals(listOf("Ativar", "Editar", "Excluir"), menu("Excluir"))
        lastAlert()
        assertEquals("Tipo excluído!", lastAlert())

        // Row 1 is the sub-sector the server holds; its deletion is checked there, so the rows are
        // polled before the message is read.
        tap(sectors, 1, "Excluir")
        lastAlert()
        waitFor("sub-sector deleted") { rows(sectors) == listOf("Portão") }
        assertEquals("Tipo excluído!", lastAlert())
        // Afterwards the server's first sector has no sub-sectors left.
        assertEquals(0, serverEvents()[0].items("sectors")[0].items("subsectors").size)

        addSector(ev, "Bar")
        toggleSimple(ev)
        // With the event simple again, only sectors are listed, with no "- " rows.
        assertEquals(listOf("Portão", "Bar"), rows(sectors))
        tap(sectors, 0, "Excluir")
        lastAlert()
        waitFor("sector deleted") { rows(sectors) == listOf("Bar") }
        // "Bar" was never saved, so deleting "Portão" leaves the server event with an empty
        // sectors list.
        assertEquals(emptyList<Any>(), serverEvents()[0].items("sectors"))
    }

    /** A sector's new user and block of codes, and a contact of the block, reach the server, whose ids come back. */
    @Test
    fun storesSectorUserCodesAndContactAndTakesServerIds() {
        val ev = newEvent(openMain())
        // Name, date and times are filled in before the save at the end of the test.
        type(ev, R.id.edtEvent, "Festa")
        pickDate(ev, R.id.btnPickDate, 1)
        pickTime(ev, R.id.btnPickStartTime, 20, 0)
        pickTime(ev, R.id.btnPickEndTime, 23, 0)
        addSector(ev, "Pista")
        val sectors = list(ev, R.id.lstSectors)
        tap(sectors, 0, "Adicionar usuário")
        user(ev, R.id.edtName to "Carla", R.id.edtEmail to "carla@exemplo.com.br", R.id.edtPassword to "carla123")
        val sector = EventRepository().all().single().sectors!!.single()
        // The user is attached to the sector asynchronously, hence the wait.
        waitFor("user") { sector.user != null }
        tap(sectors, 0)
        // Once the sector has a user, the third menu entry turns into "Editar usuário".
        assertEquals("Editar usuário", menu("Adicionar códigos")[2])
        // A quantity of 0 is refused with an error on tilQtde.
        assertEquals("É necessário informar a quantidade maior que zero", error(ok(ev, CodeDialog::class.java, R.id.edtQtde to "0").contentView, R.id.tilQtde))
        // Five codes make one block on the sector's single sub-sector.
        ok(ev, CodeDialog::class.java, R.id.edtQtde to "5")
        val subsector = sector.subsectors!!.single()
        val block = subsector.blockcodes!!.single()
        assertEquals(5, block.totalCodes)
        // The contact is written straight through the repository between begin and commit;
        // updateMustSave marks it, so the save below sends it.
        val contact = BlockcodeContactRepository().run {
            begin()
            createWithId().apply { blockcode = block; name = "Rita"; email = "rita@exemplo.com.br"; updateMustSave() }.also { commit() }
        }

        assertEquals("Dados salvos!", save(ev))
        val carla = sector.user!!
        val stored = serverEvents().single().items("sectors").single()
        val storedBlock = stored.items("subsectors").single().items("blockcodes").single()
        // Numbers read from the server data are Doubles, so the local ids are converted. The lists
        // pair up field by field: title, user role id, code count and block id.
        assertEquals(listOf("Pista", carla.user_role_id.toDouble(), 5.0, storedBlock["id"]),
                listOf(stored["sector"], stored["user_role_id"], storedBlock["totalCodes"], block.blockcode_id.toDouble()))
        // Every local id is positive once the server's ids have come back.
        assertTrue(listOf(carla.user_role_id, carla.user_id, sector.sector_id, subsector.subsector_id, contact.blockcode_contact_id).all { it > 0 })
        // A successful save clears mustSave on all five entities.
        assertEquals(listOf(false, false, false, false, false), listOf(carla.mustSave, sector.mustSave, subsector.mustSave, block.mustSave, contact.mustSave))
        // Exactly one mail goes out, addressed to the block's contact.
        assertEquals(listOf("rita@exemplo.com.br"), server.mails().map { it.to })
    }

    /**
     * A sector's user is refused when the server has the email in a current sector, or another
     * sector of this event has it; the same email on the same sector is not checked again.
     */
    @Test
    fun userEmailUsedInAnotherSectorIsRefused() {
        serverEvent("Show", -1, 2, role = 102)
        serverEvent("Feira", -1, 5)
        val main = openMain(events = 2)
        // Events are picked by title, because the list order is not fixed.
        val ev = editEvent(main, rows(list(main)).indexOf("Feira"))
        tab(ev, 1)
        val sectors = list(ev, R.id.lstSectors)
        tap(sectors, 0, "Adicionar usuário")
        // The server already has this email in a sector of the current event "Show".
        var dialog = user(ev, R.id.edtName to "Bruno", R.id.edtEmail to "porteiro@exemplo.com.br", R.id.edtPassword to "bruno123")
        // The refusal arrives after a server check, so the panel is polled.
        waitFor("refusal") { dialog.findViewById<View>(R.id.llUserInvalid).visibility == View.VISIBLE }
        assertEquals("Usuário já utilizado em outro setor", dialog.findViewById<TextView>(R.id.tvUserInvalid).text)
        user(ev, R.id.edtName to "Carla", R.id.edtEmail to "carla@exemplo.com.br")
        val sector = EventRepository().all().single { it.event == "Feira" }.sectors!![0]
        waitFor("Carla") { sector.user?.name == "Carla" }

        addSector(ev, "Bar")
        tap(sectors, 1, "Adicionar usuário")
        dialog = user(ev, R.id.edtName to "Carla", R.id.edtEmail to "carla@exemplo.com.br", R.id.edtPassword to "carla123")
        // This time the email belongs to another sector of this same event, and the refusal is
        // read without waiting.
        assertEquals("Usuário já utilizado em outro setor", dialog.findViewById<TextView>(R.id.tvUserInvalid).text)
        // settle lets pending work finish before checking that the second sector got no user.
        settle()
        assertEquals(null, sector.event!!.sectors!![1].user)

        tap(sectors, 0, "Editar usuário")
        // Renaming the user on the same sector keeps the email and is accepted.
        user(ev, R.id.edtName to "Carla Dias")
        assertEquals("Carla Dias", sector.user!!.name)
    }

    /** The users tab lists the company's users, edits and adds them (no delete entry), and hands them to the sectors tab. */
    @Test
    fun usersTabListsEditsAndAddsUsers() {
        val ev = newEvent(openMain())
        tab(ev, 2)
        val users = list(ev, R.id.lstUsers)
        // Rows are compared as sets because their order is not asserted.
        assertEquals(setOf("Ana Souza", "Bruno Lima"), rows(users).toSet())

        tap(users, rows(users).indexOf("Bruno Lima"))
        assertEquals(listOf("Editar"), menu("Editar"))
        user(ev, R.id.edtName to "Bruno Lima Jr")
        waitFor("edit") { "Bruno Lima Jr" in rows(users) }

        click(ev, R.id.btnAddUser)
        user(ev, R.id.edtName to "Carla", R.id.edtEmail to "carla@exemplo.com.br", R.id.edtPassword to "carla123")
        waitFor("add") { "Carla" in rows(users) }
        assertEquals(setOf("Ana Souza", "Bruno Lima Jr", "Carla"), rows(users).toSet())
        val sectorTab = ev.supportFragmentManager.fragments.filterIsInstance<EventSectorFragment>().single()
        // The sectors tab holds the same users, in the same order, as the users tab shows.
        assertEquals(rows(users), sectorTab.users.map { it.name })
    }
}
