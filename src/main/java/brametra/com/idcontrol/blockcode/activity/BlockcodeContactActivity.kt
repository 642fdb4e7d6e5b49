/*
 * Shows the contacts of one Blockcode in a paged list, with per-row actions in a popup menu. Start
 * reads the Blockcode, binds the adapter to its empty and item views, routes both services'
 * loading flags to the progress indicator, and calls regenerate for the first page. Row actions go
 * through BlockcodeContactService and refresh the adapter in their callbacks; adding a contact
 * emails through BlockcodeService and then regenerates. hasNextPage is shared by the scroll
 * listener and both load callbacks.
 */
package brametra.com.idcontrol.blockcode.activity

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.widget.AbsListView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView

import brametra.com.idcontrol.R
import brametra.com.idcontrol.blockcode.adapter.BlockcodeContactAdapter
import brametra.com.idcontrol.blockcode.service.BlockcodeContactService
import brametra.com.idcontrol.blockcode.service.BlockcodeService
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.event.user.dialog.UserDialog
import brametra.com.idcontrol.realm.entities.Blockcode
import brametra.com.idcontrol.realm.entities.BlockcodeContact

class BlockcodeContactActivity: BaseActivity() {
    /**
     * Set first thing in start with !!, so a missing parameter throws there; every other method
     * reads it and must not run before start.
     */
    lateinit var blockcode: Blockcode

    internal val service: BlockcodeContactService by lazy { BlockcodeContactService() }
    internal val blockcodeService: BlockcodeService by lazy { BlockcodeService() }
    private val blockcodeContactAdapter: BlockcodeContactAdapter by lazy { BlockcodeContactAdapter() }
    /**
     * Stays false until a load callback returns a non-empty page, so scrolling requests nothing
     * before the first result.
     */
    private var hasNextPage = false

    override fun layout(): Int = R.layout.activity_blockcode_contact

    override fun start(bundle: Bundle?) {
        blockcode = getParameter<Blockcode>()!!

        val title = blockcode.subsector?.title ?: ""
        setTitle(title)

        blockcodeContactAdapter.emptyView = findViewById<LinearLayout>(R.id.llNoBlockcodeContact)
        blockcodeContactAdapter.itemsView = findViewById<LinearLayout>(R.id.llBlockcodeContacts)

        findViewById<ListView>(R.id.lstBlockcodeContacts).adapter = blockcodeContactAdapter
        // The row's more button is looked up only to anchor the popup; a tap anywhere on the row
        // opens the menu.
        findViewById<ListView>(R.id.lstBlockcodeContacts).setOnItemClickListener { _, v, position, _ ->
            val btn = v.findViewById<ImageView>(R.id.btnBlockcodeContactMore)
            val item = blockcodeContactAdapter.items[position]
            showMenu(btn, item)
        }

        findViewById<ListView>(R.id.lstBlockcodeContacts).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) = Unit
            // Reaching the end of the list asks for the next page, until one comes back empty.
            override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                // With first 10, visible 5 and total 15, 15 >= 15 triggers a load; the isLoading
                // check keeps repeated scroll events from starting a second request while one is
                // pending.
                if (hasNextPage && total > 0 && first + visible >= total && !service.isLoading()) nextPage()
            }
        })

        service.loading.subscribe {
            // Updates are posted with runOnUiThread before touching the progress view.
            runOnUiThread { showHideLoading(it, "Processando...") }
        }

        blockcodeService.loading.subscribe {
            runOnUiThread { showHideLoading(it, "Enviando email...") }
        }

        findViewById<Button>(R.id.btnCreateBlockcodeContact).setOnClickListener {
            createBlockcodeContact()
        }

        findViewById<FloatingActionButton>(R.id.btnAddBlockcodeContact).setOnClickListener {
            createBlockcodeContact()
        }

        regenerate()
    }

    private fun createBlockcodeContact() {
        UserDialog().onlyNameAndEmail().show(this) { _, name, email, _, _ ->
            blockcodeService.email(blockcode, name, email) {
                regenerate()
                // A non-null message from the callback is shown as is; otherwise the success text
                // is shown.
                alert(it ?: "Email enviado com sucesso!")
            }
        }
    }

    private fun showMenu(btn: ImageView, blockcodeContact: BlockcodeContact) {
        val popupMenu = PopupMenu(this, btn)
        popupMenu.menuInflater.inflate(R.menu.menu_contact, popupMenu.menu)
        // Entries are chosen by position in menu_contact: the first shows only for a valid contact
        // on a Blockcode with id above zero, and the second is relabelled from isActive.
        popupMenu.menu.getItem(0).isVisible = blockcodeContact.isContactValid() && blockcode.blockcode_id > 0
        popupMenu.menu.getItem(1).title = if(blockcodeContact.isActive) "Desativar" else "Ativar"

        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.mnuBlockcodeContactActive -> toggle(blockcodeContact)
                R.id.mnuBlockcodeContactDelete -> delete(blockcodeContact)
                R.id.mnuBlockcodeContactResend -> resendEmail(blockcodeContact)
            }
            // Every click is reported as handled, even ids not matched above.
            true
        }

        popupMenu.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }

    private fun resendEmail(blockcodeContact: BlockcodeContact) {
        service.resendEmail(blockcodeContact) {
            // Toggle and resend only reload the adapter, while delete regenerates the list from
            // the first page.
            blockcodeContactAdapter.reload()
        }
    }

    private fun toggle(blockcodeContact: BlockcodeContact) {
        service.toggleActivate(blockcodeContact) {
            blockcodeContactAdapter.reload()
        }
    }

    private fun delete(blockcodeContact: BlockcodeContact) {
        confirm("Excluir este contato?") {
            if(it) {
                service.delete(blockcodeContact) {
                    regenerate()
                }
            }
        }
    }

    private fun nextPage() {
        service.index(blockcode) { items, error ->
            hasNextPage = items.isNotEmpty()
            blockcodeContactAdapter.add(items)
            // Items are applied before the error is shown, so a result that carries an error still
            // updates the list and hasNextPage.
            if (error != null) {
                alert(error)
            }
        }
    }

    internal fun regenerate() {
        service.regenerate(blockcode) { items, error ->
            hasNextPage = items.isNotEmpty()
            // Replaces the adapter contents instead of appending; an empty result turns paging
            // off.
            blockcodeContactAdapter.replace(items)
            if (error != null) {
                alert(error)
            }
        }
    }
}
