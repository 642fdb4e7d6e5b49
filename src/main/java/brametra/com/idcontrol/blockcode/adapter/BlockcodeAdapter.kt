/*
 * Binds each Blockcode row to its view, showing the creation date, the code count, an inactive
 * marker and a pending-email notice. The notice depends on the block's server id and its contacts
 * list.
 */
package brametra.com.idcontrol.blockcode.adapter

import java.util.Date
import kotlinx.android.synthetic.main.item_block_code.view.*
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.MRFBaseAdapter
import brametra.com.idcontrol.common.brDateTime
import brametra.com.idcontrol.common.isVisible
import brametra.com.idcontrol.common.setVisible
import brametra.com.idcontrol.realm.entities.Blockcode

class BlockcodeAdapter : MRFBaseAdapter<Blockcode>() {
    override val layout = R.layout.item_block_code

    override fun render(item: Blockcode) {

        // Falls back to the current time when created_at is null, so the label never shows an
        // empty date.
        val date = item.created_at?.brDateTime() ?: Date().brDateTime()
        currentView.tvBlockcode.text = "Códigos gerado em $date"
        currentView.tvAmountBlockcodes.text = item.totalCodes.toString()
        currentView.tvInactive.setVisible(!item.isBlockValid)
        // Shown only when blockcode_id is 0 and there is at least one contact, so the notice below
        // always counts one or more contacts.
        currentView.tvWontSentEmail.setVisible(item.blockcode_id == 0 && !item.contacts.isNullOrEmpty())

        if(currentView.tvWontSentEmail.isVisible()){
            // Chooses plural or singular wording by contact count, e.g. 3 contacts gives the
            // plural text and 1 gives the singular one.
            currentView.tvWontSentEmail.text = if(item.contacts?.size ?: 0 > 1) "Os emails serão enviados assim que o evento for salvo" else "O email será enviado assim que o evento for salvo"
        }
    }
}
