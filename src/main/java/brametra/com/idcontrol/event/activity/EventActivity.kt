/*
 * Creates or edits an event through three tabbed fragments, for event data, sectors and users, and
 * each fragment gets a back-reference to this activity. start reads an optional Event parameter,
 * sets the title for a new or an edited event, builds the pager and mirrors the service's loading
 * stream onto the loading indicator. The save menu command validates the fields in a fixed order
 * and, on the first gap, alerts and moves to the tab holding it. Otherwise saveEvent writes the
 * form into the repository and the result goes to eventService.store. Leaving through back or
 * beforeClose writes the form again only for an existing event whose mustSave is set.
 */
package brametra.com.idcontrol.event.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import kotlinx.android.synthetic.main.activity_event.*

import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.common.adjustTime
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.event.event.EventDataFragment
import brametra.com.idcontrol.event.event.EventService
import brametra.com.idcontrol.event.sector.EventSectorFragment
import brametra.com.idcontrol.event.user.fragment.EventUserFragment
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.entities.User

class EventActivity : BaseActivity() {

    /**
     * Lazy single instances, so the pager adapter and the validation in onSave read the same
     * fragment objects.
     */
    private val eventDataFragment: EventDataFragment by lazy {EventDataFragment()}
    private val eventSectorFragment: EventSectorFragment by lazy {EventSectorFragment()}
    private val eventUserFragment: EventUserFragment by lazy {EventUserFragment()}

    private val eventService: EventService by lazy {EventService()}
    var event: Event? = null

    var emitter: ObservableEmitter<Boolean>? = null
    /**
     * Observable.create runs subscribe once per subscriber, so emitter holds only the latest
     * subscriber's emitter. It stays null until someone subscribes.
     */
    val observerEvent = Observable.create(object : ObservableOnSubscribe<Boolean> {
        override fun subscribe(push: ObservableEmitter<Boolean>) {
            emitter = push
        }
    })

    var emitterUser: ObservableEmitter<List<User>>? = null
    /**
     * Same pattern as observerEvent: emitterUser points at the most recent subscriber only.
     */
    val observerUsers = Observable.create(object : ObservableOnSubscribe<List<User>> {
        override fun subscribe(push: ObservableEmitter<List<User>>) {
            emitterUser = push
        }
    })

    override fun layout(): Int = R.layout.activity_event

    override fun start(bundle: Bundle?) {

        // A null result means a new event is being created.
        event = getParameter<Event>()
        title = if (event == null) "Novo Evento" else "Editar Evento"

        setupViewPager()
        setupEvent()

        eventService.loading.subscribe {
            showHideLoading(isShow = it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_commands, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun beforeClose() {
        checkSaveEvent()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.mnuSave) {
            onSave()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    private fun setupViewPager() {

        // The back-references are set before the fragments are handed to the adapter.
        eventDataFragment.eventActivity = this
        eventSectorFragment.eventActivity = this
        eventUserFragment.eventActivity = this

        val adapter = EventViewPagerAdapter(supportFragmentManager)
        adapter.add(eventDataFragment, "Evento")
        adapter.add(eventSectorFragment, "Setores")
        adapter.add(eventUserFragment, "Usuários")

        this.viewPager.adapter = adapter
        tabBar.setupWithViewPager(viewPager)
    }

    private fun setupEvent() {
    }

    /**
     * The page index follows the adapter order: 0 is event data, 1 is sectors and 2 is users.
     */
    fun alertAtPage(message: String, page: Int = 0) {
        alert(message)
        if (this.viewPager.currentItem != page)
            this.viewPager.setCurrentItem(page, true)
    }

    private fun onSave() {

        // Only the first failing check alerts. For example, with a name and a date but no start
        // time, the start-time message is shown on page 0.
        if (eventDataFragment.eventName.isEmpty()) {
            alertAtPage("É necessário informar o nome do evento")

        } else if (eventDataFragment.date == null) {
            alertAtPage("É necessário informar a data inicial do evento")

        } else if (eventDataFragment.startTime == null) {
            alertAtPage("É necessário informar a hora de início do evento")

        } else if (eventDataFragment.endDate == null) {
            alertAtPage("É necessário informar a data final do evento")

        } else if (eventDataFragment.endTime == null) {
            alertAtPage("É necessário informar a hora final do evento")

        } else if ((event?.sectors?.filter { it.user == null } ?: listOf()).isNotEmpty()) {
            alertAtPage("É necessário informar os usuários dos setores", 1)

        } else {
            // saveEvent commits locally before store runs. The callback shows the error message,
            // or the success text when there is none.
            eventService.store(saveEvent()) { _, errorMessage ->
                alert(errorMessage ?: "Dados salvos!")
            }
        }
    }

    override fun onBackPressed() {

        checkSaveEvent()
        super.onBackPressed()
    }

    fun checkSaveEvent() {
        // A new event, where event is null, is not written by this path.
        if (event != null && event?.mustSave == true)
            saveEvent()
    }

    fun saveEvent(): Event {

        // Every field write below happens between begin and commit. When event is null, a new
        // record with an id is created inside that transaction.
        eventService.repository.begin()
        val item = event ?: eventService.repository.createWithId()

        item.company = user?.currentCompany()
        item.event = eventDataFragment.eventName

        // When a time is also set, adjustTime(time) is applied to the date before it is stored.
        // With no date, startDate keeps its previous value.
        eventDataFragment.date?.let { date ->

            eventDataFragment.startTime?.let { time ->
                date.adjustTime(time)
            }

            item.startDate = date
        }

        // Same handling as the start date, using endDate and endTime.
        eventDataFragment.endDate?.let { date ->

            eventDataFragment.endTime?.let { time ->
                date.adjustTime(time)
            }

            item.endDate = date
        }

        item.zipCode = eventDataFragment.zipCode
        item.address = eventDataFragment.address
        item.neighborhood = eventDataFragment.neighborhood
        item.city = eventDataFragment.city
        item.state = eventDataFragment.state
        item.zipCode = eventDataFragment.zipCode
        item.contact = eventDataFragment.contact
        item.email = eventDataFragment.email
        // Setting mustSave makes later calls to checkSaveEvent rewrite this event when the screen
        // is left.
        item.mustSave = true

        eventService.repository.commit()

        return item
    }
}
