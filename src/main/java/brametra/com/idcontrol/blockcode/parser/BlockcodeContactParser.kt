/*
 * Converts blockcode contacts both ways. One path builds a map from an entity, and the other
 * upserts an entity from a map inside a repository transaction. Set blockcode before parsing maps,
 * because every parsed contact is linked to it.
 */
package brametra.com.idcontrol.blockcode.parser

import java.util.Date
import brametra.com.idcontrol.common.castToInt
import brametra.com.idcontrol.common.parseDate
import brametra.com.idcontrol.realm.entities.Blockcode
import brametra.com.idcontrol.realm.entities.BlockcodeContact
import brametra.com.idcontrol.realm.repositories.BlockcodeContactRepository

class BlockcodeContactParser {

    private val repository by lazy { BlockcodeContactRepository() }
    var blockcode: Blockcode? = null

    /**
     * id holds the server id and realmId holds the local entity id.
     */
    fun parse(blockcodeContact: BlockcodeContact): Map<String, Any?> = hashMapOf(
        "id" to blockcodeContact.blockcode_contact_id,
        "realmId" to blockcodeContact.id,
        "name" to blockcodeContact.name,
        "email" to blockcodeContact.email
    )

    fun parse(map: Map<String, *>, allowCommit: Boolean = true): BlockcodeContact {
        val id = castToInt(map["id"])

        // allowCommit is set before begin() so the whole upsert runs under that setting.
        repository.allowCommit = allowCommit
        repository.begin()

        // Looks up an existing contact by server id. When none matches, a new entity is created
        // instead.
        var blockcodeContact: BlockcodeContact? = repository.find("blockcode_contact_id", id)
        val isNew = blockcodeContact == null

        if (isNew) {
            blockcodeContact = repository.createWithId()
        }

        blockcodeContact!!.apply {

            blockcode_contact_id = id
            // Missing or non-String values fall back to an empty string, and isActive defaults to
            // true.
            name = map["name"] as? String ?: ""
            email = map["email"] as? String ?: ""
            isActive = map["isActive"] as? Boolean ?: true
            // A missing date falls back to now. sentEmailDate stays null when it is absent.
            created_at = (map["created_at"] as? String)?.parseDate() ?: Date()
            sentEmailDate = (map["sentEmailDate"] as? String)?.parseDate()
            // The link is overwritten even when the parser's blockcode is null.
            blockcode = this@BlockcodeContactParser.blockcode
        }

        // Pairs with the earlier begin() after all fields are written.
        repository.commit()

        return blockcodeContact
    }
}
