/*
 * Scans QR codes for a given event and sector, sends each scanned value to CodeService for
 * validation, and updates both the screen and the sector's counters from the answer. Each scan
 * pauses the reader and switches mode to validating. The service callback then increments the
 * repeated, invalid or used count inside a repository transaction and shows the error or the code
 * details. The mode property decides which panel is visible, and the OK button resumes scanning
 * and returns to idle. Scanning is held back for three seconds after start.
 */
package brametra.com.idcontrol.qrcode

import android.media.MediaPlayer
import android.os.Bundle
import android.util.SparseArray
import android.widget.TextView
import com.google.android.gms.vision.barcode.Barcode
import info.androidhive.barcode.BarcodeReader
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_qr_code.*
import brametra.com.idcontrol.BuildConfig
import brametra.com.idcontrol.R
import brametra.com.idcontrol.blockcode.service.CodeService
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.common.setTextAndVisibility
import brametra.com.idcontrol.common.setVisible
import brametra.com.idcontrol.realm.entities.Code
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.entities.Sector
import brametra.com.idcontrol.realm.repositories.SectorRepository

class QRCodeActivity : BaseActivity(), BarcodeReader.BarcodeReaderListener {

    /**
     * Each value maps to exactly one visible panel in the mode setter; valid and invalid also show
     * the OK button that resumes scanning.
     */
    enum class Mode {
        idle,
        validating,
        valid,
        invalid
    }

    private lateinit var event: Event
    private lateinit var sector: Sector

    private val service: CodeService by lazy { CodeService() }
    private val sectorRepository: SectorRepository by lazy { SectorRepository() }
    private val barcodeReader: BarcodeReader? by lazy {
        supportFragmentManager.findFragmentById(R.id.bcScanner) as? BarcodeReader
    }

    override fun layout() = R.layout.activity_qr_code

    override fun start(bundle: Bundle?) {
        // The launching screen must pass both parameters; a missing one throws here through the
        // non-null assertion.
        event = getParameter<Event>("event")!!
        sector = getParameter<Sector>("sector")!!

        title = event.event
        tvEvent.setTextAndVisibility(event.event)

        if (BuildConfig.isDevelopment) {
            // Each tap flips the flag before use, so taps alternate between the two fixed codes,
            // starting with the first because the flag begins true.
            btnSimulate.setOnClickListener {
                isSimulateCorrect = !isSimulateCorrect
                checkCode(if (isSimulateCorrect) "d9658bf2ae87a8b1fd1e6db1d9ed2b84" else "98d85c9fedb3fdc37f800e6d222e72d2")
            }
        } else{
            btnSimulate.setVisible(false)
        }

        btnQrCodeOK.setOnClickListener {
            barcodeReader?.resumeScanning()
            mode = Mode.idle
        }

        // Loading changes may arrive off the UI thread, so mode is set through runOnUiThread.
        service.loading.subscribe { loading -> runOnUiThread { mode = if (loading) Mode.validating else Mode.idle } }

        // Scanning starts only after a short delay
        barcodeReader?.pauseScanning()
        Timer().schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread { barcodeReader?.resumeScanning() }
            }
        }, 3000)
    }

    override fun onBitmapScanned(sparseArray: SparseArray<Barcode>?) = Unit
    override fun onScannedMultiple(barcodes: MutableList<Barcode>?) = Unit
    override fun onScanError(errorMessage: String?) = Unit

    override fun onScanned(barcode: Barcode?) {
        barcode?.displayValue?.let {
            checkCode(it)
        }
    }

    /**
     * Setting mode is what changes the screen, so it must run on the UI thread because it touches
     * views.
     */
    var mode: Mode = Mode.idle
        set(value) {
            field = value
            llQrCodeLoading.setVisible(value == Mode.idle)
            llQrCodeValidating.setVisible(value == Mode.validating)
            llQrCodeApproved.setVisible(value == Mode.valid)
            llQrCodeReproved.setVisible(value == Mode.invalid)
            btnQrCodeOK.setVisible(value == Mode.valid || value == Mode.invalid)
        }

    private fun checkCode(code: String) {
        runOnUiThread {
            // Scanning stays paused until OK is tapped, so a code held in front of the camera is
            // not validated again and again.
            barcodeReader?.pauseScanning()
            mode = Mode.validating
            play(R.raw.beep)

            // Counter updates sit between begin and commit so they are written in one transaction;
            // at most one counter changes per answer, and none when there is no error and codeRead
            // is null.
            service.validate(event, sector, code) { isCounting, codeRead, error ->
                sectorRepository.begin()
                if (error != null) {
                    // An error containing this text counts as a repeated code; every other error
                    // counts as invalid.
                    if (error.contains("validado anteriormente")) {
                        sector.repeated_codes++
                    } else {
                        sector.invalid_codes++
                    }

                    showError(error)
                } else {
                    if (codeRead != null) {
                        // used_codes grows only when the service reports isCounting, but the
                        // details are shown either way.
                        if (isCounting) {
                            sector.used_codes++
                        }

                        showInfo(codeRead)
                    }
                }
                sectorRepository.commit()
            }
        }
    }

    private var isSimulateCorrect = true

    private fun showError(error: String) {
        play(R.raw.access_denied)

        // An error text containing "!doctype" is replaced by a fixed not-found message instead of
        // being shown raw.
        if (error.contains("!doctype")) {
            tvCodeError.text = "Código não encontrado"
        } else {
            tvCodeError.text = error
        }

        mode = Mode.invalid
    }

    private fun showInfo(code: Code?) {
        play(R.raw.success)

        tvSector.putValue("Setor", code?.blockcode?.subsector?.sector?.sector)
        // For simple events the type line is hidden, because putValue passes null on and
        // setTextAndVisibility gets null.
        tvSubsector.putValue("Tipo", if (event.isSimpleEvent) null else code?.blockcode?.subsector?.title)
        tvDate.setTextAndVisibility(event.titleDate())

        mode = Mode.valid
    }

    private fun TextView.putValue(title: String, value: String?) {
        // For example, title "Setor" with value "A" gives "Setor: A"; a null value passes null
        // instead.
        setTextAndVisibility(if (value == null) null else "$title: $value")
    }

    private fun play(resource: Int) {
        MediaPlayer.create(this, resource).apply {
            // Each sound gets its own player, which is released when playback ends.
            setOnCompletionListener { it.release() }
            start()
        }
    }
}
