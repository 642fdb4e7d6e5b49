/*
 * Lists the codes of one Blockcode passed in by the starting screen, and lets the user create,
 * activate or deactivate, and delete them. On start the first page comes from service.regenerate;
 * after that, whenever the adapter asks for more, nextPage pulls the next page with service.index.
 * Paging keeps going while the last page had items. Every service call answers through a callback
 * that either alerts the error or updates the adapter. Leaving by Home or Back drops the service's
 * repository before the screen closes.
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
import brametra.com.idcontrol.blockcode.adapter.CodeAdapter
import brametra.com.idcontrol.blockcode.service.CodeService
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.event.sector.dialog.CodeDialog
import brametra.com.idcontrol.realm.entities.Blockcode
import brametra.com.idcontrol.realm.entities.Code

class CodeActivity : BaseActivity() {
    private lateinit var blockcode: Blockcode

    private val service by lazy { CodeService() }

    private val codeAdapter by lazy { CodeAdapter() }

    override fun layout() = R.layout.code_activity

    override fun start(bundle: Bundle?) {
        // The result is force-unwrapped, so starting this activity without a Blockcode parameter
        // throws here.
        blockcode = getParameter<Blockcode>()!!

        val title = blockcode.subsector?.title ?: ""
        setTitle(title)

        codeAdapter.emptyView = findViewById<LinearLayout>(R.id.llNoCode)
        codeAdapter.itemsView = findViewById<LinearLayout>(R.id.llCodes)

        findViewById<ListView>(R.id.lstCodes).adapter = codeAdapter

        findViewById<ListView>(R.id.lstCodes).setOnItemClickListener { _, view, row, _ ->
            showMenu(view.findViewById(R.id.btnCodeMore), codeAdapter.items[row])
        }

        // The adapter calls this when it needs more rows, and hasLoading going false after an
        // empty page ends the paging.
        codeAdapter.callbackLoading = { nextPage() }

        findViewById<Button>(R.id.btnCreateCodes).setOnClickListener { addCodes() }
        findViewById<FloatingActionButton>(R.id.btnAddCodes).setOnClickListener { addCodes() }

        // The callback in regenerate removes this indicator on both success and error.
        addLoading("Obtendo códigos...")

        regenerate()
    }

    private fun addCodes() {
        // The dialog's result arrives as it and is sent with the Blockcode; the codes that come
        // back are appended without a loading indicator.
        CodeDialog().show(this, 0) { service.add(blockcode, it) { items, error ->
            if (error != null) {
                alert(error)
            } else {
                codeAdapter.add(items)
            }
        } }
    }

    private fun showMenu(button: ImageView, code: Any?) {
        // Only Code rows with no useCodeDate open the menu, so clicks on used codes or other rows
        // do nothing.
        if (code is Code && code.useCodeDate == null) {
            val popup = PopupMenu(this, button)
            popup.menuInflater.inflate(R.menu.menu_code, popup.menu)
            // The first item's label names the action, so a valid code offers "Desativar" and an
            // invalid one offers "Ativar".
            popup.menu.getItem(0).title = if (code.isCodeValid) "Desativar" else "Ativar"
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.mnuCodeActive -> active(code)
                    R.id.mnuCodeDelete -> delete(code)
                }
                true
            }
            popup.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            dropAll()
            finish()
        }

        return true
    }

    override fun onBackPressed() {
        dropAll()

        super.onBackPressed()
    }

    /**
     * Both Home and Back go through here, so the repository is dropped whichever way the user
     * leaves.
     */
    private fun dropAll() {
        service.repository.drop()
    }

    private fun active(code: Code) {
        service.toggleActivation(code) { codeAdapter.reload() }
    }

    private fun delete(entity: Code) {
        confirm("Excluir este código?") {
            if (it) {
                // The position is taken before the request, and the callback removes the row by
                // that position.
                val index = codeAdapter.items.indexOf(entity)

                addLoading("Excluindo código...")

                service.delete(entity) { error ->
                    removeLoading()

                    if (error != null) {
                        alert(error)
                    } else {
                        codeAdapter.items.removeAt(index)
                        codeAdapter.reload()
                    }
                }
            }
        }
    }

    private fun regenerate() {
        service.regenerate(blockcode) { items, error ->
            removeLoading()

            if (error != null) {
                alert(error)
            } else {
                // A page of 20 codes keeps the loading row, and an empty page hides it.
                codeAdapter.hasLoading = items.size > 0
                codeAdapter.replace(items)
            }
        }
    }

    private fun nextPage() {
        service.index(blockcode) { items, error ->
            if (error != null) {
                alert(error)
            } else {
                codeAdapter.hasLoading = items.size > 0
                // Codes added here are already listed when their page comes.
                codeAdapter.add(items.filter { it !in codeAdapter.items })
            }
        }
    }
}
