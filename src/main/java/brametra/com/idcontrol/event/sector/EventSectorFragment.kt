/*
 * Shows an event's sectors in a list and lets the user create, edit, activate or deactivate and
 * delete sectors and their subsectors, assign users to them and generate block codes, all through
 * popup menus. start wires the adapter and buttons and then calls regenerate, which rebuilds the
 * adapter's items from event.sectors in one of two shapes chosen by the simple-event flag. Edits
 * change entities between a repository begin and commit, then refresh the view with regenerate
 * when rows may be added or removed, or with adapter.reload when only row content changes. The
 * users list and the simple-event mode follow updates that eventActivity publishes through
 * observerUsers and observerEvent.
 */
package brametra.com.idcontrol.event.sector

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.PopupMenu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import brametra.com.idcontrol.R
import brametra.com.idcontrol.blockcode.activity.BlockcodeActivity
import brametra.com.idcontrol.blockcode.service.BlockcodeService
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.event.base.BaseEventFragment
import brametra.com.idcontrol.event.sector.dialog.CodeDialog
import brametra.com.idcontrol.event.sector.dialog.SectorDialog
import brametra.com.idcontrol.event.sector.dialog.SubsectorDialog
import brametra.com.idcontrol.event.user.dialog.UserDialog
import brametra.com.idcontrol.event.user.service.CompanyUserService
import brametra.com.idcontrol.realm.entities.Sector
import brametra.com.idcontrol.realm.entities.Subsector
import brametra.com.idcontrol.realm.entities.User
import brametra.com.idcontrol.realm.repositories.SectorRepository
import brametra.com.idcontrol.realm.repositories.SubsectorRepository

class EventSectorFragment : BaseEventFragment() {

    /**
     * The adapter holds a mix of Sector and Subsector items, and its isSimpleEvent flag is the
     * only place where the fragment's display mode is stored.
     */
    private val adapter: SectorAdapter by lazy {
        SectorAdapter()
    }

    internal val service: SectorService by lazy {
        SectorService()
    }

    /**
     * Obtained from the service rather than built here, so repository work in this fragment goes
     * through the object that SectorService exposes.
     */
    internal val repository: SectorRepository by lazy {
        service.repository
    }

    internal val subsectorService: SubsectorService by lazy {
        SubsectorService()
    }

    internal val subsectorRepository: SubsectorRepository by lazy {
        subsectorService.repository
    }

    private val blockcodeService: BlockcodeService by lazy {
        BlockcodeService()
    }

    private val companyUserService: CompanyUserService by lazy {
        CompanyUserService()
    }

    /**
     * Filled once in start from the current company, then replaced in place on each observerUsers
     * update, so the list reference never changes.
     */
    val users: MutableList<User> = mutableListOf()

    override fun layout(): Int {
        return R.layout.fragment_event_sector
    }

    private fun isSimpleEvent(): Boolean {
        return adapter.isSimpleEvent
    }

    /**
     * Wrapped in runOnUiThread because it is also called from the observerEvent subscription, and
     * it calls regenerate because the list shape depends on the mode.
     */
    private fun setSimpleEvent(value: Boolean) {
        eventActivity?.runOnUiThread {
            adapter.isSimpleEvent = value
            regenerate()
        }
    }

    override fun start(savedInstanceState: Bundle?) {
        val root = mainView

        adapter.emptyView = root.findViewById(R.id.pnlNoSector)
        adapter.itemsView = root.findViewById(R.id.pnlSectors)

        val lstSectors = root.findViewById<ListView>(R.id.lstSectors)
        lstSectors.adapter = adapter

        // Clears leftover items before the first regenerate fills the list.
        adapter.clear()

        val btnAddSector = root.findViewById<FloatingActionButton>(R.id.btnAddSector)

        btnAddSector.setOnClickListener {
            onAddSector()
        }

        val btnCreateSector = root.findViewById<Button>(R.id.btnCreateSector)

        btnCreateSector.setOnClickListener {
            onAddSector()
        }

        // The row index is used directly as an index into adapter.items, so list rows and adapter
        // items must stay in one-to-one order.
        fun openSector(view: View, position: Int) {
            val item = adapter.items[position]

            manage(view, item)
        }

        lstSectors.setOnItemClickListener { _, view, row, _ ->
            openSector(view, row)
        }

        // Falls back to simple mode when no event is loaded yet.
        setSimpleEvent(event?.isSimpleEvent ?: true)

        // Users of the current company, or just the logged user when there is no company
        runOnEvent {
            // mapNotNull drops company users that have no user; if there is no current company or
            // no companyUsers, the list holds only the logged user, and user!! throws when that is
            // null too.
            users.addAll(user?.currentCompany()?.companyUsers?.mapNotNull { cu -> cu.user } ?: listOf(user!!))
        }

        regenerate()

        eventActivity?.apply {

            observerEvent.subscribe {
                setSimpleEvent(it)
            }

            // Clear then addAll replaces the contents without swapping the list object.
            observerUsers.subscribe {
                this@EventSectorFragment.users.clear()
                this@EventSectorFragment.users.addAll(it)
            }

        }

    }

    /**
     * Example: sector A with subsectors a1 and a2, plus sector B with a null subsectors list,
     * gives [A, B] in simple mode and [A, a1, a2, B] otherwise.
     */
    internal fun regenerate() {
        if (isSimpleEvent()) {
            adapter.replace(event?.sectors ?: emptyList())
        } else {
            val items: MutableList<Any> = mutableListOf()

            event?.sectors?.forEach { sector ->
                items.add(sector)

                sector.subsectors?.let {
                    items.addAll(it)
                }
            }

            adapter.replace(items)
        }
    }

    /**
     * A tap anywhere on the row opens the menu anchored on that row's more icon; a Subsector whose
     * sector is null makes the !! throw.
     */
    private fun manage(view: View, item: Any?) {
        if (item is Sector) {
            val btnMore = view.findViewById<ImageView>(R.id.btnMore)

            sectorPopupMenu(btnMore, item)
        } else if (item is Subsector) {
            val sector = item.sector!!

            val btnMore = view.findViewById<ImageView>(R.id.btnSubsectorMore)

            subsectorPopupMenu(sector, btnMore, item)
        }
    }

    private fun sectorPopupMenu(btnMore: View, sector: Sector) {
        context?.let { context ->
            PopupMenu(context, btnMore).apply {
                // Visibility and titles are set by position, so these indexes depend on the item
                // order in menu_sector; items 0 and 1 show only for an active sector in simple
                // mode, and item 4 only for an active sector in non-simple mode.
                menuInflater.inflate(R.menu.menu_sector, menu)

                menu.getItem(0).apply {
                    isVisible = isSimpleEvent() && sector.isActive
                }

                menu.getItem(1).apply {
                    isVisible = isSimpleEvent() && sector.isActive
                }

                // Item 2 is relabelled to add or edit depending on whether the sector already has
                // a user.
                menu.getItem(2).apply {
                    title = if (sector.user == null) {
                        "Adicionar usuário"
                    } else {
                        "Editar usuário"
                    }
                }

                menu.getItem(3).apply {
                    isVisible = sector.user != null
                }

                menu.getItem(4).apply {
                    isVisible = !isSimpleEvent() && sector.isActive
                }

                menu.getItem(5).apply {
                    title = if (sector.isActive) {
                        "Desativar"
                    } else {
                        "Ativar"
                    }
                }

                setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.mnuAddCode -> {
                            addCode(sector)
                        }

                        R.id.mnuAddSubsector -> {
                            onAddSubsector(sector)
                        }

                        R.id.mnuSectorBlocks -> {
                            // The sector's blocks are those of its first subsector; with no
                            // subsectors openBlocks gets null and does nothing.
                            openBlocks(sector.subsectors?.firstOrNull())
                        }
                        R.id.mnuPickUser -> {
                            // Passing the current user lets the dialog edit it, while
                            // mnuChangeUser below passes null so the dialog starts empty.
                            addUser(sector, sector.user)
                        }

                        R.id.mnuChangeUser -> {
                            addUser(sector, null)
                        }

                        R.id.mnuSectorActive -> {
                            toggleActivateSector(sector)
                        }

                        R.id.mnuEditSector -> {
                            onAddSector(sector)
                        }

                        R.id.mnuDeleteSector -> {
                            removeSector(sector)
                        }
                    }

                    // Returning true marks every click as handled, including ids not matched
                    // above.
                    true
                }

                show()
            }
        }
    }

    /**
     * The flip and the save flag are set inside one transaction; reload is enough because no rows
     * are added or removed.
     */
    private fun toggleActivateSector(sector: Sector) {
        repository.apply {
            begin()

            sector.apply {
                isActive = !sector.isActive
                updateMustSave()
            }

            commit()
        }

        adapter.reload()
    }

    private fun addUser(sector: Sector, user: User?) {
        val dialog = UserDialog().apply {
            this.sector = sector
        }

        // The dialog's values are saved through CompanyUserService with the same user given to
        // addUser, and the result is then linked to the sector in a separate sector transaction.
        dialog.show(eventActivity, user) { _, name, email, password, roleId ->
            val item = companyUserService.save(name, email, password, user, roleId)
            repository.apply {
                begin()

                sector.apply {
                    this.user = item
                    updateMustSave()
                }

                commit()
            }

            regenerate()
        }
    }

    private fun addCode(sector: Sector) {
        requestQtdeCodes { qtde ->
            val subsector: Subsector = sector.subsectors?.firstOrNull() ?: subsectorRepository.let { r ->
                r.begin()

                val s: Subsector = r.createWithId()
                s.sector = sector
                s.title = sector.sector

                s.updateMustSave()

                r.commit()

                s
            }

            blockcodeService.add(subsector, qtde)

            adapter.reload()
        }
    }

    private fun removeSector(sector: Sector) {
        eventActivity?.apply {
            confirm("Excluir este setor?") { ok ->
                if (ok) {
                    // The callback receives an error message or null; the list is regenerated
                    // either way and the alert shows the error or a success text.
                    service.delete(sector) { error ->
                        regenerate()

                        eventActivity?.alert(error ?: "Setor excluído!")
                    }
                }
            }
        }
    }

    private fun onAddSector(sector: Sector? = null) {
        // sectorItem is the sector being edited, or null when a new one is being created.
        SectorDialog().show(eventActivity, sector) { sectorItem, sectorName, canAccessAllSectors ->
            runOnEvent { evt ->
                repository.begin()

                val item = sectorItem ?: repository.createWithId()

                item.sector = sectorName
                item.canAccessAllSectors = canAccessAllSectors
                item.event = evt

                // A sector without subsectors gets a default one with the same name
                val subsectors = item.subsectors
                // A null subsectors list takes the else branch, so only an existing but empty list
                // gets a default subsector.
                if (subsectors != null && subsectors.isEmpty()) {
                    val ss: Subsector = subsectorRepository.createWithId()
                    ss.title = sectorName
                    ss.sector = item
                    ss.updateMustSave()
                } else {
                    item.updateMustSave()
                }

                repository.commit()

                regenerate()
            }
        }
    }

    private fun subsectorPopupMenu(sector: Sector, btnMore: View, subsector: Subsector) {
        context?.let { context ->
            PopupMenu(context, btnMore).apply {
                menuInflater.inflate(R.menu.menu_subsector, menu)

                // As in the sector menu, positions depend on menu_subsector order: items 0 and 1
                // show only for an active subsector, and item 2's title follows the active state.
                menu.getItem(0).apply {
                    isVisible = subsector.isActive
                }

                menu.getItem(1).apply {
                    isVisible = subsector.isActive
                }

                menu.getItem(2).apply {
                    title = if (subsector.isActive) {
                        "Desativar"
                    } else {
                        "Ativar"
                    }
                }

                setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.mnuAddCodeSubsector -> {
                            addSubsectorCode(subsector)
                        }

                        R.id.mnuSubsectorBlocks -> {
                            openBlocks(subsector)
                        }

                        R.id.mnuSubsectorActive -> {
                            toggleActivateSubsector(subsector)
                        }

                        R.id.mnuDeleteSubsector -> {
                            removeSubsector(subsector)
                        }

                        R.id.mnuEditSubsector -> {
                            onAddSubsector(sector, subsector)
                        }
                    }

                    // Every menu click is reported as handled.
                    true
                }

                show()
            }
        }
    }

    /**
     * The toggle works like toggleActivateSector but uses the subsector repository's transaction.
     */
    private fun toggleActivateSubsector(subsector: Subsector) {
        subsectorRepository.apply {
            begin()

            subsector.apply {
                isActive = !subsector.isActive
                updateMustSave()
            }

            commit()
        }

        adapter.reload()
    }

    private fun addSubsectorCode(subsector: Subsector) {
        requestQtdeCodes { qtde ->
            blockcodeService.add(subsector, qtde)

            adapter.reload()
        }
    }

    private fun removeSubsector(subsector: Subsector) {
        eventActivity?.apply {
            confirm("Excluir este tipo?") { ok ->
                if (ok) {
                    subsectorService.delete(subsector) { error ->
                        regenerate()

                        eventActivity?.alert(error ?: "Tipo excluído!")
                    }
                }
            }
        }
    }

    private fun onAddSubsector(sector: Sector, subsector: Subsector? = null) {
        SubsectorDialog().show(eventActivity, subsector) { s ->
            subsectorRepository.apply {
                begin()

                (subsector ?: createWithId()).run {
                    title = s
                    this.sector = sector
                    updateMustSave()
                }

                commit()
            }

            regenerate()
        }
    }

    /**
     * A null subsector is ignored; otherwise the subsector is handed to BlockcodeActivity.
     */
    fun openBlocks(subsector: Subsector?) {
        subsector?.let {
            eventActivity?.runActivity(BlockcodeActivity::class, subsector)
        }
    }

    /**
     * qtde is only the starting value shown in CodeDialog, 0 by default; callback receives the
     * number chosen in the dialog.
     */
    fun requestQtdeCodes(qtde: Int = 0, callback: (qtde: Int) -> Unit) {
        CodeDialog().show(eventActivity, qtde) {
            qtde -> callback(qtde)
        }
    }
}
