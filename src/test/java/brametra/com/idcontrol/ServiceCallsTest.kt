/*
 * Calls the app's services directly against the stub server, then drives the user picker dialog on
 * the main screen. Each service answers through a callback run on the main looper, so every call
 * sets a flag or a value that waitFor polls before the next assertion reads what the call stored.
 * storedEvent from BlockcodeTestCase logs the admin in first and stores the event these calls work
 * on.
 */
package brametra.com.idcontrol

import android.widget.ListView
import brametra.com.idcontrol.blockcode.BlockcodeTestCase
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.event.event.EventService
import brametra.com.idcontrol.event.sector.SectorService
import brametra.com.idcontrol.event.sector.dialog.SectorPickUser
import brametra.com.idcontrol.event.user.service.UserService
import brametra.com.idcontrol.login.service.LoginService
import brametra.com.idcontrol.main.MainActivity
import brametra.com.idcontrol.main.company.CompanyService
import brametra.com.idcontrol.realm.entities.User
import brametra.com.idcontrol.realm.repositories.EventRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Service calls that no screen reaches yet, against the stub server; the user picker dialog. */
class ServiceCallsTest : BlockcodeTestCase() {

    @Test
    fun servicesGetRealAnswers() {
        val event = storedEvent("Pista", "Camarote", codes = 2)

        var done = false
        // Two sectors, each with one sub-sector holding one block of 2 codes, give 2 + 2 = 4 codes
        // once this download fills them into the stored event.
        EventService().codes(event, true) { error -> assertEquals(null, error); done = true }
        waitFor("codes") { done }
        assertEquals(4, event.sectors!!.sumBy { s -> s.subsectors!!.sumBy { it.blockcodes!!.sumBy { b -> b.codes!!.size } } })

        var sectors = listOf<String>()
        SectorService().loadSector(event) { items, _ -> sectors = items.map { it.sector } }
        waitFor("sectors") { sectors.isNotEmpty() }
        assertEquals(listOf("Pista", "Camarote"), sectors)

        var users = listOf<String>()
        // storedEvent gives only the first sector a user, the staff account, so the event has
        // exactly one user.
        UserService().usersByEvent(event) { items, _ -> users = items.map { it.email } }
        waitFor("users") { users.isNotEmpty() }
        assertEquals(listOf(STAFF), users)

        done = false
        CompanyService().events(true) { error -> assertEquals(null, error); done = true }
        waitFor("company events") { done }
        assertEquals(listOf("Festa"), EventRepository().all().map { it.event })

        done = false
        // Logging in with the new password afterwards shows that the change reached the server,
        // not only the local user.
        LoginService().changePassword(2, "nova1234") { error -> assertEquals(null, error); done = true }
        waitFor("password") { done }
        login(STAFF, "nova1234")

        server.stop() // with no network the caller hears of it
        var error: String? = null
        // The error text, not an exception, is how the failure reaches the caller, so the wait
        // ends only on that exact message.
        UserService().usersByEvent(event) { _, text -> error = text }
        waitFor("users error") { error == "Ocorreu um erro" }
    }

    @Test
    fun pickUserDialogAnswersThePickedUser() {
        login()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val users = listOf(User().apply { name = "Ana" }, User().apply { name = "Bruno" })
        var picked: User? = null
        // The picker answers through the lambda, so `picked` is set by the row click, not by the
        // dialog's return.
        SectorPickUser().show(screen.get() as BaseActivity, users) { picked = it }
        val list = dialog(screen.get(), SectorPickUser::class.java).contentView.findViewById<ListView>(R.id.lstPickUser)
        list.performItemClick(row(list, 1), 1, 0)
        assertEquals("Bruno", picked!!.name)

        // turned with the picker open, the screen comes back without it: its users and answer are gone
        SectorPickUser().show(screen.get() as BaseActivity, users) { picked = it }
        // Lets the dialog commit its fragment before the activity is recreated.
        settle()
        assertTrue(screen.recreate().get().supportFragmentManager.fragments.none { it is SectorPickUser })
    }
}
