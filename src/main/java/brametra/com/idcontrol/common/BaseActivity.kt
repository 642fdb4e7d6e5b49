/*
 * Supplies a common base for the app's activities. onCreate pulls any parameters left in the
 * global mapParameters under the subclass's simple name, inflates layout(), wires the toolbar and
 * drawer, then hands over to start(). Activities pass data by calling runActivity, which stores
 * parameters before starting the target, and the target reads them back with getParameter. The
 * class also routes runtime permission results to completions kept per permission. It also
 * centralizes alerts, a single loading HUD, keyboard control and minimum-length field validation.
 */
package brametra.com.idcontrol.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import brametra.com.idcontrol.R
import brametra.com.idcontrol.login.LoginActivity
import brametra.com.idcontrol.main.MainActivity
import brametra.com.idcontrol.realm.entities.User
import kotlin.reflect.KClass

abstract class BaseActivity: AppCompatActivity() {
    /**
     * Created lazily by dialogHUD and cleared by removeLoading, so at most one HUD is held at a
     * time.
     */
    private var _dialogHUD: DialogHUD? = null

    /**
     * Completions waiting for a permission answer, keyed by permission string; a later request for
     * the same permission replaces the earlier completion.
     */
    private var requestPermissionMap = hashMapOf<String, ((Boolean, String) -> Unit)>()

    protected var isFullScreen: Boolean = false
        set(value){
            field = value
            // System UI and the action bar must be changed on the UI thread, so the setter posts
            // the change; true hides both the status bar and the action bar.
            runOnUiThread {
                val uiOptions =  if (value) View.SYSTEM_UI_FLAG_FULLSCREEN else  View.SYSTEM_UI_FLAG_VISIBLE
                window.getDecorView().setSystemUiVisibility(uiOptions)
                if (value)
                    supportActionBar?.hide()
                else
                    supportActionBar?.show()
            }
        }


    // Get Parameters ===================================

    private var localParameters: Any? = null

    /**
     * Resolves against what onCreate took from mapParameters: an Int key indexes a List when in
     * range, a String key looks up a Map, and anything else returns the whole object. With a
     * two-item list, key 1 gives the second item, while key 5 falls through and returns the list
     * itself. Because T is erased, the cast does not check the type here; a mismatch surfaces
     * where the caller uses the value.
     */
    protected fun <T>getParameter(key: Any? = null)  : T? {
        var _value: Any? = null
        val tmpParameters = localParameters



        if (tmpParameters is List<*> && key is Int && key < tmpParameters.size)
            _value = tmpParameters[key]
        else if (tmpParameters is Map<*, *> && key is String)
            _value = tmpParameters[key]
        else if (tmpParameters != null)
            _value = tmpParameters

        return _value as? T
    }

    protected fun hasBackButton(): Boolean = true

    /**
     * Hook invoked by onOptionsItemSelected just before the activity finishes from the home
     * button.
     */
    open fun beforeClose(){}

    // ---------------------------------

    lateinit var mainView: View

    // The logged user; Context.getUser() of newer Android versions must not hide it here.
    protected val user: User? @JvmName("getLoggedUser") get() = brametra.com.idcontrol.common.user



    // Navigation Menu ========================================
    private var navigationView: NavigationView?=null
    /**
     * Receives the item id of each navigation drawer selection wired in manageToolbar; the
     * listener reports every item as handled.
     */
    open protected fun processMenu(id: Int){}
    // ----------------------------------------------------------


    var title = ""
        set(value) {
            // Stores the title, then applies it on the UI thread via configTitleBar, which also
            // sets the up indicator.
            field = value
            runOnUiThread {
                configTitleBar(value)
            }
        }

    /**
     * Layout resource id that onCreate inflates before start runs.
     */
    abstract fun layout(): Int

    /**
     * Entry point for subclasses, called at the end of onCreate once parameters, content view,
     * mainView and toolbar are ready.
     */
    abstract fun start(bundle: Bundle?)

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // The home arrow finishes this activity after beforeClose rather than navigating to a
        // declared parent.
        android.R.id.home -> {
            beforeClose()
            this.finish()
            true
            }
        else -> super.onOptionsItemSelected(item)
    }

    private fun configTitleBar(value: String) {
        supportActionBar?.title = value
        if (hasBackButton())
            // The default up indicator is enabled for every activity except MainActivity and
            // LoginActivity.
            supportActionBar?.setDefaultDisplayHomeAsUpEnabled(this !is MainActivity && this !is LoginActivity)
    }

    public fun closeKeyboard() = toggleKeyboard()

    public fun showKeyboard(editText:EditText) = toggleKeyboard(editText)

    /**
     * With an EditText that accepts focus, it shows the soft keyboard. Otherwise, including a null
     * argument or refused focus, it hides the keyboard using mainView's window token, so onCreate
     * must have set mainView first.
     */
    private fun toggleKeyboard(editText:EditText? = null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (editText != null && editText.requestFocus()) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
        else
            imm.hideSoftInputFromWindow(mainView.windowToken, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Get Parameters ===============
        val classDetailName = this.javaClass.simpleName
        // Removing the entry delivers parameters to one instance only; a later instance of the
        // same class, including one recreated after a configuration change, starts without them.
        val parametersDetail = mapParameters[classDetailName]
        if (parametersDetail != null) {
            localParameters = parametersDetail
            mapParameters.remove(classDetailName)
        }
        // ----------------------------

        // Initial configuration
        setContentView(this.layout())
        // The root content container; toggleKeyboard uses its window token to hide the keyboard.
        mainView = findViewById(android.R.id.content)
        manageToolbar()

        // Load view and call abstract method start
        this.start(savedInstanceState)
    }


    // Toolbar and Menu =======================================================

    open protected fun manageToolbar(){
        // Verifica se existe recurso do Toolbar
        val toolbar = findViewById(R.id.toolbar) as Toolbar?
        if (toolbar != null){
            setSupportActionBar(toolbar)
            // Se existe, mas a classe corrente não for a Main Activity, apenas adiciona o back button
            if (this !is MainActivity) {
                supportActionBar?.setHomeButtonEnabled(true)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
            else { // Se existe, e for a Main Activity, verifica se tem menu
                // The drawer toggle is set up only when the layout has both nvn and drawer_layout;
                // syncState matches the toolbar icon to the drawer's current open state.
                val _nvn = findViewById(R.id.nvn) as NavigationView?
                if (_nvn != null) {
                    navigationView = _nvn
                    // Se tiver, deve tratar o resposividade vinda do drawer
                    val drawer = findViewById(R.id.drawer_layout) as DrawerLayout?
                    if (drawer != null){
                        val toggle = ActionBarDrawerToggle(
                                this, drawer, toolbar, R.string.navigation_drawer_open,
                                R.string.navigation_drawer_close)
                        drawer.addDrawerListener(toggle)
                        toggle.syncState()
                        navigationView?.setNavigationItemSelectedListener {
                            processMenu(it.itemId)
                            true
                        }
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------


    // Request Permission ===========================================


    fun requestPermission(permission: String, requestCode: Int = 1000, completion:((Boolean, String) -> Unit)? = null){
        // Three outcomes: if already granted, completion gets true at once; if the user denied
        // before, it gets false without asking again; otherwise the completion is stored and the
        // system dialog answers later through onRequestPermissionsResult.
        val selfPermission = ContextCompat.checkSelfPermission(this, permission)
        // Verfify permission granted
        if (selfPermission != PackageManager.PERMISSION_GRANTED) {
            // Verfy if user denied before
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                completion?.invoke(false, permission) // Return permission denied
            else {
                // Added completiion when user accept permission
                if (completion != null)
                    requestPermissionMap[permission] = completion
                // Request permission to user
                ActivityCompat.requestPermissions(this, arrayOf(permission),
                        requestCode)
            }
        }
        else
            completion?.invoke(true, permission) // Return permission granted
    }


    // Do with completion added in requestPermission
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first permission and first grant result are considered, matching
        // requestPermission, which asks for one at a time. An empty result, as from an interrupted
        // request, reports false. requestCode is not consulted, and the completion stays in the
        // map after it is called.
        val permission = permissions.firstOrNull()
        if (permission != null) {
            val completion = requestPermissionMap[permission]
            if (completion != null)
                completion.invoke(grantResults.firstOrNull() != null && grantResults.firstOrNull()!! == PackageManager.PERMISSION_GRANTED, permission)
        }
    }

    // ==============================================


    // Utils =====================================================

    fun runActivity(clazz: KClass<*>, parameters: Any? = null, isFinishCurrentActivity: Boolean = false) {

        if (isFinishCurrentActivity) finish()

        if (parameters != null)
            // Parameters travel through the global map under the target's simple name rather than
            // as Intent extras, so any object can be passed; the target's onCreate picks them up.
            mapParameters[clazz.java.simpleName] = parameters
        val intent = Intent(this, clazz.java)
        startActivity(intent)

    }

    fun confirm(message: String, completion:((Boolean) -> Unit)) {
        // Two-button alert: completion gets true for the first label and false for the second.
        this.alert(message, "Sim", "N\u00e3o", completion)
    }

    fun alert(message: String, positiveButton: String = "OK", negativeButton: String? = null,
              completion:((Boolean) -> Unit)? = null) {
        removeLoading()
        closeKeyboard()
        val builder = AlertDialog.Builder(this)

        builder.setMessage(message)
        builder.setTitle("idControl")
        // Dismissing the dialog without a button, for example with back, calls no completion.
        builder.setPositiveButton(positiveButton) { _, _ ->
            completion?.invoke(true)
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton) { _, _ ->
                completion?.invoke(false)
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    private val dialogHUD: DialogHUD get(){
        if (_dialogHUD == null)
            _dialogHUD = DialogHUD()
        return _dialogHUD!!
    }

    fun addLoading(message: String = "Lendo informa\u00e7\u00f5es...") {
        // Dismissing any existing HUD first keeps repeated calls from stacking HUDs.
        removeLoading()
        dialogHUD.show(this, message)

    }



    fun removeLoading() { _dialogHUD?.dismiss(); _dialogHUD = null }

    fun showHideLoading(isShow: Boolean, message: String = "Lendo informa\u00e7\u00f5es...") {
        if (isShow) addLoading(message) else removeLoading()
    }

    /**
     * Returns textTrimmed when its length reaches size, else null. The message goes to the
     * TextInputLayout when that is the EditText's direct parent, otherwise to an alert. With the
     * default size 6, a five-character value returns null and shows the message.
     */
    protected fun getValueFromField(edt: EditText, size: Int = 6, message: String): String? {
        var result: String? = null
        val til = edt.parent as? TextInputLayout
        if (edt.textTrimmed.length >= size) {
            til?.error = null
            result = edt.textTrimmed
        } else {
            if (til != null)
                til.error = message
            else
                alert(message)
        }
        return result
    }

    // ---------------------------------------------
}
