/*
 * Lets the logged-in user edit their name and optionally change their password. The fields are
 * filled from the logged user when the screen starts, and the switch shows or hides the password
 * fields. save validates the fields before handing them to the login service. The service's
 * loading stream drives the progress indicator, and its callback result is shown as an alert.
 */
package brametra.com.idcontrol.user.activity

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import brametra.com.idcontrol.R
import brametra.com.idcontrol.common.BaseActivity
import brametra.com.idcontrol.common.setVisible
import brametra.com.idcontrol.login.service.LoginService

class UserActivity : BaseActivity() {

    override fun layout(): Int {
        return R.layout.activity_user
    }

    private val service by lazy { LoginService() }
    /**
     * This property is initialised during construction, which forces the lazy service at that
     * point; a null user leaves both fields empty.
     */
    private val accountUser = service.loggedUser()

    override fun start(savedInstanceState: Bundle?) {
        setTitle("Minha Conta")

        findViewById<EditText>(R.id.edtUserName).setText(accountUser?.name)
        findViewById<TextView>(R.id.tvUserEmail).setText(accountUser?.email)

        findViewById<SwitchCompat>(R.id.chkChangePassword).setOnCheckedChangeListener { _, isChecked ->
            findViewById<View>(R.id.llPasswords).setVisible(isChecked)
        }

        findViewById<Button>(R.id.btnUserSave).setOnClickListener {
            save()
        }

        service.loading.subscribe {
            runOnUiThread {
                showHideLoading(it, "Atualizando...")
            }
        }
    }

    private fun save() {
        // Each nested let goes on only when getValueFromField returns non-null. The name passes 3
        // explicitly, while the password fields rely on that method's default argument.
        getValueFromField(findViewById<EditText>(R.id.edtUserName), 3, "É necessário informar o nome do paciente")?.let {
            var newPassword: String? = null
            if (findViewById<SwitchCompat>(R.id.chkChangePassword).isChecked) {
                getValueFromField(findViewById<EditText>(R.id.edtPassword), message = "É necessário que a nova senha tenha 6 caracteres ou mais")?.let {
                    newPassword = it
                    getValueFromField(findViewById<EditText>(R.id.edtRepeatPassword), message = "É necessário que a repetição da senha tenha 6 caracteres ou mais")?.let {
                        // Mismatched passwords stop the save after an alert. A null from either
                        // password field also returns without calling update.
                        if (newPassword != it) {
                            alert("As senhas informadas precisam ser iguais")
                            return
                        }
                    } ?: return
                } ?: return
            }
            // newPassword stays null when the switch is off. A null callback argument shows the
            // success text; any other value is shown as the message.
            service.update(it, newPassword) {
                alert(it ?: "Dados atualizados com sucesso!")
            }
        }
    }
}
