/*
 * Converts Code records to and from plain maps. One direction builds a three-field map from a
 * Code. The other upserts a Code in the repository from a map, between begin and commit, and links
 * it to the blockcode set on the parser beforehand.
 */
package brametra.com.idcontrol.event.parser

import java.util.Date
import brametra.com.idcontrol.common.castToInt
import brametra.com.idcontrol.common.parseDate
import brametra.com.idcontrol.common.w3c
import brametra.com.idcontrol.realm.entities.Blockcode
import brametra.com.idcontrol.realm.entities.Code
import brametra.com.idcontrol.realm.repositories.CodeRepository

class CodeParser {
    private val repository: CodeRepository by lazy { CodeRepository() }

    /**
     * Set this before parse(map) so that each parsed code is linked to it; if it is null, codes
     * are stored with no blockcode.
     */
    var blockcode: Blockcode? = null

    fun parse(code: Code): Map<String, Any> {
        return mapOf(
            "code" to (code.code),
            "isValid" to code.isCodeValid,
            "useCodeDate" to (code.useCodeDate ?: Date()).w3c()
        )
    }

    fun parse(map: Map<String, Any?>, isAllowCommit: Boolean = true): Code {
        val id = map["id"].castToInt()

        repository.allowCommit = isAllowCommit
        repository.begin()

        // The lookup is by id, and a new record is created with that id only when none exists, so
        // parsing the same map twice updates one record.
        val code: Code = repository.find("id", id) ?: repository.createWithId(id)

        code.code = (map["code"] as? String) ?: ""
        code.isCodeValid = (map["isValid"] as? Boolean) ?: true
        code.useCodeDate = (map["useCodeDate"] as? String)?.parseDate()

        code.blockcode = this.blockcode

        repository.commit()

        return code
    }
}
