/*
 * Robolectric tests of the launcher, login, password recovery, account and logout flows. Each test
 * builds an activity, acts on its views, then takes the activity it started with next(). The
 * stored session (LoginService.isLogged), the local repositories and the stub server's users and
 * mails are checked after each step. The first test also renders the login screen to
 * target/login.png.
 */
package brametra.com.idcontrol.login

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import brametra.com.idcontrol.ADMIN
import brametra.com.idcontrol.ADMIN_PASSWORD
import brametra.com.idcontrol.AppTestCase
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.main.MainActivity
import brametra.com.idcontrol.splash.SplashActivity
import java.io.File
import android.support.design.widget.NavigationView
import android.support.v7.widget.SwitchCompat
import android.widget.EditText
import android.widget.TextView
import brametra.com.idcontrol.login.service.LoginService
import brametra.com.idcontrol.realm.repositories.EventRepository
import brametra.com.idcontrol.realm.repositories.UserRepository
import brametra.com.idcontrol.user.activity.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

class LoginJobsTest : AppTestCase() {

    /**
     * With no stored session the launcher opens the login after its 3 s; the screen is saved for
     * a person to see.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startOpensLoginScreen() {
        // setup() takes the activity through create, start and resume.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val login = next(splash, LoginActivity::class.java)
        assertTrue(splash.isFinishing)

        val root = login.window.decorView
        // A decor view built under Robolectric has no size, so it is measured and laid out exactly
        // at 480 by 800 before drawing; NATIVE graphics mode makes the drawing produce real
        // pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates the target folder so the output stream does not fail when it is missing.
        File("target").mkdirs()
        // use closes the stream; PNG is lossless, so the quality value of 100 is ignored.
        File("target/login.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** With a stored session, the launcher loads the events and opens the list; with no network, after its tries, it offers a new login. */
    @Test
    fun storedSessionStartsOnEventList() {
        login()
        // With the in-memory user cleared, the launcher has to rely on the stored session.
        user = null // as the app starts anew
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        next(splash, MainActivity::class.java)
        assertTrue(splash.isFinishing)

        // With the server stopped, every download attempt fails.
        server.stop()
        val offline = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The retry panel appears only after the launcher's tries, so it is polled.
        waitFor("the retry panel") { offline.findViewById<View>(R.id.llTryAgain).visibility == View.VISIBLE }
        click(offline, R.id.btnNewLogin)
        next(offline, LoginActivity::class.java)
        // Choosing a new login drops the stored session.
        assertFalse(LoginService().isLogged)
    }

    /** Good credentials store the user, download events and open the event list. */
    @Test
    fun loginOpensEventList() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.edtEmail, ADMIN)
        type(login, R.id.edtPassword, ADMIN_PASSWORD)
        click(login, R.id.btnLogin)
        val main = next(login, MainActivity::class.java)
        assertEquals("Ana Souza", main.menuHeaderView.findViewById<TextView>(R.id.lblName).text)
        assertEquals(ADMIN, main.menuHeaderView.findViewById<TextView>(R.id.lblEmail).text)

        // the email is remembered for the next login
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(ADMIN, again.findViewById<EditText>(R.id.edtEmail).text.toString())
    }

    /** Login checks: email form and password length locally, then the server's refusal. */
    @Test
    fun loginRefusesBadCredentials() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // An email with nothing before the @ fails the local format check.
        type(login, R.id.edtEmail, "@exemplo.com.br")
        type(login, R.id.edtPassword, ADMIN_PASSWORD)
        click(login, R.id.btnLogin)
        assertEquals("Informe o email corretamente", lastAlert())

        type(login, R.id.edtEmail, ADMIN)
        // " 12345 " is 7 characters yet is refused as shorter than 6, so the length check counts
        // the password with its surrounding spaces trimmed, leaving 5.
        type(login, R.id.edtPassword, " 12345 ")
        click(login, R.id.btnLogin)
        assertEquals("A senha deve conter 6 ou mais caracteres", lastAlert())

        // This password passes the local checks, so the refusal comes from the server.
        type(login, R.id.edtPassword, "senhaerrada")
        click(login, R.id.btnLogin)
        assertEquals("Email ou senha inválidos", lastAlert())
        assertFalse(LoginService().isLogged)
        // Drains every started intent until none is left and checks that none targets
        // MainActivity.
        assertTrue(generateSequence { shadowOf(login).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })
    }

    /** A reset code is mailed, checked, and the new password logs in. */
    @Test
    fun recoverAndResetPassword() {
        val recover = Robolectric.buildActivity(RecoverPasswordActivity::class.java).setup().get()
        // An email with no @ is refused locally.
        type(recover, R.id.edtEmail, "admin.exemplo.com.br")
        click(recover, R.id.btnRecover)
        assertEquals("Informe o email corretamente", lastAlert())

        type(recover, R.id.edtEmail, "ninguem@exemplo.com.br")
        click(recover, R.id.btnRecover)
        assertEquals("Email não encontrado na base de dados", lastAlert())

        type(recover, R.id.edtEmail, ADMIN)
        click(recover, R.id.btnRecover)
        val reset = next(recover, ResetPasswordActivity::class.java)
        assertEquals(ADMIN, reset.email)
        // The six-digit reset code is taken from the last mail the stub server holds for ADMIN.
        val code = Regex("\\d{6}").find(server.mails().last { it.to == ADMIN }.body)!!.value

        // "123" has 3 characters, so the length check fails.
        type(reset, R.id.edtCode, "123")
        click(reset, R.id.btnReset)
        assertEquals("O código possui 6 caracteres", lastAlert())

        type(reset, R.id.edtCode, code)
        type(reset, R.id.edtPassword, "novasenha")
        type(reset, R.id.edtRepeatPassword, "outrasenha")
        click(reset, R.id.btnReset)
        assertEquals("As senhas informadas precisam ser iguais", lastAlert())

        type(reset, R.id.edtRepeatPassword, "novasenha")
        click(reset, R.id.btnReset)
        assertEquals("Senha alterada com sucesso!", lastAlert())
        // Logging in with the new password shows that the change reached the server.
        login(ADMIN, "novasenha")
    }

    /** The account screen renames the user (and its password); log out clears all. */
    @Test
    fun accountAndLogout() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = main.findViewById<NavigationView>(R.id.navigation_view)
        // The account screen is opened through the drawer's menu item.
        drawer.menu.performIdentifierAction(R.id.account, 0)
        val account = next(main, UserActivity::class.java)
        assertEquals(ADMIN, account.findViewById<TextView>(R.id.tvUserEmail).text.toString())

        type(account, R.id.edtUserName, "Ana Maria Souza")
        // Turning the switch on makes the password fields count in the save.
        account.findViewById<SwitchCompat>(R.id.chkChangePassword).isChecked = true
        type(account, R.id.edtPassword, "outra123")
        // The repeat differs by its last character, so the equality check refuses it.
        type(account, R.id.edtRepeatPassword, "outra12")
        click(account, R.id.btnUserSave)
        assertEquals("As senhas informadas precisam ser iguais", lastAlert())

        type(account, R.id.edtRepeatPassword, "outra123")
        click(account, R.id.btnUserSave)
        assertEquals("Dados atualizados com sucesso!", lastAlert())
        // The open main activity's header shows the new name.
        assertEquals("Ana Maria Souza", main.menuHeaderView.findViewById<TextView>(R.id.lblName).text)
        login(ADMIN, "outra123")

        drawer.menu.performIdentifierAction(R.id.logout, 0)
        // The logout asks for confirmation, which this lastAlert call takes.
        lastAlert()
        next(main, LoginActivity::class.java)
        assertTrue(main.isFinishing)
        assertFalse(LoginService().isLogged)
        // Logout also empties the local user and event stores.
        assertTrue(UserRepository().all().isEmpty())
        assertTrue(EventRepository().all().isEmpty())
    }
}
