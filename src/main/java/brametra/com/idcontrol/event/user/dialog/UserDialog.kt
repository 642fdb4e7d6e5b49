/*
 * Collects a name, email and optional password for a user, validates them and passes the result to
 * a caller-supplied callback. Callers may chain onlyNameAndEmail(), then call show(activity, user,
 * callback), which stores the user and callback before the base class displays the dialog.
 * populate() fills the fields and binds confirm() to the OK button. In default mode, a changed
 * email is checked against the event's other sectors and then through UserService, whose loading
 * stream drives the OK button and the progress row.
 */
package brametra.com.idcontrol.event.user.dialog

import kotlinx.android.synthetic.main.user_form.view.*
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.common.BaseDialogFragment
import brametra.com.idcontrol.common.getTextTrimmed
import brametra.com.idcontrol.common.setVisible
import brametra.com.idcontrol.event.user.service.UserService
import brametra.com.idcontrol.realm.entities.Sector
import brametra.com.idcontrol.realm.entities.User

class UserDialog : BaseDialogFragment() {
    /**
     * Receives the edited user (null when adding), the trimmed name and email, the password or
     * null when blank, and the id from checkUser, or 0 when no remote check ran.
     */
    private var callback: ((User?, String, String, String?, Int) -> Unit)? = null
    private var user: User? = null
    var sector: Sector? = null

    override val layout = R.layout.user_form
    private val service by lazy { UserService() }
    /**
     * When true, the form becomes a contact entry: no password field, and the email must contain
     * "@".
     */
    private var isOnlyNameAndEmail = false

    override fun populate() {

        // While loading, OK is disabled, the validating row is shown and any earlier invalid-user
        // message is hidden; view updates go through runOnUiThread.
        service.loading.subscribe {
            activity?.runOnUiThread {
                contentView.llUserInvalid.setVisible(false)
                contentView.btnOK.isEnabled = !it
                contentView.llValidatingUser.setVisible(it)
            }
        }

        contentView.edtName.setText(user?.name)
        contentView.edtEmail.setText(user?.email)

        if (isOnlyNameAndEmail) {
            contentView.tvTitle.text = "Contato"
            contentView.tvOperation.text = "Adicionar"
            contentView.tilPassword.setVisible(false)
            contentView.tilEmail.hint = "Informe o email"
        } else {
            // Labels and the password hint depend on whether an existing user was passed to
            // show().
            contentView.tvOperation.text = if (user == null) "Adicionar" else "Editar"
            contentView.tilPassword.hint = if (user == null) "Informe a senha" else "Informe a senha (opcional)"
        }

        addConfirm(contentView.btnOK)
        addClose(contentView.btnClose)
        contentView.btnOK.text = "SALVAR"
    }

    override fun confirm() {
        with(contentView) {
            // Errors are cleared first, so only the first failing check shows its message, because
            // each check returns.
            tilName.error = null
            tilEmail.error = null
            tilPassword.error = null

            if (edtName.getTextTrimmed().isEmpty()) {
                tilName.error = "Informe o nome corretamente"
                return
            }

            if (edtEmail.getTextTrimmed().isEmpty()) {
                tilEmail.error = "Informe o email corretamente"
                return
            }

            // Only contact mode requires "@"; default mode accepts any non-empty email.
            if (isOnlyNameAndEmail && edtEmail.getTextTrimmed().indexOf("@") == -1) {
                tilEmail.error = "Informe o email corretamente"
                return
            }

            // Adding needs a trimmed password of at least 6 characters; editing accepts a blank
            // one, but a non-blank one still needs 6, e.g. "abc" fails and "" passes.
            if (user == null && !isOnlyNameAndEmail) {
                if (edtPassword.getTextTrimmed().isEmpty()) {
                    tilPassword.error = "É necessário preencher a senha"
                    return
                }

                if (edtPassword.getTextTrimmed().length < 6) {
                    tilPassword.error = "A senha deve possuir ao menos 6 caracteres"
                    return
                }
            } else if (!isOnlyNameAndEmail) {
                if (edtPassword.getTextTrimmed().isNotEmpty()) {
                    if (edtPassword.getTextTrimmed().length < 6) {
                        tilPassword.error = "A senha deve possuir ao menos 6 caracteres"
                        return
                    }
                }
            }

            // An email equal to the sector's current user's email skips both checks. With a null
            // sector the comparison is true, but the filter yields null and checkUser gets sector
            // id 0.
            if (!isOnlyNameAndEmail && sector?.user?.email != edtEmail.getTextTrimmed()) {
                // The user must not already be assigned to another sector of an ongoing event
                val conflictingSectors = sector?.event?.sectors?.filter {
                    // Only sectors of an event whose isPast is false count, and the dialog's own
                    // sector is excluded.
                    it.user?.email == edtEmail.getTextTrimmed() && it.event?.isPast == false && it != this@UserDialog.sector
                }
                if (conflictingSectors?.isNotEmpty() == true) {
                    llUserInvalid.setVisible(true)
                    tvUserInvalid.text = "Usuário já utilizado em outro setor"
                    return
                }

                // On error the message is shown and the dialog stays open; otherwise the callback
                // gets the returned id, or 0 if it is null.
                service.checkUser(edtEmail.getTextTrimmed(), sector?.sector_id ?: 0) { id, error ->
                    error?.let {
                        contentView.llUserInvalid.setVisible(true)
                        contentView.tvUserInvalid.text = it
                        return@checkUser
                    }

                    callback?.invoke(user, edtName.getTextTrimmed(), edtEmail.getTextTrimmed(),
                            if (edtPassword.getTextTrimmed().isNotEmpty()) edtPassword.getTextTrimmed() else null,
                            id ?: 0)
                    dismiss()
                }
                // The result arrives in the lambda above, so this return keeps the direct callback
                // below from also firing.
                return
            }

            // Reached in contact mode or when the email is unchanged, so the id is always 0.
            callback?.invoke(user, edtName.getTextTrimmed(), edtEmail.getTextTrimmed(),
                    if (edtPassword.getTextTrimmed().isNotEmpty()) edtPassword.getTextTrimmed() else null,
                    0)
            dismiss()
        }
    }

    /**
     * Returns this so it can be chained before show().
     */
    fun onlyNameAndEmail(): UserDialog {
        this.isOnlyNameAndEmail = true
        return this
    }

    fun show(activity: BaseActivity?, user: User? = null, callback: (User?, String, String, String?, Int) -> Unit) {
        this.callback = callback
        this.user = user
        show(activity)
    }
}
