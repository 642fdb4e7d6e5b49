/*
 * Drives the block-of-codes screens as a user does: the blocks of a sub-sector, their popup menus,
 * the codes and contacts screens and the contact form that mails codes. Each test checks both what
 * the lists draw and what the stub server holds. Screens are opened in order: a row is tapped, a
 * menu entry picked, and next() builds the activity that was started. lastAlert answers
 * confirmations, and waitFor or settle wait for server replies. Most tests use blocks(), which
 * skips the event editor by setting the parameter the blocks screen reads.
 */
package brametra.com.idcontrol.blockcode

import android.support.design.widget.TextInputLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ListView
import brametra.com.idcontrol.R
import brametra.com.idcontrol.blockcode.activity.BlockcodeActivity
import brametra.com.idcontrol.blockcode.activity.BlockcodeContactActivity
import brametra.com.idcontrol.blockcode.activity.CodeActivity
import brametra.com.idcontrol.blockcode.service.BlockcodeService
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.common.mapParameters
import brametra.com.idcontrol.event.activity.EventActivity
import brametra.com.idcontrol.event.event.EventService
import brametra.com.idcontrol.event.sector.dialog.CodeDialog
import brametra.com.idcontrol.event.user.dialog.UserDialog
import brametra.com.idcontrol.realm.entities.Event
import java.io.FileNotFoundException
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class BlockcodeJobsTest : BlockcodeTestCase() {

    /** Starts mid-way: the sub-sector's blocks as the sectors tab opens them (its parameter set here). */
    private fun blocks(event: Event): BlockcodeActivity {
        // The parameter goes in before the activity is built, so it is already there when setup()
        // creates the screen.
        mapParameters["BlockcodeActivity"] = event.sector.subsectors!!.first()
        return Robolectric.buildActivity(BlockcodeActivity::class.java).setup().get()
    }

    /** Fills the contact form (UserDialog, name and email) the activity shows and sends it. */
    private fun emailTo(activity: BaseActivity, name: String, email: String) {
        // The form is the last UserDialog the activity added; its fields live in its contentView.
        val form = dialog(activity, UserDialog::class.java).contentView
        type(form, R.id.edtName, name)
        type(form, R.id.edtEmail, email)
        click(form, R.id.btnOK)
    }

    /** The sectors tab opens the blocks; a block is added, its codes mailed, codes and contacts opened, deleted. */
    @Test
    fun blocksOfSubsector() {
        val event = storedEvent()
        val block = event.block
        // Starts mid-way: the event editor as the event list opens it, with the event as its parameter.
        mapParameters["EventActivity"] = event
        val editor = Robolectric.buildActivity(EventActivity::class.java).setup().get()
        // Page 1 of the editor is the sectors tab; the first sector's row then opens the menu that
        // leads to its blocks.
        editor.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        tap(editor.findViewById(R.id.lstSectors), 0)
        menu("Blocos de códigos")
        val blocks = next(editor, BlockcodeActivity::class.java)
        val list = blocks.findViewById<ListView>(R.id.lstBlockcodes)
        // storedEvent's default of 3 codes per block is what the first row's count shows.
        assertEquals("3", text(row(list, 0), R.id.tvAmountBlockcodes))

        // Three presses of OK: with no quantity, with 0, and with 2. Only the last one closes the
        // form and adds a second block, so the list grows to 2 rows.
        click(blocks, R.id.btnAddBlockcodes)
        val form = dialog(blocks, CodeDialog::class.java).contentView
        val quantity = form.findViewById<TextInputLayout>(R.id.tilQtde)
        click(form, R.id.btnOK)
        assertEquals("É necessário informar a quantidade", quantity.error)
        type(form, R.id.edtQtde, "0")
        click(form, R.id.btnOK)
        assertEquals("É necessário informar a quantidade maior que zero", quantity.error)
        type(form, R.id.edtQtde, "2")
        click(form, R.id.btnOK)
        assertEquals(2, list.count)
        assertEquals("2", text(row(list, 1), R.id.tvAmountBlockcodes))

        tap(list, 0)
        menu("Enviar por email")
        emailTo(blocks, "Bia", "bia@exemplo.com.br")
        assertEquals("Email enviado com sucesso!", lastAlert())
        // The block is saved, so the mail goes out at once. The server holds exactly one mail, and
        // its body names every code of the block.
        val mail = server.mails().single()
        assertEquals("bia@exemplo.com.br", mail.to)
        assertTrue(serverCodes(block).keys.all { mail.body.contains(it) })

        tap(list, 0)
        menu("Códigos")
        next(blocks, CodeActivity::class.java)
        tap(list, 0)
        menu("Contatos")
        next(blocks, BlockcodeContactActivity::class.java)

        // The id is read before the delete so the server can be asked about the block afterwards.
        val id = block.blockcode_id
        tap(list, 0)
        menu("Excluir")
        // lastAlert answers the confirmation with its positive button; the delete only runs after
        // that.
        assertEquals("Excluir este bloco?", lastAlert())
        waitFor("block deleted") { list.count == 1 }
        // The block left is the 2-code one added above.
        assertEquals("2", text(row(list, 0), R.id.tvAmountBlockcodes))
        // HttpURLConnection raises FileNotFoundException on a 404, so the deleted block's codes
        // are no longer served.
        assertTrue(runCatching { URL(server.apiUrl() + "code/$id?page=1").readText() }.exceptionOrNull() is FileNotFoundException)
    }

    /** Codes and contacts need a saved, active block; the toggle flips the entry and marks the block. */
    @Test
    fun blockMenuFollowsBlockState() {
        val event = storedEvent()
        val blocks = blocks(event)
        val list = blocks.findViewById<ListView>(R.id.lstBlockcodes)
        tap(list, 0)
        // A saved, active block offers all five entries.
        assertEquals(listOf("Enviar por email", "Códigos", "Contatos", "Desativar", "Excluir"), menu())
        menu("Desativar")
        // Deactivating changes only the local block. The row shows it as inactive, and the block
        // and its event are both flagged for the next save.
        assertEquals("Inativo", text(row(list, 0), R.id.tvInactive))
        assertFalse(event.block.isBlockValid)
        assertTrue(event.block.mustSave && event.mustSave)

        tap(list, 0)
        // An inactive block loses the Codes and Contacts entries and offers Activate instead.
        assertEquals(listOf("Enviar por email", "Ativar", "Excluir"), menu())
        menu("Ativar")
        assertNull(text(row(list, 0), R.id.tvInactive))

        // A new block of 5 is not on the server yet, so its menu has no Codes or Contacts entries
        // either.
        click(blocks, R.id.btnAddBlockcodes)
        val form = dialog(blocks, CodeDialog::class.java).contentView
        type(form, R.id.edtQtde, "5")
        click(form, R.id.btnOK)
        tap(list, 1)
        assertEquals(listOf("Enviar por email", "Desativar", "Excluir"), menu())
        menu("Excluir")
        lastAlert()
        assertEquals(1, list.count)

        // The first alert asks to confirm the delete; the second brings the network error.
        server.stop() // with no network the saved block stays, and the failure is shown
        tap(list, 0)
        menu("Excluir")
        lastAlert()
        assertEquals("Ocorreu um erro", lastAlert())
        assertEquals(1, list.count)
    }

    /** Send later: a block not yet on the server keeps the contact, says so, and the event's save mails it. */
    @Test
    fun unsavedBlockSendsCodesLater() {
        // With store = false the block has no server id, so sending is deferred.
        val event = storedEvent(store = false)
        val blocks = blocks(event)
        val list = blocks.findViewById<ListView>(R.id.lstBlockcodes)
        tap(list, 0)
        menu("Enviar por email")
        emailTo(blocks, "Caio", "caio@exemplo.com.br")
        assertEquals("O email será enviado assim que o evento for salvo", lastAlert())
        // The row shows the same notice as the alert, and no mail has reached the server yet.
        assertEquals("O email será enviado assim que o evento for salvo", text(row(list, 0), R.id.tvWontSentEmail))
        assertTrue(server.mails().isEmpty())

        var saved = false
        // Saving the event creates the block and its contact on the server, and only then is the
        // pending mail sent. Both get ids above zero.
        EventService().store(event) { _, error -> assertNull(error); saved = true }
        waitFor("event saved") { saved }
        assertEquals("caio@exemplo.com.br", server.mails().single().to)
        assertTrue(event.block.blockcode_id > 0 && event.block.contacts!!.single().blockcode_contact_id > 0)
    }

    /** The block's contacts from the server; one added (its codes mailed), deactivated, mailed again, deleted. */
    @Test
    fun contactsOfBlock() {
        val blocks = blocks(storedEvent())
        tap(blocks.findViewById(R.id.lstBlockcodes), 0)
        menu("Contatos")
        val contacts = next(blocks, BlockcodeContactActivity::class.java)
        val list = contacts.findViewById<ListView>(R.id.lstBlockcodeContacts)
        // The download of the (empty) contact list has to finish before the empty-state view
        // shows.
        settle()
        assertTrue(contacts.findViewById<View>(R.id.llNoBlockcodeContact).isShown)

        click(contacts, R.id.btnAddBlockcodeContact)
        emailTo(contacts, "Davi", "davi@exemplo.com.br")
        // The contact shows up in the list before the success alert is read, so the wait comes
        // first.
        waitFor("contact listed") { list.count == 1 }
        assertEquals("Email enviado com sucesso!", lastAlert())
        assertEquals("davi@exemplo.com.br", server.mails().single().to)
        assertEquals("Davi", text(row(list, 0), R.id.tvBlockcodeContactName))

        tap(list, 0)
        // An active contact offers resend; once deactivated it offers only Activate and Delete.
        assertEquals(listOf("Reenviar email", "Desativar", "Excluir"), menu())
        menu("Desativar")
        waitFor("contact inactive") { text(row(list, 0), R.id.tvBlockcodeContactInactive) != null }
        tap(list, 0)
        assertEquals(listOf("Ativar", "Excluir"), menu())
        menu("Ativar")
        waitFor("contact active") { text(row(list, 0), R.id.tvBlockcodeContactInactive) == null }

        tap(list, 0)
        menu("Reenviar email")
        // The resend is the second mail on the server; settle then lets the list refresh, so the
        // row shows a sent date.
        waitFor("mail resent") { server.mails().size == 2 }
        settle()
        assertTrue(text(row(list, 0), R.id.tvBlockcodeContactSentDate)!!.startsWith("Data de Envio: "))

        tap(list, 0)
        menu("Excluir")
        assertEquals("Excluir este contato?", lastAlert())
        waitFor("contact deleted") { list.count == 0 }
        // After the delete the server's contact page for the block is empty.
        assertTrue(URL(server.apiUrl() + "block-code/${blocks.subsector.blockcodes!!.first().blockcode_id}/contacts?page=1").readText().contains("\"items\":[]"))
    }

    /** Paging: reaching the end of the list asks for the next page, until each contact is listed once. */
    @Test
    fun contactsPastTheFirstPage() {
        val event = storedEvent()
        // The contacts are sent through the service, not through the screen. settle waits until
        // all 100 requests have been answered.
        repeat(100) { BlockcodeService().email(event.block, "Contato $it", "contato$it@exemplo.com.br") {} }
        settle()
        val blocks = blocks(event)
        tap(blocks.findViewById(R.id.lstBlockcodes), 0)
        menu("Contatos")
        val contacts = next(blocks, BlockcodeContactActivity::class.java)
        val list = contacts.findViewById<ListView>(R.id.lstBlockcodeContacts)
        settle()
        // All 100 stored contacts are listed once the screen's downloads finish.
        assertEquals(100, list.count)

        click(contacts, R.id.btnAddBlockcodeContact)
        emailTo(contacts, "Davi", "davi@exemplo.com.br")
        assertEquals("Email enviado com sucesso!", lastAlert())
        settle()
        // showEnd runs on every poll, so each time the list is scrolled to its end it asks for the
        // next page, until the 101st contact arrives.
        waitFor("the last page") { showEnd(list); list.count == 101 }
        showEnd(list)
        settle()
        // Counting distinct emails shows that no contact came twice across the pages.
        assertEquals(101, (0 until list.count).map { text(row(list, it), R.id.tvBlockcodeContactEmail) }.toSet().size)
    }

    /** The block's codes page after page through the loading row, also after codes are added; codes deactivated, deleted. */
    @Test
    fun codesOfBlock() {
        val event = storedEvent(codes = 120)
        val blocks = blocks(event)
        tap(blocks.findViewById(R.id.lstBlockcodes), 0)
        menu("Códigos")
        val codes = next(blocks, CodeActivity::class.java)
        val list = codes.findViewById<ListView>(R.id.lstCodes)
        // 120 codes give 101 rows: a first page of 100 codes plus the loading row at the end.
        waitFor("first page") { list.count == 101 }

        click(codes, R.id.btnAddCodes)
        val form = dialog(codes, CodeDialog::class.java).contentView
        type(form, R.id.edtQtde, "4")
        click(form, R.id.btnOK)
        // The 4 new codes add 4 rows (101 + 4 = 105), while the server now holds 120 + 4 = 124.
        waitFor("codes added") { list.count == 105 }
        assertEquals(124, serverCodes(event.block).size)
        // the loading row at the end asks for the next page, until one comes back empty
        waitFor("all pages") { showEnd(list); text(row(list, list.count - 1), R.id.tvCode) != null }
        val listed = (0 until list.count).map { text(row(list, it), R.id.tvCode) }
        assertEquals(124, listed.size)
        // Every code the server holds is listed, and no code appears twice.
        assertEquals(serverCodes(event.block).keys, listed.toSet())

        val first = listed[0]
        tap(list, 0)
        menu("Desativar")
        waitFor("code inactive") { text(row(list, 0), R.id.tvCodeActive) == "Código desativado" }
        // The row changes before the server does, so the two are waited for separately.
        waitFor("code inactive on the server") { serverCodes(event.block)[first] == false }
        tap(list, 0)
        assertEquals(listOf("Ativar", "Excluir"), menu())
        menu("Excluir")
        assertEquals("Excluir este código?", lastAlert())
        waitFor("code deleted") { list.count == 123 }
        assertFalse(serverCodes(event.block).containsKey(first))
        // After the delete the list's first row is the server's first code.
        assertEquals(serverCodes(event.block).keys.first(), text(row(list, 0), R.id.tvCode))
    }

    /** Scrolls the list to its end, as the user does, so its last rows are drawn. */
    private fun showEnd(list: ListView) {
        // The selection moves to the last row, but rows are only drawn when the list is measured
        // and laid out. The fixed 480 by 800 size gives the list room to draw its end, which is
        // what makes the loading row ask for more.
        list.setSelection(list.count - 1)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
    }
}
