/*
 * Adapts User entities to item_user rows, writing each user's name and email into the row's labels
 * through the base adapter's currentView.
 */
package brametra.com.idcontrol.event.user.fragment

import kotlinx.android.synthetic.main.item_user.view.*

import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.MRFBaseAdapter
import brametra.com.idcontrol.realm.entities.User

class UserAdapter : MRFBaseAdapter<User>() {
    override val layout: Int
        get() = R.layout.item_user

    override fun render(item: User) {
        with(currentView) {
            lblName.text = item.name
            lblEmail.text = item.email
        }
    }
}
