/*
 * Asks for a positive whole-number quantity and hands it to the caller's callback. The show
 * overload stores the callback and any starting quantity before the base class shows the dialog.
 * confirm calls back and closes only once the entry passes its checks.
 */
package brametra.com.idcontrol.event.sector.dialog

import kotlinx.android.synthetic.main.code_form.view.*

import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.common.BaseDialogFragment
import brametra.com.idcontrol.common.textTrimmed

class CodeDialog : BaseDialogFragment() {

    private lateinit var callback:(Int)->Unit

    private var qtde = 0

    override val layout: Int
        get() = R.layout.code_form

    override fun populate() {
        contentView.let {
            it.setBackgroundResource(android.R.color.transparent)
            // Zero is the default, and it leaves the field empty rather than showing "0".
            if(qtde > 0)
                it.edtQtde.setText(qtde.toString())
            it.btnOK.text = "SALVAR"
            it.btnClose.addClose()
            it.btnOK.addConfirm()
        }
    }

    override fun confirm() {
        contentView.let {
            if (it.edtQtde.textTrimmed.isEmpty())
                it.tilQtde.error = "É necessário informar a quantidade"
            else if (it.edtQtde.textTrimmed.toIntOrNull()?:0 <= 0)
                it.tilQtde.error = "É necessário informar a quantidade maior que zero"
            else {
                callback(it.edtQtde.textTrimmed.toInt())
                dismiss()
            }
        }
    }

    fun show(activity: BaseActivity?, qtde:Int = 0, callback:(Int)->Unit) {
        this.callback = callback
        this.qtde = qtde
        this.show(activity)
    }

}
