/*
 * Keeps a mutable list of items and shows an optionally filtered view of it to an AdapterView.
 * Every mutation, and every change of the filter, ends in reload, which notifies observers and
 * toggles emptyView and itemsView. Subclasses supply a layout resource and a render method, and
 * getView sets currentView before calling render. Note that isEmpty checks the unfiltered list,
 * while getCount and getItem use the filtered one.
 */
package brametra.com.idcontrol.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
abstract class MRFBaseAdapter<T: Any>(context: Context? = globalContext): BaseAdapter() {

    var items = arrayListOf<T>()
    var emptyView: View? = null
    var itemsView: View? = null

    protected val layoutInflater: LayoutInflater = LayoutInflater.from(context)!!
    protected var predicate : ((T) -> Boolean)? = null
        set(value) { field = value; reload() }
    open val filteredItems : List<T>
        get() { return predicate?.let { items.filter(it) } ?: items }
    lateinit var currentView: View

    abstract fun render(item: T)
    abstract val layout: Int

    override fun isEmpty(): Boolean { return items.isEmpty() }

    fun clearFilter() { predicate = null }

    fun reload() {
        notifyDataSetChanged()
        // Passes true to emptyView's setVisible exactly when the filtered list is empty, and the
        // opposite value to itemsView.
        emptyView?.setVisible(filteredItems.isEmpty())
        itemsView?.setVisible(filteredItems.isNotEmpty())
    }

    fun filter(predicate: (T) -> Boolean) { this.predicate = predicate }
    fun clear() { items.clear(); reload() }

    fun replace(items: Collection<T>) {
        this.items.clear()
        add(items)
    }

    fun add(item: T) { items.add(item); reload() }
    fun add(items: Collection<T>) {
        this.items.addAll(items)
        reload()
    }

    fun remove(item: T) { items.remove(item); reload() }

    override fun getItem(position: Int): T = filteredItems[position]

    override fun getItemId(position: Int): Long = 0

    override fun getCount(): Int = filteredItems.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new view is inflated on each call and convertView is ignored; currentView must be set
        // before render so the subclass fills this view.
        currentView = layoutInflater.inflate(layout, null)
        render(getItem(position))
        return currentView
    }

    /**
     * Indexes refer to the unfiltered items list; equal indexes return false without reloading.
     */
    fun swapItems(indexOne: Int, indexTwo: Int): Boolean {
        if (indexOne == indexTwo)
            return false

        val temp = items[indexOne]
        items[indexOne] = items[indexTwo]
        items[indexTwo] = temp
        reload()
        return true
    }
}
