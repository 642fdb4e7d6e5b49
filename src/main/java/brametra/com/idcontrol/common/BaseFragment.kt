/*
 * Gives fragments one layout that is inflated once and one setup call that runs once. onCreateView
 * inflates layout() only on its first call and returns the same view afterwards, and onViewCreated
 * calls start only the first time. This holds even when the fragment's view is requested again.
 * getParameter reads localParameters by index or key, and alert and confirm pass messages on to
 * mainActivity.
 */
package brametra.com.idcontrol.common

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseFragment : Fragment() {

    private var _mainView: View? = null
    /**
     * Throws if read before onCreateView has inflated the layout.
     */
    protected val mainView: View get() = _mainView!!
    private var localParameters: Any? = null

    // Looks the key up in a list or map of parameters, otherwise returns the parameters themselves
    protected fun <T> getParameter(key: Any? = null): T? {
        val tmpParameters = localParameters
        return when {
            // Example: with parameters listOf("a", "b"), key 1 gives "b", while key 5 is out of
            // range and falls through to the else branch, returning the whole list.
            tmpParameters is List<*> && key is Int && key < tmpParameters.size ->
                    tmpParameters[key]
            // A missing key in a map gives null.
            tmpParameters is Map<*, *> && key is String ->
                    tmpParameters[key]
            else -> tmpParameters
        } as? T
    }

    private var isViewCreated = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (_mainView == null) { _mainView = inflater.inflate(layout(), container, false) }
        return _mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Since the view is reused, start runs once per fragment instance and savedInstanceState
        // comes only from that first call.
        if (!isViewCreated) {
            isViewCreated = true
            this.start(savedInstanceState)
        }
    }

    abstract fun layout(): Int
    abstract fun start(savedInstanceState: Bundle?)

    fun alert(message: String, positiveButton: String = "OK", negativeButton: String? = null, completion: ((Boolean) -> Unit)? = null) {
        mainActivity?.alert(message, positiveButton, negativeButton, completion)
    }

    /**
     * Fixes the button labels to Sim and Não and hands completion on to alert.
     */
    fun confirm(message: String, completion: (Boolean) -> Unit) { alert(message, "Sim", "Não", completion) }
}
