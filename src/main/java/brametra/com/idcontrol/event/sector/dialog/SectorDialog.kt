/*
 * A form to add or edit a sector's name and its all-sectors access flag. show stores the callback
 * and the sector being edited, or null for a new one. populate picks the heading and fills the
 * fields from that sector. confirm returns the same sector object with the trimmed name and the
 * checkbox state, and the caller decides whether to add or update.
 */
package brametra.com.idcontrol.event.sector.dialog

import kotlinx.android.synthetic.main.sector_form.view.*

import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.common.BaseDialogFragment
import brametra.com.idcontrol.common.textTrimmed
import brametra.com.idcontrol.realm.entities.Sector

class SectorDialog: BaseDialogFragment() {

    /**
     * The callback is nullable, so if show never set it, confirm still closes the dialog but
     * reports nothing.
     */
    private var callback:((sector:Sector?, name:String, canAccessAllSectors:Boolean)->Unit)? = null
    private var sector:Sector? = null

    override val layout: Int
        get() = R.layout.sector_form

    override fun populate() {
        contentView.let {
            it.setBackgroundResource(android.R.color.transparent)
            it.tvAction.text = if(sector == null) "Adicionar" else "Editar"
            it.edtSector.setText(sector?.sector)
            // With no sector, the box starts unchecked.
            it.chkCanAccessAllSectors.isChecked = sector?.canAccessAllSectors?:false
            it.btnOK.text = "SALVAR"
            it.btnClose.addClose()
            it.btnOK.addConfirm()
        }
    }

    override fun confirm() {
        contentView.let {
            if (it.edtSector.textTrimmed.isEmpty())
                it.tilSector.error = "É necessário informar o setor"
            else {
                callback?.invoke(sector, it.edtSector.textTrimmed, it.chkCanAccessAllSectors.isChecked)
                dismiss()
            }
        }
    }

    fun show(activity: BaseActivity?, sector: Sector? = null, callback:(sector:Sector?, name:String, canAccessAllSectors:Boolean)->Unit){
        this.callback = callback
        this.sector = sector
        this.show(activity)
    }

}
