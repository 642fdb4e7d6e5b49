package brametra.com.idcontrol.login

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import brametra.com.idcontrol.ADMIN
import brametra.com.idcontrol.ADMIN_PASSWORD
import brametra.com.idcontrol.AppTestCase
import brametra.com.idcontrol.R
import brametra.com.idcontrol.main.MainActivity
import brametra.com.idcontrol.splash.SplashActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

class LoginJobsTest : AppTestCase() {

    /** J1: the launcher opens the login after its 3 s; the screen is saved for a person to see. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startOpensLoginScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val login = next(splash, LoginActivity::class.java)
        assertTrue(splash.isFinishing)

        val root = login.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/login.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** J2: good credentials store the user, download events and open the event list. */
    @Test
    fun loginOpensEventList() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.edtEmail, ADMIN)
        type(login, R.id.edtPassword, ADMIN_PASSWORD)
        click(login, R.id.btnLogin)
        val main = next(login, MainActivity::class.java)
        assertEquals("Ana Souza", main.menuHeaderView.findViewById<android.widget.TextView>(R.id.lblName).text)
        assertEquals(ADMIN, main.menuHeaderView.findViewById<android.widget.TextView>(R.id.lblEmail).text)

        // the email is remembered for the next login
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(ADMIN, again.findViewById<android.widget.EditText>(R.id.edtEmail).text.toString())
    }
}
