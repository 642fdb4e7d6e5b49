/*
 * Lists the users linked to the current company and lets them be added, edited or deleted through
 * a dialog, a popup menu and a confirmation. start binds the adapter to the layout's panels and
 * list, wires the click handlers, then calls regenerate. Every successful add, edit or delete
 * calls regenerate again. regenerate reloads the users from the service repository and pushes the
 * same list to the hosting activity's user emitter, so both stay in step.
 */
package brametra.com.idcontrol.event.user.fragment

import android.os.Bundle
import android.support.v7.widget.PopupMenu
import android.view.View

import kotlinx.android.synthetic.main.fragment_event_user.view.*
import kotlinx.android.synthetic.main.item_user.view.*

import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.event.base.BaseEventFragment
import brametra.com.idcontrol.event.user.dialog.UserDialog
import brametra.com.idcontrol.event.user.service.CompanyUserService
import brametra.com.idcontrol.realm.entities.User

class EventUserFragment : BaseEventFragment() {
    override fun layout(): Int {
        return R.layout.fragment_event_user
    }

    internal val service by lazy { CompanyUserService() }
    private val adapter by lazy { UserAdapter() }

    override fun start(bundle: Bundle?) {
        with(mainView) {
            adapter.emptyView = pnlNoUser
            adapter.itemsView = pnlUsers

            lstUsers.adapter = adapter

            adapter.clear()

            btnAddUser.setOnClickListener { onAddUser() }
            btnCreateUser.setOnClickListener { onAddUser() }

            // The row index selects the user from the adapter's items, and the popup is anchored
            // on that row's more button.
            lstUsers.setOnItemClickListener { _, view, row, _ -> userPopupMenu(view.btnUserMore, adapter.items[row]) }

            regenerate()
        }
    }

    internal fun regenerate() {
        // When no one is logged in, the comparison is against null, so only entries whose company
        // or company id is null match; entries without a user are dropped.
        val companyUsers = service.repository.all()
                .filter { it.company?.id == user?.currentCompany()?.id }
                .mapNotNull { it.user }

        // Without users in the current company, only the logged-in user is shown
        if (companyUsers.isEmpty()) {
            user?.let {
                adapter.replace(listOf(it))
                eventActivity?.emitterUser?.onNext(listOf(it))
            }
        } else {
            adapter.replace(companyUsers)
            eventActivity?.emitterUser?.onNext(companyUsers)
        }
    }

    private fun userPopupMenu(btnMore: View, user: User) {
        context?.let { ctx ->
            val popup = PopupMenu(ctx, btnMore)
            popup.menuInflater.inflate(R.menu.menu_user, popup.menu)

            // The second menu entry is not offered here
            val item = popup.menu.getItem(1)
            item.isVisible = false

            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.mnuEditUser -> onAddUser(user)
                    R.id.mnuDeleteUser -> removeUser(user)
                }
                // Returning true marks every click as handled, including items not matched above.
                true
            }

            popup.show()
        }
    }

    private fun onAddUser(user: User? = null) {
        // One callback serves both creating and editing; afterwards regenerate reloads the list so
        // the change appears.
        UserDialog().show(eventActivity, user) { pUser, pName, pEmail, pPassword, pRole ->
            this.service.add()
            this.service.save(pName, pEmail, pPassword, pUser, pRole)

            regenerate()
        }
    }

    private fun removeUser(user: User) {
        eventActivity?.confirm(message = "Excluir este usuário?") { confirmed ->
            if (confirmed) {
                // A non-null error is shown as an alert and leaves the list untouched; the list is
                // reloaded only on success.
                this.service.delete(user) { error ->
                    if (error != null) {
                        eventActivity?.alert(error)
                    } else {
                        regenerate()
                    }
                }
            }
        }
    }
}
