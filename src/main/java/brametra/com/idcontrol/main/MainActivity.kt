/*
 * Lists the user's events in one list split by tab into active, future and past, using each
 * event's start and end dates, and turns taps into a popup menu or a direct jump to the QR code
 * screen. The eventMode setter is the one place a tab change takes effect: it adjusts the
 * empty-state text and create buttons, then reloads the adapter, whose filter lambda reads
 * eventMode on every pass. Events reach the list through regenerate, which asks loginService for
 * them and replaces the adapter contents. The loading streams of both services drive the spinners.
 * The drawer offers account and logout, and a screen that is closing also ends the session.
 */
package brametra.com.idcontrol.main

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import io.reactivex.disposables.Disposable
import java.util.Date
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.common.mainActivity
import brametra.com.idcontrol.common.setVisible
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.common.userObserver
import brametra.com.idcontrol.event.activity.EventActivity
import brametra.com.idcontrol.event.adapter.EventAdapter
import brametra.com.idcontrol.event.event.EventService
import brametra.com.idcontrol.login.LoginActivity
import brametra.com.idcontrol.login.service.LoginService
import brametra.com.idcontrol.qrcode.QRCodeActivity
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.user.activity.UserActivity

class MainActivity : BaseActivity() {
    private val loginService by lazy { LoginService() }
    private val presenter by lazy { MainPresenter() }
    private val eventService by lazy { EventService() }

    /**
     * Which tab is shown. The default matches tab position 0 in the tab listener. Every assignment
     * runs the setter, even for the same value.
     */
    var eventMode = EventMode.active
        set(value) {
            field = value
            // Create buttons show only for admins or when no user is loaded, and never on the past
            // tab. In this branch isPast is always false, because value is not past.
            if (value != EventMode.past) {
                if (user == null || user!!.isAdmin()) {
                    findViewById<TextView>(R.id.tvNoEvent).text = "Você não possui nenhum evento.\nCadastre um novo evento no botão abaixo:"
                    setVisible(findViewById<Button>(R.id.btnCreateEvent), true)
                    setVisible(findViewById<FloatingActionButton>(R.id.btnAddEvent), true)
                    eventAdapter.isPast = value == EventMode.past
                    eventAdapter.reload()
                    return
                }
            }

            // Reached for the past tab or for any non-admin user: plain empty text and no create
            // buttons.
            findViewById<TextView>(R.id.tvNoEvent).text = "Você não possui nenhum evento."
            setVisible(findViewById<Button>(R.id.btnCreateEvent), false)
            setVisible(findViewById<FloatingActionButton>(R.id.btnAddEvent), false)
            eventAdapter.isPast = value == EventMode.past
            eventAdapter.reload()
        }

    override fun layout() = R.layout.activity_main

    private val eventAdapter by lazy {
        EventAdapter()
    }

    override fun start(savedInstanceState: Bundle?) {
        title = if (user != null && user!!.isAdmin()) "ID Control" else "ID Control - QR Code"
        // Publishes this instance through the shared mainActivity reference, which onDestroy
        // clears.
        mainActivity = this
        observers()

        eventAdapter.emptyView = findViewById(R.id.pnlNoEvent)
        eventAdapter.itemsView = findViewById(R.id.pnlEvent)
        // Only admins get an active adapter. With no user this is false, although the create
        // buttons below still show.
        eventAdapter.isActive = if (user != null) { user!!.isAdmin() } else { false }

        findViewById<ListView>(R.id.lstEvents).adapter = eventAdapter
        // Events with a missing date never match. An event that ended yesterday is past, one that
        // starts tomorrow is future, and one that started yesterday and ends tomorrow is active.
        eventAdapter.filter {
            when (eventMode) {
                EventMode.past -> {
                    it.endDate?.before(Date()) ?: false
                }
                EventMode.future -> {
                    it.startDate?.after(Date()) ?: false
                }
                else -> {
                    val today = Date()
                    val startDate = it.startDate
                    val endDate = it.endDate
                    // Both bounds are exclusive, so an event is not active at the exact instant of
                    // its start or end.
                    startDate != null &&
                            endDate != null &&
                            today.after(startDate) &&
                            today.before(endDate)
                }
            }
        }

        findViewById<ListView>(R.id.lstEvents).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // position counts rows of the filtered list, not the full event list, so the event
                // must come from filteredItems.
                showMenu(view.findViewById(R.id.btnEventMore), eventAdapter.filteredItems[position])
            }
        }

        findViewById<TabLayout>(R.id.tabBarEvent).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Maps tab position to mode. This order must match the tabs in the layout: 0
                // active, 1 future, 2 past.
                eventMode = listOf(EventMode.active, EventMode.future, EventMode.past)[tab.position]
            }

        })

        findViewById<Button>(R.id.btnTryAgain).setOnClickListener {
            regenerate(true)
        }
        // While loginService is loading, tab switching is blocked and the try-again button gives
        // way to a progress bar. Both are restored when it emits false.
        loginService.loading.subscribe {
            runOnUiThread {
                findViewById<TabLayout>(R.id.tabBarEvent).isEnabled = !it
                findViewById<SwipeRefreshLayout>(R.id.srlEvent).isRefreshing = it
                setVisible(findViewById<Button>(R.id.btnTryAgain), !it)
                setVisible(findViewById<ProgressBar>(R.id.pbTryAgain), it)
            }
        }
        eventService.loading.subscribe {
            runOnUiThread {
                showHideLoading(it)
            }
        }

        // Pull-to-refresh and try-again both force a download, unlike the refresh in onResume.
        findViewById<SwipeRefreshLayout>(R.id.srlEvent).setOnRefreshListener {
            regenerate(true)
        }

        // Non-admin users get no create buttons and no tab bar, so no tab listener ever changes
        // eventMode from its default.
        if (user == null || user!!.isAdmin()) {
            findViewById<FloatingActionButton>(R.id.btnAddEvent).setOnClickListener {
                edit(null)
            }
            findViewById<Button>(R.id.btnCreateEvent).setOnClickListener {
                edit(null)
            }
        } else {
            setVisible(findViewById<FloatingActionButton>(R.id.btnAddEvent), false)
            setVisible(findViewById<Button>(R.id.btnCreateEvent), false)
            findViewById<TextView>(R.id.tvNoEvent).text = "Você não possui nenhum evento."
            setVisible(findViewById<TabLayout>(R.id.tabBarEvent), false)
        }
    }

    private fun observers() {
        // Each emission is moved onto the UI thread before it is passed to showHideLoading with a
        // fixed message.
        eventService.observable.subscribe {
            runOnUiThread {
                    showHideLoading(it, "Obtendo códigos..."
                )
            }
        }
    }

    private fun showMenu(view: ImageView, event: Event) {
        // Events on the past tab offer no actions.
        if (eventMode == EventMode.past) return

        // Admins, a missing user and the future tab get the menu. A non-admin on the active tab
        // goes straight to the QR codes.
        if (user == null || user!!.isAdmin() || eventMode != EventMode.active) {
            val popup = PopupMenu(this, view)
            val inflater = popup.menuInflater
            inflater.inflate(R.menu.menu_event, popup.menu)
            // Items are addressed by position, so this relies on the item order in menu_event.
            // Item 1 shows only for a saved, active event, and item 2 is labelled by the event's
            // current state.
            popup.menu.getItem(1).isVisible = event.event_id > 0 && event.isActive
            popup.menu.getItem(2).title = if (event.isActive) "Desativar" else "Ativar"

            popup.setOnMenuItemClickListener({ item ->
                when (item.itemId) {
                    R.id.mnuEventEdit -> {
                        edit(event)
                    }
                    R.id.mnuEventQrCode -> {
                        getQRCodes(event)
                    }
                    R.id.mnuEventActive -> {
                        toggleActivation(event)
                    }
                    R.id.mnuEventDelete -> {
                        delete(event)
                    }
                }

                // Returning true marks every click as handled, including ids not matched above.
                true
            })
            popup.show()
        } else {
            getQRCodes(event)
        }
    }

    private fun getQRCodes(event: Event) {
        val sectors = event.sectors
        if (sectors != null) {
            // Only the first sector is passed on. If sectors is null or empty, nothing opens.
            sectors.firstOrNull()?.let { sector ->
                runActivity(QRCodeActivity::class, mapOf("event" to event, "sector" to sector))
            }
        }
    }

    private fun toggleActivation(event: Event) {
        // Only reload is called afterwards, not regenerate, so no new event list is requested from
        // loginService.
        eventService.toggleActivate(event) {
            eventAdapter.reload()
        }

    }

    private fun delete(event: Event) {
        confirm("Excluir este evento?") {
            if (it) {
                // After deletion the list is fetched again without forcing a download.
                eventService.delete(event)   {
                    regenerate()
                }
            }
        }
    }

    internal val menuHeaderView
        get() = findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0)

    override fun manageToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer), findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)

        findViewById<DrawerLayout>(R.id.drawer).addDrawerListener(toggle)
        // Brings the drawer icon in line with the drawer's current open or closed state.
        toggle.syncState()

        findViewById<NavigationView>(R.id.navigation_view).setNavigationItemSelectedListener { menuItem: MenuItem ->
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()

            processMenu(menuItem.itemId)
            // Returning false leaves the tapped item unselected in the drawer.
            false
        }

        // Kept so that onDestroy can dispose it. Each emitted user rewrites the drawer header.
        userSubscription = userObserver.subscribe {
            runOnUiThread {
                menuHeaderView.findViewById<TextView>(R.id.lblName).text = it.name
                menuHeaderView.findViewById<TextView>(R.id.lblEmail).text = it.email
                menuHeaderView.findViewById<TextView>(R.id.lblCompanyName).text = it.currentCompany()?.company
            }
        }
        if (user != null) {
            // Pushes the user already loaded, so the header is filled at once rather than on the
            // next change.
            userObserver.onNext(user!!)
        }
    }

    private fun edit(event: Event?) {
        if (event != null) {
            // An existing event needs its users and sectors loaded first. On an error the alert is
            // shown and the editor does not open.
            eventService.usersAndSectors(event) { error ->
                if (error != null) alert(error) else runActivity(EventActivity::class, event)
            }
        } else {
            runActivity(EventActivity::class)
        }
    }

    private fun regenerate(isForceDownload: Boolean = false) {
        // On an error the adapter keeps its previous items. On success they are replaced as a
        // whole.
        loginService.events(isForceDownload) { events, error ->
            if (error != null) {
                alert(error)
            } else {
                eventAdapter.replace(events)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every return to this screen, for example after the editor closes, without
        // forcing a download.
        regenerate()
    }

    override fun processMenu(itemId: Int) {
        when (itemId) {
            R.id.account -> {
                runActivity(UserActivity::class)
            }
            R.id.logout -> {
                logout()
            }
        }
    }

    private fun logout() {
        confirm("Sair do App?") {
            if (it) {
                presenter.logout()
                // The session is ended before the login screen is opened.
                runActivity(LoginActivity::class, isFinishCurrentActivity = true)
            }
        }
    }

    private var userSubscription: Disposable? = null

    override fun onDestroy() {
        // Only a screen that closes ends the session; one destroyed to be recreated keeps it.
        if (isFinishing) presenter.logout()
        userSubscription?.dispose()
        // Clears the shared reference only if it still points here, so a newer instance that took
        // it is left alone.
        if (mainActivity == this) mainActivity = null

        super.onDestroy()
    }

    /**
     * Declaration order differs from tab order. The tab listener maps positions through its own
     * explicit list, so this order does not matter there.
     */
    enum class EventMode {
        past,
        active,
        future
    }
}
