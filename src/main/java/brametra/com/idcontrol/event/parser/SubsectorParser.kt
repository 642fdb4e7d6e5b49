/*
 * Converts Subsector entities to maps and converts maps back into stored Subsector records, one
 * level below SectorParser. When parsing a map, the repository's begin is called and the subsector
 * is found by subsector_id or created. Its fields are set, and it is linked to the `sector`
 * property and to a user found by user_role_id. Nested blockcodes are handed to a BlockcodeParser
 * with allowCommit false, and the last contact is filled in before a single commit. Set `sector`
 * before parsing a map.
 */
package brametra.com.idcontrol.event.parser

import brametra.com.idcontrol.blockcode.parser.BlockcodeParser
import brametra.com.idcontrol.common.castToInt
import brametra.com.idcontrol.common.parseDate
import brametra.com.idcontrol.realm.entities.Sector
import brametra.com.idcontrol.realm.entities.Subsector
import brametra.com.idcontrol.realm.repositories.BlockcodeContactRepository
import brametra.com.idcontrol.realm.repositories.SubsectorRepository
import brametra.com.idcontrol.realm.repositories.UserRepository

class SubsectorParser {
    var sector: Sector? = null

    private val repository: SubsectorRepository by lazy {
        SubsectorRepository()
    }
    private val blockcodeParser: BlockcodeParser by lazy {
        BlockcodeParser()
    }
    private val userRepository: UserRepository by lazy {
        UserRepository()
    }

    private val contactRepository: BlockcodeContactRepository by lazy {
        BlockcodeContactRepository()
    }

    fun parse(subsector: Subsector): Map<String, Any> {
        val data = hashMapOf<String, Any>(
                "id" to subsector.subsector_id,
                "realmId" to subsector.id,
                "title" to subsector.title,
                "isActive" to subsector.isActive
        )
        // Only blockcodes marked mustSave are included; a null blockcode list leaves the
        // "blockcodes" key out.
        subsector.blockcodes?.also {
            data["blockcodes"] = it.filter { s -> s.mustSave }.map { s -> blockcodeParser.parse(s) }
        }
        return data
    }

    fun parse(map: Map<String, Any>, allowCommit: Boolean = true): Subsector {
        val id = map["id"].castToInt()
        repository.allowCommit = allowCommit
        repository.begin()
        // Find-or-create by subsector_id, so a repeated id updates the same record.
        val subsector = repository.find("subsector_id", id) ?: repository.createWithId()
        subsector.subsector_id = id
        subsector.isActive = map["isActive"] as? Boolean ?: true
        subsector.title = map["title"] as? String ?: ""
        subsector.sector = sector
        // The user_role_id for the user lookup comes straight from this subsector's own map.
        subsector.user = userRepository.find("user_role_id", (map["user_role_id"].castToInt()))

        // Must precede the loop so every parsed blockcode links to this subsector.
        blockcodeParser.subsector = subsector
        @Suppress("UNCHECKED_CAST")
        (map["blockcodes"] as? List<Map<String, Any>>)?.forEach {
            blockcodeParser.parse(it, false)
        }

        @Suppress("UNCHECKED_CAST")
        (map["lastContact"] as? Map<String, Any>)?.also {
            // An existing contact object is reused and overwritten; a new one is created only when
            // the subsector has none.
            val contact = subsector.lastContact ?: contactRepository.createWithId()
            contact.name = it["name"] as? String ?: ""
            contact.email = it["email"] as? String ?: ""
            // A missing or non-string value sets sentEmailDate to null.
            contact.sentEmailDate = (it["sentEmailDate"] as? String)?.parseDate("yyyy-MM-dd HH:mm:ss")
            subsector.lastContact = contact
        }

        // Commit runs only after the blockcodes and the contact have been written.
        repository.commit()

        return subsector
    }
}
