/*
 * Stores the bound item and a callback, registers itself as the row view's click listener, and on
 * a tap passes the stored item to the callback. setListener stores both before calling populate.
 */
package brametra.com.idcontrol.common

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class MRFViewHolder<T: Any> (val view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

    private var element: T? = null
    private var listener: ((T) -> Unit)? = null
    abstract fun populate(item: T)

    fun setListener(item: T, listener: ((T) -> Unit)){
        this.element = item
        this.listener  = listener
        view.setOnClickListener(this)
        populate(item)
    }

    override fun onClick(tappedView: View?) {
        this.element?.let { listener?.invoke(it) }
    }
}
