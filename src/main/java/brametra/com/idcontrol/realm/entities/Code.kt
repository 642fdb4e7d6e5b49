/*
 * Realm model for a single code string in a blockcode, tracking whether it is enabled and when it
 * was used.
 */
package brametra.com.idcontrol.realm.entities

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import brametra.com.idcontrol.common.brDateTime

open class Code : RealmObject() {

    @PrimaryKey
    var id: Int = 0
    var blockcode: Blockcode? = null
    var code: String = ""
    var useCodeDate: Date? = null
    var isCodeValid = true
    var mustSave = false

    /**
     * A used code counts as invalid even while isCodeValid stays true.
     */
    fun isInvalid(): Boolean {
        return !isCodeValid || useCodeDate != null
    }

    /**
     * Unused codes give empty text; otherwise startText, " em " and the date from brDateTime.
     */
    fun usedCodeText(startText: String = "Código utilizado"): String {

        return if (useCodeDate != null) {
            "$startText em " + useCodeDate?.brDateTime()
        } else {
            ""
        }
    }
}
