/*
 * Lists a subsector's blockcodes and opens a popup menu per row to toggle, email, delete or open
 * contacts or codes. Changes go through BlockcodeService. The adapter is then refilled from
 * subsector.blockcodes by regenerate, except after a toggle, which only reloads it. The service's
 * loading flag drives the progress indicator shown while an email is sent.
 */
package brametra.com.idcontrol.blockcode.activity

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import brametra.com.idcontrol.R
import brametra.com.idcontrol.blockcode.adapter.BlockcodeAdapter
import brametra.com.idcontrol.blockcode.service.BlockcodeService
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.event.sector.dialog.CodeDialog
import brametra.com.idcontrol.event.user.dialog.UserDialog
import brametra.com.idcontrol.realm.entities.Blockcode
import brametra.com.idcontrol.realm.entities.Subsector

class BlockcodeActivity : BaseActivity() {

    internal val service: BlockcodeService by lazy { BlockcodeService() }

    override fun layout(): Int {
        return R.layout.activity_block_code
    }

    private val blockcodeAdapter: BlockcodeAdapter by lazy { BlockcodeAdapter() }
    lateinit var subsector: Subsector

    override fun start(bundle: Bundle?) {
        // The activity must be started with a Subsector parameter, otherwise the non-null
        // assertion throws.
        subsector = getParameter<Subsector>()!!

        setTitle(subsector.title)

        blockcodeAdapter.emptyView = findViewById<LinearLayout>(R.id.llNoBlockcode)
        blockcodeAdapter.itemsView = findViewById<LinearLayout>(R.id.llBlockcodes)

        findViewById<ListView>(R.id.lstBlockcodes).adapter = blockcodeAdapter
        // Clicking anywhere on a row anchors the popup to that row's more button, and the row
        // index maps straight into the adapter's items.
        findViewById<ListView>(R.id.lstBlockcodes).setOnItemClickListener { _, v, i, _ ->
            val view = v.findViewById<ImageView>(R.id.btnBlockcodeMore)
            val blockcode = blockcodeAdapter.items[i]

            showMenu(view, blockcode)
        }

        service.loading.subscribe {
            // runOnUiThread keeps showHideLoading on the main thread whichever thread the service
            // emits on.
            runOnUiThread {
                showHideLoading(it, "Enviando email...")
            }
        }

        findViewById<Button>(R.id.btnCreateBlockcodes).setOnClickListener {
            addCodes()
        }

        findViewById<FloatingActionButton>(R.id.btnAddBlockcodes).setOnClickListener {
            addCodes()
        }

        regenerate()
    }

    private fun addCodes() {
        CodeDialog().show(this) {
            service.add(subsector, it)
            regenerate()
        }
    }

    private fun showMenu(button: ImageView, blockcode: Blockcode) {
        val popup = PopupMenu(this, button)

        popup.menuInflater.inflate(R.menu.menu_blockcode, popup.menu)
        // Menu items are addressed by position, so indexes 1 to 4 must match the order in
        // menu_blockcode. Items 1 and 2 show only for an active blockcode with a positive id, so
        // an id of 0 hides them.
        popup.menu.getItem(1).isVisible = blockcode.isBlockValid && blockcode.blockcode_id > 0
        popup.menu.getItem(2).isVisible = blockcode.isBlockValid && blockcode.blockcode_id > 0
        popup.menu.getItem(3).title = if (blockcode.isBlockValid) "Desativar" else "Ativar"
        popup.menu.getItem(4).isVisible = false

        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.mnuBlockCodeActive -> toggle(blockcode)
                R.id.mnuBlockCodeContacts -> runActivity(BlockcodeContactActivity::class, blockcode)
                R.id.mnuBlockCodeDelete -> delete(blockcode)
                R.id.mnuBlockCodeEdit -> edit(blockcode)
                R.id.mnuBlockCodeEmail -> email(blockcode)
                R.id.mnuBlockCodes -> runActivity(CodeActivity::class, blockcode)
            }

            // Returning true marks every menu click as handled.
            true
        }

        popup.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }

        // Returns true for every item, not just home.
        return true
    }

    private fun email(blockcode: Blockcode) {
        UserDialog().onlyNameAndEmail().show(this) { _, name, email, _, _ ->
            service.email(blockcode, name, email) {
                regenerate()
                // The callback passes an error message or null, where null shows the success text.
                // The list is regenerated in either case.
                alert(it ?: "Email enviado com sucesso!")
            }
        }
    }

    private fun toggle(blockcode: Blockcode) {
        with(service.repository) {
            // The flip and updateMustSave run between begin and commit so the change is written in
            // one repository transaction.
            begin()

            blockcode.isBlockValid = !blockcode.isBlockValid
            blockcode.updateMustSave()

            commit()

            blockcodeAdapter.reload()
        }
    }

    private fun edit(blockcode: Blockcode) {

    }

    private fun delete(blockcode: Blockcode) {
        confirm("Excluir este bloco?") {
            if (it) {
                service.delete(blockcode) { error ->
                    if (error != null) alert(error) else regenerate()
                }
            }
        }
    }

    internal fun regenerate() {
        // A null blockcodes list is shown as an empty list.
        blockcodeAdapter.replace(subsector.blockcodes ?: emptyList())
    }
}
