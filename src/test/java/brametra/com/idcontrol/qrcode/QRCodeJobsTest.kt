package brametra.com.idcontrol.qrcode

import android.view.View
import brametra.com.idcontrol.R
import brametra.com.idcontrol.STAFF
import brametra.com.idcontrol.STAFF_PASSWORD
import brametra.com.idcontrol.blockcode.BlockcodeTestCase
import brametra.com.idcontrol.blockcode.service.CodeService
import brametra.com.idcontrol.common.mapParameters
import brametra.com.idcontrol.common.parseDate
import brametra.com.idcontrol.login.LoginActivity
import brametra.com.idcontrol.main.MainActivity
import brametra.com.idcontrol.main.MainPresenter
import brametra.com.idcontrol.realm.entities.Code
import brametra.com.idcontrol.realm.entities.Sector
import brametra.com.idcontrol.realm.repositories.SectorRepository
import info.androidhive.barcode.BarcodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer

class QRCodeJobsTest : BlockcodeTestCase() {
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun listen() = ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }

    /** The sounds started since the last call. */
    private fun sounds() = players.filter { it.state != ShadowMediaPlayer.State.PREPARED }.map { it.sourceResId }.also { players.clear() }

    private val QRCodeActivity.reader get() = supportFragmentManager.findFragmentById(R.id.bcScanner) as BarcodeReader

    /** Holds [code] before the camera until it is read, then waits for the server's answer. */
    private fun QRCodeActivity.read(code: String): View {
        waitFor("scanning") { reader.scan(code); mode != QRCodeActivity.Mode.idle }
        waitFor("answer") { mode == QRCodeActivity.Mode.valid || mode == QRCodeActivity.Mode.invalid }
        settle()
        // the panel stays up after the loading state has ended
        val panel = findViewById<View>(if (mode == QRCodeActivity.Mode.valid) R.id.llQrCodeApproved else R.id.llQrCodeReproved)
        assertTrue(panel.isShown && findViewById<View>(R.id.btnQrCodeOK).isShown)
        return panel
    }

    private fun Sector.counters() = listOf(used_codes, invalid_codes, repeated_codes)

    /** The gate user opens the reader from the event list; a code passes once, is then repeated; an unknown one is refused. */
    @Test
    fun gateValidatesCodes() {
        val event = storedEvent(codes = 1, simple = false)
        val block = event.block
        val code = serverCodes(block).keys.single()
        val sectorId = event.sector.sector_id
        MainPresenter().logout() // the admin leaves the device to the gate user

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.edtEmail, STAFF)
        type(login, R.id.edtPassword, STAFF_PASSWORD)
        click(login, R.id.btnLogin)
        val main = next(login, MainActivity::class.java)
        tap(main.findViewById(R.id.lstEvents), 0)
        val qr = next(main, QRCodeActivity::class.java)
        val sector = SectorRepository().find("sector_id", sectorId)!!
        qr.reader.scan(code)
        assertEquals(QRCodeActivity.Mode.idle, qr.mode) // scanning starts paused

        val approved = qr.read(code)
        assertEquals("Setor: Pista", text(approved, R.id.tvSector))
        assertEquals("Tipo: Pista VIP", text(approved, R.id.tvSubsector))
        assertEquals(listOf(1, 0, 0), sector.counters())
        assertEquals(listOf(R.raw.beep, R.raw.success), sounds())
        // the code keeps the use date the server gave it
        assertEquals((serverItems(block).single()["useCodeDate"] as String).parseDate(), CodeService().repository.find("code", code)!!.useCodeDate)

        click(qr, R.id.btnQrCodeOK)
        assertEquals(QRCodeActivity.Mode.idle, qr.mode)
        assertTrue(text(qr.read(code), R.id.tvCodeError)!!.startsWith("Código validado anteriormente em "))
        assertEquals(listOf(1, 0, 1), sector.counters())
        assertEquals(listOf(R.raw.beep, R.raw.access_denied), sounds())

        click(qr, R.id.btnQrCodeOK)
        assertEquals("Código não encontrado", text(qr.read("0123456789abcdef0123456789abcdef"), R.id.tvCodeError))
        assertEquals(listOf(1, 1, 1), sector.counters())
        assertEquals(listOf(R.raw.beep, R.raw.access_denied), sounds())
    }

    /** A code of another sector, read where every sector may enter, passes uncounted; a simple event shows no type. */
    @Test
    fun otherSectorPassesUncounted() {
        val event = storedEvent("Pista", "Camarote", allAccess = true)
        val code = serverCodes(event.sectors!![1].subsectors!!.first().blockcodes!!.first()).keys.first()
        // Starts mid-way: the reader as the event list opens it, on the first sector (its parameters set here).
        mapParameters["QRCodeActivity"] = mapOf("event" to event, "sector" to event.sector)
        val qr = Robolectric.buildActivity(QRCodeActivity::class.java).setup().get()

        val approved = qr.read(code)
        assertEquals("Setor: Camarote", text(approved, R.id.tvSector))
        assertNull(text(approved, R.id.tvSubsector))
        assertEquals(listOf(0, 0, 0), event.sector.counters())
    }

    /** Server rule: a code deactivated as the codes list does it is refused at the gate, counted invalid. */
    @Test
    fun deactivatedCodeIsRefused() {
        val event = storedEvent()
        val service = CodeService()
        var codes = listOf<Code>()
        service.regenerate(event.block) { items, _ -> codes = items }
        waitFor("codes") { codes.isNotEmpty() }
        var done = false
        service.toggleActivation(codes.first()) { done = it == null }
        waitFor("deactivation") { done }
        mapParameters["QRCodeActivity"] = mapOf("event" to event, "sector" to event.sector)
        val qr = Robolectric.buildActivity(QRCodeActivity::class.java).setup().get()

        assertEquals("Código desativado", text(qr.read(codes.first().code), R.id.tvCodeError))
        assertEquals(listOf(0, 1, 0), event.sector.counters())
    }
}
