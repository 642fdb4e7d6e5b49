/*
 * Provides an AlertDialog-based DialogFragment whose content comes from a subclass's layout
 * resource. Callers open it with show(activity), which stores the activity that onCreateDialog
 * needs for its builder and inflater. onCreateDialog inflates the layout into contentView, calls
 * populate so the subclass can fill it, and adds a title and Cancelar/OK buttons when asked.
 * onStart then rewires OK to confirm, and the addClose/addConfirm helpers wire the subclass's own
 * buttons to close and confirm.
 */
package brametra.com.idcontrol.common

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageButton

abstract class BaseDialogFragment(val title: String? = null, val hasButtons: Boolean = false) : DialogFragment() {

    protected var viewActivity: BaseActivity? = null
    open fun populate(){ }
    open fun confirm() { }
    open fun close() { dismiss() }

    lateinit var contentView: View
        protected set

    abstract val layout: Int

    fun addClose(button: ImageButton) {
        button.setOnClickListener { close() }
    }

    /**
     * The extension forms let subclasses write button.addClose(); the JvmName annotations are
     * needed because each has the same JVM signature as the member taking the button as a
     * parameter.
     */
    @JvmName("addCloseTo") fun ImageButton.addClose() = addClose(this)
    @JvmName("addConfirmTo") fun Button.addConfirm() = addConfirm(this)

    fun addConfirm(button: Button) {
        button.setOnClickListener { confirm() }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog that the system restores with its recreated activity never went through
        // show(activity): viewActivity and what the subclass's show set are gone, so it closes.
        if (viewActivity == null) {
            // Turning showsDialog off before dismissing stops the fragment from building a dialog,
            // whose onCreateDialog would dereference the null viewActivity.
            showsDialog = false
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        (dialog as? AlertDialog)?.run {
            // This replaces the listener set by the builder, so OK no longer dismisses the dialog
            // by itself; it stays open until confirm or close dismisses it.
            getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                confirm()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {


        // viewActivity is set only by show(activity); a restored dialog closes in onCreate first.
        val builder = AlertDialog.Builder(viewActivity!!)

        val inflater = viewActivity!!.layoutInflater
        // contentView is assigned before populate runs, because populate in subclasses reads it.
        contentView = inflater.inflate(layout, null)
        this.populate()
        builder.setView(contentView)

        if (hasButtons) {
            // Cancelar's empty listener still closes the dialog through AlertDialog's default
            // handling, while OK's empty listener is replaced in onStart.
            builder.setNegativeButton("Cancelar") { _, _ ->
            }
                    .setPositiveButton("OK") { _, _ -> }
        }

        title?.run {
            builder.setTitle(this)
        }

        return builder.create()
    }

    fun show(activity: BaseActivity?) {
        viewActivity = activity
        this.show(activity?.supportFragmentManager, "Dialog")
    }
}
