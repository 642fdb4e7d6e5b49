/*
 * Binds each BlockcodeContact row, showing name and email, plus an optional sent date, an inactive
 * marker and a send-later marker.
 */
package brametra.com.idcontrol.blockcode.adapter

import kotlinx.android.synthetic.main.item_block_code_contact.view.*
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.MRFBaseAdapter
import brametra.com.idcontrol.common.brDateTime
import brametra.com.idcontrol.common.setVisible
import brametra.com.idcontrol.realm.entities.BlockcodeContact

class BlockcodeContactAdapter : MRFBaseAdapter<BlockcodeContact>() {
    override val layout = R.layout.item_block_code_contact

    override fun render(item: BlockcodeContact) {

        currentView.tvBlockcodeContactName.text = item.name
        currentView.tvBlockcodeContactEmail.text = item.email
        // Hidden first and only shown again when sentEmailDate is non-null, so the label never
        // shows an empty date.
        currentView.tvBlockcodeContactSentDate.setVisible(false)
        item.sentEmailDate?.let {
            currentView.tvBlockcodeContactSentDate.setVisible(true)
            currentView.tvBlockcodeContactSentDate.text =
                "Data de Envio: ${it.brDateTime()}"
        }

        // The inactive and send-later markers exclude each other, because send-later also requires
        // isContactValid().
        currentView.tvBlockcodeContactInactive.setVisible(!item.isContactValid())
        // A null anywhere in the blockcode, subsector, sector or event chain makes the comparison
        // false, so the marker stays hidden.
        currentView.tvBlockcodeContactSendLater.setVisible(item.isContactValid() && (item.blockcode?.subsector?.sector?.event?.event_id == 0))
    }
}
