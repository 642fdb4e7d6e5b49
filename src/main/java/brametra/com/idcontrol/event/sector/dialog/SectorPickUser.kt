/*
 * Shows a list of user names and hands the tapped user to the caller. show keeps the users, builds
 * an adapter from their names in the same order, and then shows the dialog. populate attaches that
 * adapter, so a tapped position indexes straight back into the user list.
 */
package brametra.com.idcontrol.event.sector.dialog

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import kotlinx.android.synthetic.main.dialog_pick_user.view.*

import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.common.BaseDialogFragment
import brametra.com.idcontrol.realm.entities.User

class SectorPickUser: BaseDialogFragment() {

    private lateinit var completion:(user:User)->Unit
    private lateinit var adapter:ArrayAdapter<String>
    private lateinit var users:List<User>

    override val layout: Int
        get() = R.layout.dialog_pick_user

    override fun populate() {
        contentView.let {
            it.btnClose.addClose()
            // Limit the list height when there are many users
            if(users.count() > 6) {
                // With seven or more users, the list's height is set to 120 pixels. Six or fewer
                // keep the height given in the layout.
                val params = it.lstPickUser.layoutParams
                params.height = 120
                it.lstPickUser.layoutParams = params
                it.lstPickUser.requestLayout()
            }
            it.lstPickUser.adapter = adapter
            it.lstPickUser.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The dialog is closed before completion runs, so the callback acts after the
                    // picker is gone.
                    dismiss()
                    completion.invoke(users[position])
                }
            }
        }
    }

    fun show(activity: BaseActivity?, items:List<User>, completion:(user: User)->Unit){
        viewActivity = activity
        this.completion = completion
        this.users = items
        adapter = ArrayAdapter<String>(activity, android.R.layout.simple_expandable_list_item_1, items.map { it.name })
        show(activity)
    }

}
