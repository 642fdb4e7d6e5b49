/*
 * Shows the dialog_hud layout with an optional message and cannot be cancelled by the user.
 */
package brametra.com.idcontrol.common

import android.widget.TextView
import brametra.com.idcontrol.R

class DialogHUD: BaseDialogFragment() {
    var message: String? = null

    override val layout: Int get() {
        return R.layout.dialog_hud
    }

    override fun populate() {
        // The message view is hidden when message is null.
        contentView.findViewById<TextView>(R.id.tvMessage).setVisible(message != null)
        message?.let {
            contentView.findViewById<TextView>(R.id.tvMessage).text = it
        }
        isCancelable = false
    }

    /**
     * message is stored before show so that populate can read it.
     */
    fun show(activity: BaseActivity, message: String?) {
        this.message = message

        show(activity)
    }
}
