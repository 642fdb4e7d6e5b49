/*
 * A form to add or rename a subsector by its title. show stores the callback and the subsector
 * being edited, or null for a new one. populate sets the heading and the current title. confirm
 * passes back only the trimmed text, once it is not empty.
 */
package brametra.com.idcontrol.event.sector.dialog

import kotlinx.android.synthetic.main.subsector_form.view.*

import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.common.BaseDialogFragment
import brametra.com.idcontrol.common.textTrimmed
import brametra.com.idcontrol.realm.entities.Subsector

class SubsectorDialog: BaseDialogFragment() {

    /**
     * The callback gets just the new title, not the subsector, so the caller has to keep track of
     * which subsector, if any, it opened the dialog for.
     */
    private lateinit var callback:(subsector:String)->Unit
    private var subsector:Subsector? = null

    override val layout: Int
        get() = R.layout.subsector_form

    override fun populate() {
        contentView.let {
            it.setBackgroundResource(android.R.color.transparent)
            it.tvAction.text = if(subsector == null) "Adicionar" else "Editar"
            it.edtSubsector.setText(subsector?.title)
            it.btnOK.text = "SALVAR"
            it.btnClose.addClose()
            it.btnOK.addConfirm()
        }
    }

    override fun confirm() {
        contentView.let {
            if(it.edtSubsector.textTrimmed.isEmpty())
                it.tilSubsector.error = "É necessário informar o subsetor"
            else {
                callback.invoke(it.edtSubsector.textTrimmed)
                dismiss()
            }
        }
    }

    fun show(activity: BaseActivity?, subsector: Subsector? = null, callback:(subsector:String)->Unit) {
        this.callback = callback
        this.subsector = subsector
        this.show(activity)
    }
}
