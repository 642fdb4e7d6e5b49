/*
 * Wraps a mutable item list as a RecyclerView adapter whose subclasses supply the layout id and a
 * view holder factory. Binding hands each item and a click callback to the holder, which reports
 * taps back with the holder's view and item to the function given to onClick. The clear, replace
 * and add methods each end with a full notifyDataSetChanged.
 */
package brametra.com.idcontrol.common

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
abstract class MRFRecycleAdapter<T: Any, VH: MRFViewHolder<T>> : RecyclerView.Adapter<VH>() {

    private var completion: ((View, T) -> Unit)? = null
    var items = arrayListOf<T>()

    abstract fun layout(): Int
    abstract fun createViewHolder(view: View): VH

    fun onClick(completion: ((View, T) -> Unit)) { this.completion = completion }

    private fun reload() { notifyDataSetChanged() }
    fun clear() { items.clear(); reload() }
    fun isEmpty(): Boolean = items.isEmpty()
    fun replace(items: Collection<T>) {
        this.items.clear()
        add(items)
    }

    fun add(items: Collection<T>) {
        this.items.addAll(items)
        reload()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VH {
        // The parent is passed for layout parameters, but attachToRoot is false because the
        // RecyclerView attaches the view itself.
        return createViewHolder(LayoutInflater.from(parent?.context).inflate(layout(), parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The lambda reads completion at tap time, so a callback registered after binding still
        // fires.
        holder.setListener(items[position]) { if(completion != null) completion?.invoke(holder.view, it) }
    }
}
