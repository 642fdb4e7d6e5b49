/*
 * Converts Sector entities to maps and converts maps back into stored Sector records, handing
 * nested subsectors to a SubsectorParser in both directions. When parsing a map, the repository's
 * begin is called and the sector is found by sector_id or created. Its fields are then filled, and
 * it is linked to the `event` property and to a user looked up by user_role_id. Each nested
 * subsector is parsed next, and commit is called once at the end. Assign `event` before parsing a
 * map, or the stored sector gets a null event.
 */
package brametra.com.idcontrol.event.parser

import brametra.com.idcontrol.common.castToInt
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.entities.Sector
import brametra.com.idcontrol.realm.repositories.SectorRepository
import brametra.com.idcontrol.realm.repositories.UserRepository

class SectorParser {
    var event: Event? = null

    val repository: SectorRepository by lazy {
        SectorRepository()
    }
    private val userRepository: UserRepository by lazy {
        UserRepository()
    }
    private val subsectorParser: SubsectorParser by lazy {
        SubsectorParser()
    }

    fun parse(sector: Sector): Map<String, Any?> {
        val data = hashMapOf<String, Any?>(
                "id" to sector.sector_id,
                "realmId" to sector.id,
                "user_role_id" to (sector.user?.user_role_id ?: 0),
                "realmUserId" to (sector.user?.id ?: 0),
                "sector" to sector.sector,
                "isActive" to sector.isActive,
                "canAccessAllSectors" to sector.canAccessAllSectors
        )
        // Only subsectors marked mustSave go into the map; when the subsector list is null the
        // "subsectors" key is left out entirely.
        sector.subsectors?.also {
            data["subsectors"] = it.filter { s -> s.mustSave }.map { s -> subsectorParser.parse(s) }
        }
        return data
    }

    fun parse(map: Map<String, Any?>, allowCommit: Boolean = true): Sector {
        val id = map["id"].castToInt()
        val user_role_id = map["user_role_id"].castToInt()
        repository.allowCommit = allowCommit
        repository.begin()
        // Looking up by sector_id first means re-parsing the same id updates the existing record
        // instead of adding a duplicate.
        val sector = repository.find("sector_id", id) ?: repository.createWithId()
        sector.sector_id = id
        sector.sector = map["sector"] as? String ?: ""
        sector.isActive = map["isActive"] as? Boolean ?: true
        sector.canAccessAllSectors = map["canAccessAllSectors"] as? Boolean ?: false
        // summary counters are only updated when valid_codes is present
        val validCodes = map["valid_codes"].castToInt(-1)
        if (validCodes >= 0) {
            sector.valid_codes = validCodes
            sector.invalid_codes = map["invalid_codes"].castToInt()
            sector.repeated_codes = map["repeated_codes"].castToInt()
            sector.used_codes = map["used_codes"].castToInt()
        }
        // Whatever `event` holds at this moment is written, including null.
        sector.event = event

        sector.user = userRepository.find("user_role_id", user_role_id)
        // The subsector parser reads this property when linking, so it must be set before the loop
        // below or subsectors attach to a previous sector.
        subsectorParser.sector = sector
        @Suppress("UNCHECKED_CAST")
        (map["subsectors"] as? List<Map<String, Any>>)?.forEach {
            subsectorParser.parse(it, false)
        }
        repository.commit()

        return sector
    }
}
