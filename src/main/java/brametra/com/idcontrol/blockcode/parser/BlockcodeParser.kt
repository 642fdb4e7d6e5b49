/*
 * Converts Blockcode entities to string-keyed maps and back. The entity-to-map parse emits a
 * W3C-formatted expiry date and nested maps for contacts flagged mustSave. The map-to-entity parse
 * updates or creates a Blockcode by blockcode_id inside one repository transaction, then hands it
 * to CodeParser and BlockcodeContactParser for the nested "codes" and "contacts" before a single
 * commit. Set subsector beforehand, since it is copied onto each parsed blockcode.
 */
package brametra.com.idcontrol.blockcode.parser

import java.util.Date
import brametra.com.idcontrol.common.castToInt
import brametra.com.idcontrol.common.parseSqlDate
import brametra.com.idcontrol.common.w3c
import brametra.com.idcontrol.event.parser.CodeParser
import brametra.com.idcontrol.realm.entities.Blockcode
import brametra.com.idcontrol.realm.entities.Subsector
import brametra.com.idcontrol.realm.repositories.BlockcodeRepository

class BlockcodeParser {
    private val repository by lazy{ BlockcodeRepository() }
    private val codeParser:CodeParser by lazy{ CodeParser() }
    private val blockcodeContactParser:BlockcodeContactParser by lazy{ BlockcodeContactParser() }
    var subsector: Subsector? = null

    /**
     * A null validThruDate is sent as the current time.
     */
    fun parse(blockcode: Blockcode) = hashMapOf<String, Any>(
        "id" to blockcode.blockcode_id,
        "realmId" to blockcode.id,
        "validThruDate" to (blockcode.validThruDate ?: Date()).w3c(),
        "totalCodes" to blockcode.totalCodes,
        "isValid" to blockcode.isBlockValid
    ).apply {
        // Only contacts flagged for saving are included
        if (blockcode.contacts != null)
            this["contacts"] = blockcode.contacts
                .filter{ it.mustSave }
                .map{ blockcodeContactParser.parse(it) }
    }

    fun parse(map: Map<String, Any>, allowCommit:Boolean = true): Blockcode {
        val vId = map["id"].castToInt()
        repository.allowCommit = allowCommit
        repository.begin()
        // Matches on the server id blockcode_id, not the local id, so a repeated id updates the
        // existing row instead of adding one.
        val blockcode = repository.find("blockcode_id", vId) ?: repository.createWithId()

        blockcode.blockcode_id = vId
        // Missing or non-string dates fall back to now, and a missing isValid falls back to true.
        blockcode.validThruDate = (map["validThruDate"] as? String)?.parseSqlDate() ?: Date()
        blockcode.totalCodes = map["totalCodes"].castToInt()
        blockcode.isBlockValid = map["isValid"] as? Boolean ?: true
        blockcode.created_at = (map["created_at"] as? String)?.parseSqlDate() ?: Date()
        blockcode.subsector = this.subsector

        codeParser.blockcode = blockcode
        (map["codes"] as? List<Map<String, Any>>)?.forEach{ codeParser.parse(it, false) }

        blockcodeContactParser.blockcode = blockcode
        (map["contacts"] as? List<Map<String, Any>>)?.forEach{ blockcodeContactParser.parse(it, false) }

        // One commit after the nested parsers, which receive false as their second argument while
        // the transaction is open.
        repository.commit()
        return blockcode
    }
}
