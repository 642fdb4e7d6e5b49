/*
 * Binds one Event to the item_event row: the base adapter supplies currentView, and render fills
 * its labels and toggles panels from the event, its sector tree and the signed-in user. The code
 * count prefers the sum over nested sectors and falls back to the event's own totals. Non-admin
 * users with a sector see that first sector's counters instead.
 */
package brametra.com.idcontrol.event.adapter

import android.widget.LinearLayout
import android.widget.TextView
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.MRFBaseAdapter
import brametra.com.idcontrol.common.brTime
import brametra.com.idcontrol.common.setTextAndVisibility
import brametra.com.idcontrol.common.setVisible
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.realm.entities.Event

class EventAdapter: MRFBaseAdapter<Event>() {

    /**
     * Set by the adapter's owner; when true the admin action panel stays hidden on every row.
     */
    var isPast = false
    var isActive = true

    override val layout: Int
        get() = R.layout.item_event

    override fun render(item: Event) {
        val event = item; val root = currentView

        val llEventMore = root.findViewById<LinearLayout>(R.id.llEventMore)
        // Shown only for a signed-in admin, on a list that is not past, for an active event; a
        // null user hides it.
        llEventMore.setVisible(user?.isAdmin() == true && !isPast && event.isActive)

        // A name that is blank after trimming shows a placeholder instead of empty text.
        root.findViewById<TextView>(R.id.lblEvent).text = if (event.event.trim().isEmpty()) "** evento sem nome **" else event.event

        // popular dados

        root.findViewById<TextView>(R.id.tvSector).setVisible(false)

        root.findViewById<TextView>(R.id.tvEventInactive).setVisible(!item.isActive)

        root.findViewById<TextView>(R.id.lblDate).setTextAndVisibility(event.titleDate())
        root.findViewById<TextView>(R.id.lblAddress).setVisible(false)


        // validar setores / quantidade de setores
        var sectorCodes = 0
        val itemSectors = item.sectors

        if (itemSectors != null) {
            // Sums totalCodes over every block code of every subsector of every sector, counting
            // null lists as zero; e.g. sector A with block codes of 3 and 4, plus sector B with no
            // subsectors, gives 7.
            sectorCodes = itemSectors.map { s ->
                if(s.subsectors != null) s.subsectors!!.map { ss ->
                    if (ss.blockcodes != null) ss.blockcodes!!.map { bc -> bc.totalCodes }.sum() else 0
                }.sum() else 0
            }.sum()
        }

        // quantidade

        val totalValidCodes = if (sectorCodes == 0) item.validCodes else sectorCodes
        val totalInvalidCodes = item.invalidCodes
        // An empty sector list gives 0 here, so the next line also falls back to the event's
        // stored count.
        var totalSectors = if(itemSectors != null) itemSectors.size else event.totalSectors
        if (totalSectors == 0) totalSectors = event.totalSectors

        root.findViewById<LinearLayout>(R.id.llSectors).setVisible(true)

        root.findViewById<TextView>(R.id.lblCodes).text = totalValidCodes.toString()
        root.findViewById<TextView>(R.id.lblSectors).text = totalSectors.toString()

        // With no start date the label is hidden.
        root.findViewById<TextView>(R.id.lblEntraceTime).setVisible(event.startDate != null)
        root.findViewById<TextView>(R.id.lblEntraceTime).text = event.startDate?.brTime() ?: "-"
        if(event.endDate != null) {
            root.findViewById<LinearLayout>(R.id.pnlExitTime).setVisible(true)
            root.findViewById<TextView>(R.id.lblExitTime).text = event.endDate?.brTime()
        } else {
            root.findViewById<LinearLayout>(R.id.pnlExitTime).setVisible(false)
        }

        val currentSector = itemSectors?.firstOrNull()

        // Only a non-null, non-admin user reaches this branch; a null user gets the event-wide
        // totals. The first sector alone supplies every counter here.
        if(user?.isAdmin() == false && currentSector != null) {
            root.findViewById<LinearLayout>(R.id.llSectors).setVisible(false)
            root.findViewById<TextView>(R.id.tvSector).setVisible(true)
            root.findViewById<TextView>(R.id.tvSector).text = "Setor: ${currentSector.sector}"
            root.findViewById<TextView>(R.id.lblCodes).text = currentSector.valid_codes.toString()
            root.findViewById<TextView>(R.id.lblValidCodes).text = currentSector.used_codes.toString()
            root.findViewById<TextView>(R.id.lblInvalidCodes).text = currentSector.invalid_codes.toString()
            root.findViewById<TextView>(R.id.tvRepeatedCodes).text = currentSector.repeated_codes.toString()
        } else {
            root.findViewById<TextView>(R.id.lblValidCodes).text = event.usedCodes.toString()
            root.findViewById<TextView>(R.id.lblInvalidCodes).text = totalInvalidCodes.toString()
            root.findViewById<TextView>(R.id.tvRepeatedCodes).text = event.repeatedCodes.toString()
        }

        // Marks rows whose event still has unsaved changes.
        root.findViewById<LinearLayout>(R.id.llInEditMode).setVisible(event.mustSave)

    }
}
