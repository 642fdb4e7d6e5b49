/*
 * Wraps the app's private shared preferences with typed getters and a setter that commits each
 * write at once, or gathers writes made inside inTransaction into one commit.
 */
package brametra.com.idcontrol.common

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences

class Preferences
{
    // Opened on first access, so globalContext must be non-null by the first read or write.
    private val sharedPreferences : SharedPreferences by lazy{ globalContext!!.getSharedPreferences("app", MODE_PRIVATE) }

  private  var transactionEditor : SharedPreferences.Editor? = null


    fun inTransaction(code : Preferences.() -> Unit)
    {
        // While this editor is set, set and delete put into it instead of committing, and one
        // commit follows the block.
        transactionEditor = sharedPreferences.edit()
        code.invoke(this)
        transactionEditor?.commit()
        transactionEditor = null
    }
    fun int(key : String, default : Int = 0) = sharedPreferences.getInt(key, default)

    fun string(key: String, default : String = "") : String = sharedPreferences.getString(key, default)

    fun bool(key : String, default : Boolean = false) = sharedPreferences.getBoolean(key, default)

    fun float(key : String, default : Float = 0.0f) = sharedPreferences.getFloat(key, default)

    operator fun<T> set(key : String, value : T)
    {
        val edt = transactionEditor ?: sharedPreferences.edit()
        when(value)
        {
            is String -> edt.putString(key, value)
            is Int -> edt.putInt(key, value)
            is Float -> edt.putFloat(key, value)
            is Boolean -> edt.putBoolean(key, value)
        }
        // Commits only outside a transaction; a value other than String, Int, Float or Boolean is
        // not stored.
        transactionEditor ?: edt.commit()
    }

    fun delete(key: String)
    {
        val edt = transactionEditor ?: sharedPreferences.edit()
        edt.remove(key)
        transactionEditor ?: edt.commit()
    }



}
