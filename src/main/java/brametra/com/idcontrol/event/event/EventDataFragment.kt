/*
 * Binds an event form to the event supplied by the base class and exposes the trimmed field texts
 * and chosen dates for other code to read. On start it wires the picker and postal-code lookup
 * buttons, then fills the fields from an existing event or turns the simple-event switch on for a
 * new one. Each date and time property writes formatted text to its field when set, so the fields
 * always mirror the properties. Toggling the simple-event switch saves the flag through the
 * repository and pushes the new state to the activity's emitter.
 */
package brametra.com.idcontrol.event.event

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import java.util.Date
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.CepService
import brametra.com.idcontrol.common.DatePickerFragment
import brametra.com.idcontrol.common.TimePickerFragment
import brametra.com.idcontrol.common.brDate
import brametra.com.idcontrol.common.brTime
import brametra.com.idcontrol.common.textTrimmed
import brametra.com.idcontrol.common.setVisible
import brametra.com.idcontrol.event.base.BaseEventFragment
import brametra.com.idcontrol.realm.repositories.EventRepository

class EventDataFragment: BaseEventFragment() {
    override fun layout(): Int = R.layout.fragment_event_data

    override fun start(savedInstanceState: Bundle?) {

        // Listeners are wired before the fields are filled; filling goes through the property
        // setters, which only need mainView.
        createEvents()

        val view = mainView
        val sEvent = event
        if (sEvent != null) {
            view.findViewById<EditText>(R.id.edtEvent).setText(sEvent.event)
            // One stored start Date feeds both the date and the start-time property; brDate and
            // brTime show different parts of it in each field. The end pair works the same way.
            date = sEvent.startDate
            startTime = sEvent.startDate
            endDate = sEvent.endDate
            endTime = sEvent.endDate
            view.findViewById<EditText>(R.id.edtCEP).setText(sEvent.zipCode)
            view.findViewById<EditText>(R.id.edtAddress).setText(sEvent.address)
            view.findViewById<EditText>(R.id.edtNeighborhood).setText(sEvent.neighborhood)
            view.findViewById<EditText>(R.id.edtCity).setText(sEvent.city)
            view.findViewById<EditText>(R.id.edtState).setText(sEvent.state)
            view.findViewById<EditText>(R.id.edtContato).setText(sEvent.contact)
            view.findViewById<EditText>(R.id.edtEmail).setText(sEvent.email)
            view.findViewById<SwitchCompat>(R.id.chkIsSimpleEvent).isChecked = sEvent.isSimpleEvent
        }


        // The switch is set in code here, so the click listener below does not fire and nothing is
        // saved.
        if (event == null) {
            view.findViewById<SwitchCompat>(R.id.chkIsSimpleEvent).isChecked = true
        }
        view.findViewById<SwitchCompat>(R.id.chkIsSimpleEvent).setOnClickListener {
            runOnEvent { e ->
                repository.begin()
                e.isSimpleEvent = view.findViewById<SwitchCompat>(R.id.chkIsSimpleEvent).isChecked
                e.updateMustSave()
                repository.commit()
            }

            // This sits outside runOnEvent, so the emitter receives the switch state even if that
            // block does not run.
            eventActivity?.emitter?.onNext(view.findViewById<SwitchCompat>(R.id.chkIsSimpleEvent).isChecked)
        }

        // The isLoading setter changes views, so each value is applied on the UI thread through
        // the activity.
        cepService.loading.subscribe { loading ->
            eventActivity?.runOnUiThread { isLoading = loading }
        }
    }

    private fun createEvents() {
        // If fragmentManager is null, none of the buttons get listeners. Inside apply, this is the
        // manager passed to each picker.
        fragmentManager?.apply {
            val lview = mainView
            lview.findViewById<Button>(R.id.btnPickDate).setOnClickListener {
                DatePickerFragment().open(this, date) {
                    date = it
                    // When no end date exists yet, picking a start date seeds it with a separate
                    // copy, so the two properties never share one Date object.
                    if (endDate == null) endDate = Date(it.time)
                }
            }
            lview.findViewById<Button>(R.id.btnPickStartTime).setOnClickListener {
                // With no start time yet, the picker opens at the current time.
                TimePickerFragment().open(this, startTime ?: Date()) {
                    startTime = it
                }
            }
            lview.findViewById<Button>(R.id.btnPickEndDate).setOnClickListener {
                // The end-date picker also receives the start date.
                DatePickerFragment().open(this, endDate, date) {
                    endDate = it
                }
            }
            lview.findViewById<Button>(R.id.btnPickEndTime).setOnClickListener {
                TimePickerFragment().open(this, endTime) {
                    endTime = it
                }
            }
            lview.findViewById<Button>(R.id.btnCep).setOnClickListener {
                eventActivity?.closeKeyboard()
                // The lookup gets the untrimmed field text. A null result passes null to setText,
                // which clears all four address fields.
                cepService.request(lview.findViewById<EditText>(R.id.edtCEP).text.toString()){ cepAddress ->
                    lview.findViewById<EditText>(R.id.edtAddress).setText(cepAddress?.logradouro)
                    lview.findViewById<EditText>(R.id.edtNeighborhood).setText(cepAddress?.bairro)
                    lview.findViewById<EditText>(R.id.edtCity).setText(cepAddress?.localidade)
                    lview.findViewById<EditText>(R.id.edtState).setText(cepAddress?.uf)
                }
            }
        }
    }

    /**
     * While loading, the lookup button is hidden and the progress bar is shown; they swap back
     * when loading ends.
     */
    var isLoading: Boolean = false
        set(value) {
            field = value
            setVisible(mainView.findViewById<Button>(R.id.btnCep), !value)
            setVisible(mainView.findViewById<ProgressBar>(R.id.pbCep), value)
        }

    /**
     * This getter and the text getters below look up their view and trim its text on every read.
     */
    val eventName: String
        get() = mainView.findViewById<EditText>(R.id.edtEvent).textTrimmed

    var date: Date? = null
        set(value) {
            field = value
            mainView.findViewById<EditText>(R.id.edtDate).setText(value?.brDate())
        }

    var startTime: Date? = null
        set(value) {
            field = value
            mainView.findViewById<EditText>(R.id.edtStartTime).setText(value?.brTime())
        }

    var endDate: Date? = null
        set(value) {
            field = value
            mainView.findViewById<EditText>(R.id.edtEndDate).setText(value?.brDate())
        }

    var endTime: Date? = null
        set(value) {
            field = value
            mainView.findViewById<EditText>(R.id.edtEndTime).setText(value?.brTime())
        }

    val address: String
        get() = mainView.findViewById<EditText>(R.id.edtAddress).textTrimmed

    val neighborhood: String
        get() = mainView.findViewById<EditText>(R.id.edtNeighborhood).textTrimmed


    val city: String
        get() = mainView.findViewById<EditText>(R.id.edtCity).textTrimmed


    val state: String
        get() = mainView.findViewById<EditText>(R.id.edtState).textTrimmed


    val zipCode: String
        get() = mainView.findViewById<EditText>(R.id.edtCEP).textTrimmed


    val contact: String
        get() = mainView.findViewById<EditText>(R.id.edtContato).textTrimmed


    val email: String
        get() = mainView.findViewById<EditText>(R.id.edtEmail).textTrimmed


    /**
     * Created on first use, which is the loading subscription in start.
     */
    private val cepService: CepService by lazy { CepService() }

    private val repository: EventRepository by lazy { EventRepository() }
}
