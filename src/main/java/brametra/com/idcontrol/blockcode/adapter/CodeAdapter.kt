/*
 * Renders Code rows and appends one extra loading row while hasLoading is true. When that row is
 * drawn, callbackLoading fires so the caller can fetch more items.
 */
package brametra.com.idcontrol.blockcode.adapter

import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.item_code.view.*
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.MRFBaseAdapter
import brametra.com.idcontrol.common.setVisible
import brametra.com.idcontrol.realm.entities.Code

class CodeAdapter : MRFBaseAdapter<Any>() {
    override val layout = R.layout.item_code

    override fun render(item: Any) {

        // Items that are not Code leave the inflated layout unfilled.
        when (item) {
            is Code -> {
                currentView.tvCode.text = item.code
                // The extra section is visible only while the code has no useCodeDate.
                currentView.llCodeMore.setVisible(item.useCodeDate == null)
                currentView.tvCodeActive.setVisible(item.isInvalid())

                // A deactivated code shows the fixed text. Otherwise usedCodeText() supplies the
                // label.
                if (!item.isCodeValid) currentView.tvCodeActive.text = "Código desativado"
                else currentView.tvCodeActive.text = item.usedCodeText()
            }
        }

    }

    var hasLoading = true
    var callbackLoading: (() -> Unit)? = null
    /**
     * Adds one slot for the loading row, e.g. 20 items with hasLoading gives 21.
     */
    override fun getCount(): Int = super.getCount() + if (hasLoading) 1 else 0
    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        // The position one past the last item is the loading row. The callback runs every time
        // this row is requested.
        if (position == items.size) {
            currentView = layoutInflater.inflate(R.layout.item_loading, null)
            callbackLoading?.invoke()
        } else {
            // Inflates a new layout on each call instead of reusing the view argument.
            currentView = layoutInflater.inflate(layout, null)
            render(getItem(position))
        }
        return currentView
    }
}
