package brametra.com.idcontrol.main

import android.support.v4.widget.SwipeRefreshLayout
import android.widget.TextView
import brametra.com.idcontrol.R
import brametra.com.idcontrol.STAFF
import brametra.com.idcontrol.STAFF_PASSWORD
import brametra.com.idcontrol.common.mapParameters
import brametra.com.idcontrol.event.EventTestCase
import brametra.com.idcontrol.login.service.LoginService
import brametra.com.idcontrol.qrcode.QRCodeActivity
import brametra.com.idcontrol.realm.entities.Sector
import brametra.com.idcontrol.realm.repositories.EventRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer

class MainJobsTest : EventTestCase() {

    /** Each tab lists the events of its dates; admins get the create buttons but on the past tab; the drawer shows the user. */
    @Test
    fun adminSeesEventsByTabAndHeader() {
        serverEvent("Agora", -1, 2)
        serverEvent("Amanhã", 24, 26)
        serverEvent("Ontem", -26, -24)
        val main = openMain(events = 3)
        val seen = (0..2).map { tab(main, it, R.id.tabBarEvent); rows(list(main)) to shown(main, R.id.btnAddEvent) }
        assertEquals(listOf(listOf("Agora") to true, listOf("Amanhã") to true, listOf("Ontem") to false), seen)

        val header = main.menuHeaderView
        assertEquals(listOf("Ana Souza", "admin@exemplo.com.br", "Exemplo Eventos Ltda"),
                listOf(R.id.lblName, R.id.lblEmail, R.id.lblCompanyName).map { header.findViewById<TextView>(it).text.toString() })

        // turning the screen keeps the session
        val turned = mainController.recreate().get()
        assertTrue(LoginService().isLogged)
        assertEquals("Ana Souza", turned.menuHeaderView.findViewById<TextView>(R.id.lblName).text.toString())
    }

    /** Staff get neither tabs nor create buttons; a tap on their event opens the QR reader on its first sector. */
    @Test
    fun staffOpensQrReaderOfFirstSector() {
        serverEvent("Agora", -1, 2, role = 102)
        val main = openMain(STAFF, STAFF_PASSWORD, 1)
        assertEquals(listOf(false, false, false), listOf(R.id.tabBarEvent, R.id.btnAddEvent, R.id.btnCreateEvent).map { shown(main, it) })
        assertEquals(listOf("Agora"), rows(list(main)))

        tap(list(main), 0)
        val sector = (mapParameters["QRCodeActivity"] as Map<*, *>)["sector"] as Sector
        assertEquals(EventRepository().all()[0].sectors!![0], sector)
        next(main, QRCodeActivity::class.java)
    }

    /** A failed download shows its error over the empty panel; retry, then pull-to-refresh, download again. */
    @Test
    fun retryAndPullToRefreshDownloadAgain() {
        login()
        val port = server.port()
        server.stop()
        val main = showMain()
        assertEquals("Ocorreu um erro", lastAlert())
        assertEquals(listOf(true, false), listOf(R.id.pnlNoEvent, R.id.pnlEvent).map { shown(main, it) })

        server = StubServer.start(port)
        serverEvent("Agora", -1, 2)
        click(main, R.id.btnTryAgain)
        waitFor("retry") { rows(list(main)) == listOf("Agora") }
        assertTrue(shown(main, R.id.pnlEvent))

        serverEvent("Até amanhã", -2, 20)
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(main.findViewById(R.id.srlEvent), "mListener").onRefresh()
        waitFor("refresh") { rows(list(main)) == listOf("Agora", "Até amanhã") }

        server.stop() // editing fetches the event's users and sectors: with no network it says so
        tap(list(main), 0, "Editar")
        assertEquals("Ocorreu um erro", lastAlert())
    }

    /**
     * The menu of a saved, active event opens the QR reader on its first sector; it deactivates the
     * event here and on the server, then deletes it on both after confirming.
     */
    @Test
    fun menuOpensQrReaderDeactivatesThenDeletesEvent() {
        serverEvent("Agora", -1, 2)
        val main = openMain(events = 1)
        tap(list(main), 0)
        assertEquals(listOf("Editar", "QR Code", "Desativar", "Excluir"), menu("QR Code"))
        assertEquals(EventRepository().all()[0].sectors!![0], (mapParameters["QRCodeActivity"] as Map<*, *>)["sector"])
        next(main, QRCodeActivity::class.java)

        tap(list(main), 0, "Desativar")
        waitFor("server") { serverEvents()[0]["isActive"] == false }
        assertFalse(EventRepository().all()[0].isActive)

        tap(list(main), 0)
        assertEquals(listOf("Editar", "Ativar", "Excluir"), menu("Excluir"))
        lastAlert()
        waitFor("delete") { serverEvents().isEmpty() && rows(list(main)).isEmpty() }
        assertEquals(0, EventRepository().all().size)
        assertTrue(shown(main, R.id.pnlNoEvent))
    }
}
