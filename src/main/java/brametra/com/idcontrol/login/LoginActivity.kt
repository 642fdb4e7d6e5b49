/*
 * Login screen that checks the email and password fields, calls the login service and, on success,
 * stores the email and loads events. start wires the buttons, restores the last email and asks for
 * camera permission. It also maps the status observable and the service's loading stream onto the
 * loading overlay.
 */
package brametra.com.idcontrol.login

import android.Manifest
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_login.*
import brametra.com.idcontrol.R
import brametra.com.idcontrol.base.BaseLoginActivity
import brametra.com.idcontrol.common.Preferences

class LoginActivity : BaseLoginActivity() {
    override fun layout(): Int {
        return R.layout.activity_login
    }

    private val preferences by lazy { Preferences() }

    fun getEmail():String?{
        val value = edtEmail.text.toString()
        return when{
            value.trim().isEmpty() -> null
            // indexOf below 1 rejects text with no "@" (-1) or text starting with it (0). For
            // example, "@a.com" gives null while "a@b" passes; no other format check is made.
            value.trim().indexOf("@") <= 0 -> null
            else -> value.trim()
        }
    }

    fun getPassword():String?{
        val value = edtPassword.text.toString()
        return when{
            // Length counts only after trimming, so " 12345 " (five characters) is rejected, and
            // the trimmed value is returned.
            value.trim().length < 6 -> null
            else ->  value.trim()
        }
    }

    override fun start(bundle: Bundle?) {
        super.start(bundle)
        isFullScreen = true
        isLogging = true
        btnLogin.setOnClickListener {
            onLogin()
        }
        btnForgotPassword.setOnClickListener {
            onForgotPassword()
        }
        edtEmail.setText(preferences.string("email", ""))
        // Only the email is restored; the password always starts empty.
        edtPassword.setText("")
        requestPermission(Manifest.permission.CAMERA)
        observable
            .subscribe({
                // Any status other than idle or logging shows the events loading text.
                when(it){
                    Status.idle -> {
                        removeLoading()
                    }
                    Status.logging -> {
                        addLoading("Realizando login...")
                    }
                    else -> {
                        addLoading("Obtendo eventos...")
                    }
                }
            })

        service
            .loading
            .subscribe {
                showHideLoading(it)
            }
    }

    private fun onLogin() {
        // Validation stops at the first bad field, so only one alert shows at a time.
        val email = getEmail() ?: return alert("Informe o email corretamente")
        val password = getPassword() ?: return alert("A senha deve conter 6 ou mais caracteres")

        closeKeyboard()
        service.login(email, password){ error, result ->
            if(error != null){
                return@login alert(error)
            }
            if(result == null){
                // A null result with no error ends silently, and neither the email nor the events
                // are touched.
                return@login
            }

            // Saved only after a successful login, so the next start pre-fills this email.
            preferences.set("email", email)
            getEvents()
        }
    }

    private fun onForgotPassword() {
        runActivity(RecoverPasswordActivity::class)
    }
}
