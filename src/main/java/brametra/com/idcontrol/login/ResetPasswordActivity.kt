/*
 * Completes a password reset for the email handed over by the recover screen. onReset reads the
 * code, new password and repeated password in turn and stops at the first field that yields null.
 * It then calls LoginService.resetPassword, whose callback sets successOnChange. The back button
 * reads that flag to decide whether to return straight to the login screen.
 */
package brametra.com.idcontrol.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import kotlinx.android.synthetic.main.activity_reset_password.*
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.login.service.LoginService

class ResetPasswordActivity : BaseActivity() {


    /**
     * This is re-read from the activity parameter on each access; when it is null, onReset returns
     * without any message.
     */
    val email:String? get() { return getParameter<String>() }

    val service: LoginService by lazy { LoginService() }

    override fun layout(): Int {
        return R.layout.activity_reset_password
    }

    override fun start(savedInstanceState: Bundle?) {
        isFullScreen = true


        // ---- Voltar
        findViewById<Button>(R.id.btnBack).setOnClickListener {
            finish()
            // After a reset the recover screen closes too, back to the login.
            if (successOnChange) startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }

        findViewById<Button>(R.id.btnReset).setOnClickListener {
            onReset()
        }



        // The service's loading stream drives the loading indicator for as long as this activity
        // is subscribed.
        service.loading.subscribe {
            this@ResetPasswordActivity.showHideLoading(it)
        }

    }

    /**
     * This is set only by a successful resetPassword callback and is never reset, so one success
     * changes the back button for the rest of this screen's life.
     */
    private var successOnChange : Boolean = false
    fun onReset() {
        // --- get email and check
        val emailValue     = email ?: return

        // --- get values from fields
        val code: String? = getValueFromField(edtCode, message = "O código possui 6 caracteres")
        // The check order is code, then password, then repeat, so a bad code hides any problems in
        // the password fields.
        code ?: return

        val password: String? = getValueFromField(edtPassword, message = "É necessário que a nova senha tenha 6 caracteres ou mais")
        password ?: return

        val repeat: String? = getValueFromField(edtRepeatPassword, message = "É necessário que a repetição da senha tenha 6 caracteres ou mais")
        repeat ?: return

        // --- caso tenhamos uma diferença de senha, mostrar mensagem
        if (password != repeat) {
            // A mismatch only shows a message; no request is sent.
            alert("As senhas informadas precisam ser iguais")
        }
        // --- caso as senhas sejam iguais, chamar o reset
        else {
            // The arguments go in the order email, password, code, which differs from the order of
            // the fields on screen.
            service.resetPassword(emailValue, password, code) {
                // A null value means success, and any non-null string is shown to the user as the
                // error text.
                if (it == null) successOnChange = true
                alert( it ?: "Senha alterada com sucesso!")
            }
        }
    }
}
