/*
 * Binds Company items to list rows through MRFBaseAdapter, supplying the item_company layout as
 * each row's view.
 */
package brametra.com.idcontrol.main

import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.MRFBaseAdapter
import brametra.com.idcontrol.realm.entities.Company

class CompanyAdapter() : MRFBaseAdapter<Company>() {
    override val layout: Int get() {
        return R.layout.item_company
    }

    override fun render(item: Company) {

    }
}
