/*
 * Handles the forgot-password screen. It checks that the typed email has an "@" after at least one
 * character, then asks LoginService to send a reset. On success it opens ResetPasswordActivity
 * with that email as its parameter.
 */
package brametra.com.idcontrol.login

import android.os.Bundle
import android.widget.Button
import kotlinx.android.synthetic.main.activity_recover_password.*
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.login.service.LoginService

class RecoverPasswordActivity : BaseActivity() {

    val service : LoginService by lazy {
       LoginService()
    }

    override fun layout(): Int {
        return R.layout.activity_recover_password
    }

    override fun start(savedInstanceState: Bundle?) {
        isFullScreen = true

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnRecover).setOnClickListener {

            val email = edtEmail.text.toString().trim()

            // indexOf gives -1 when "@" is missing and 0 when it comes first, so both "abc" and
            // "@x.com" are rejected before any request is made.
            if ( email.indexOf("@") <= 0 ) {
                alert("Informe o email corretamente")
            } else {
                service.requestResetPassword(edtEmail.text.toString().trim()) {
                    // A non-null callback value is treated as the failure case, whatever it
                    // contains.
                    if ( it != null ) {
                        alert("Email não encontrado na base de dados")
                    } else {
                        // The email passed here is what ResetPasswordActivity reads back through
                        // getParameter.
                        runActivity(ResetPasswordActivity::class, email)
                    }
                }
            }
        }



    }

}
