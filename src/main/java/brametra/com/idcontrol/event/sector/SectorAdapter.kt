/*
 * Renders a mixed list of Sector and Subsector rows. getView picks the sector or subsector layout
 * for each item and sets currentView, then render fills that view. The adapter's isSimpleEvent
 * flag decides which sector panels appear. In simple mode a sector shows its summed code count;
 * otherwise it shows a no-subsector notice when it has no subsectors. The send-date labels follow
 * the event's own isSimpleEvent rather than this flag, and a missing date prints as the current
 * time.
 */
package brametra.com.idcontrol.event.sector

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Date

import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.MRFBaseAdapter
import brametra.com.idcontrol.common.brDateTime
import brametra.com.idcontrol.common.setTextAndVisibility
import brametra.com.idcontrol.common.setVisible
import brametra.com.idcontrol.realm.entities.Blockcode
import brametra.com.idcontrol.realm.entities.BlockcodeContact
import brametra.com.idcontrol.realm.entities.Sector
import brametra.com.idcontrol.realm.entities.Subsector

class SectorAdapter: MRFBaseAdapter<Any>() {
    override val layout: Int = R.layout.item_sector

    /**
     * reload() runs only on an actual change, so assigning the same value does not redraw.
     */
    var isSimpleEvent = true
      set(value) {
          if (field != value) {
              field = value
              reload()
          }
      }

    // Most recent contact among the subsectors; a missing send date counts as now
    private fun lastContact(subsectors: List<Subsector>?): BlockcodeContact? {
        if (subsectors.isNullOrEmpty()) return null
        return subsectors.mapNotNull { it.lastContact }
            .sortedByDescending { it.sentEmailDate ?: Date() }
            .firstOrNull()
    }

    /**
     * Widgets are looked up in currentView, so getView must assign it first; items that are
     * neither Sector nor Subsector leave the view untouched.
     */
    override fun render(item: Any): Unit = with (currentView) {
        if (item is Sector) {
            findViewById<TextView>(R.id.lblSector).text = item.sector
            findViewById<TextView>(R.id.tvSectorInactive).setVisible(!item.isActive)
            findViewById<TextView>(R.id.lblCanAccessAllSectors).setVisible(item.canAccessAllSectors)
            findViewById<TextView>(R.id.tvUser).text = item.user?.name ?: "** usuário não associado **"
            findViewById<LinearLayout>(R.id.pnlCodes).setVisible(isSimpleEvent)
            // In detailed mode the divider shows only for a sector without subsectors, and a null
            // list counts as zero.
            findViewById<LinearLayout>(R.id.pnlSectorDivisor).setVisible(
                if (isSimpleEvent) true else item.subsectors?.size ?: 0 == 0
            )
            if (isSimpleEvent) {
                // Sums totalCodes over every blockcode of every subsector, e.g. 3 and 5 give 8.
                // Only a null subsector list falls back to event.validCodes; an empty list sums to
                // 0 and prints "-".
                val codes = item.subsectors?.sumBy { it.blockcodes?.sumBy(Blockcode::totalCodes) ?: 0 }
                    ?: item.event?.validCodes ?: 0
                findViewById<TextView>(R.id.tvCodes).text = if (codes == 0) "-" else codes.toString()
            }
            findViewById<LinearLayout>(R.id.llNoSubsector).setVisible(if (isSimpleEvent) false else item.subsectors?.size ?: 0 == 0)
            // The sector's send date shows only for simple events, and only when some subsector
            // has a contact.
            findViewById<TextView>(R.id.tvSectorSentEmailDate).setVisible(false)
            if (item.event?.isSimpleEvent == true) {
                lastContact(item.subsectors)?.let {
                    findViewById<TextView>(R.id.tvSectorSentEmailDate).setTextAndVisibility("Data de envio: ${(it.sentEmailDate ?: Date()).brDateTime()}")
                }
            }
            Unit
        } else if (item is Subsector) {
            findViewById<TextView>(R.id.tvSubsector).text = item.title
            findViewById<TextView>(R.id.tvSubsectorInactive).setVisible(!item.isActive)
            val codes = item.blockcodes?.sumBy(Blockcode::totalCodes) ?: 0
            findViewById<TextView>(R.id.tvSubsectorCodes).text = if (codes == 0) "-" else codes.toString()
            val subsectors = item.sector?.subsectors ?: listOf()
            val pos = subsectors.indexOf(item)
            // Only the last subsector in its sector's list gets the divider. An item missing from
            // the list yields -1, which matches only an empty list.
            findViewById<LinearLayout>(R.id.llMasterSubSectorDivisor).setVisible(pos == subsectors.size - 1)
            findViewById<TextView>(R.id.tvSubsectorSentEmailDate).setVisible(false)
            // Subsector send dates appear only when the event is not simple, the opposite of the
            // sector-level label.
            if (item.sector?.event?.isSimpleEvent == false) {
                item.lastContact?.let {
                    findViewById<TextView>(R.id.tvSubsectorSentEmailDate).setTextAndVisibility("Data de envio: ${(it.sentEmailDate ?: Date()).brDateTime()}")
                }
            }
            Unit
        }
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        val item = getItem(position)
        val layout = if(item is Sector) R.layout.item_sector else R.layout.item_subsector
        // Every call inflates a fresh view by item type; the passed-in view is not reused.
        this.currentView = layoutInflater.inflate(layout, null)
        render(item)
        return currentView
    }
}
