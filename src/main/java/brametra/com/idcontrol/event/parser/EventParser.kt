/*
 * Maps Event records to and from plain maps. parse(event) flattens an event into a map, fills
 * missing dates and texts with defaults, and nests only the sectors flagged mustSave, using a
 * shared SectorParser. parse(map) upserts an Event by event_id within one begin/commit pair. It
 * copies fields and counters, links the company set beforehand, and hands each sector map to the
 * SectorParser with this event as parent. Set company before calling parse(map).
 */
package brametra.com.idcontrol.event.parser

import java.util.Date
import brametra.com.idcontrol.common.castToInt
import brametra.com.idcontrol.common.parseDate
import brametra.com.idcontrol.common.w3c
import brametra.com.idcontrol.realm.entities.Company
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.repositories.EventRepository

class EventParser {
    private val repository: EventRepository by lazy { EventRepository() }
    /**
     * Both directions share this parser; parse(map) sets its event before each sector so that the
     * sectors attach to the event being built.
     */
    private val sectorParser: SectorParser by lazy {  SectorParser() }

    var company: Company? = null

    fun parse(event: Event): Map<String, Any?> {
        return hashMapOf<String, Any?>().apply {
            this["id"] = event.event_id
            this["realmId"] = event.id
            this["event"] = event.event
            this["isActive"] = event.isActive
            this["isSimpleEvent"] = event.isSimpleEvent
            // A missing company or role is sent as 0 rather than null.
            this["company_id"] = event.company?.company_id ?: 0
            this["user_role_id"] = event.user_role_id?.toInt() ?: 0
            this["startDate"] = (event.startDate ?: Date()).w3c()
            // The end date falls back to the start date, then to now; for example, an event with
            // only a start date sends that date as both start and end.
            this["endDate"] = (event.endDate ?: event.startDate ?: Date()).w3c()
            this["address"] = event.address ?: ""
            this["addressNumber"] = event.addressNumber ?: ""
            this["addressComplement"] = event.addressComplement ?: ""
            this["neighborhood"] = event.neighborhood ?: ""
            this["city"] = event.city ?: ""
            this["state"] = event.state ?: ""
            this["zipCode"] = event.zipCode ?: ""
            this["obs"] = event.obs ?: ""

            // Contact and email keys are left out entirely when null, unlike the address fields
            // above, which become empty strings.
            event.contact?.let {
                this["contact"] = it
            }

            event.email?.let {
                this["email"] = it
            }

            event.sectors?.let {
                // Only sectors with mustSave set are serialized; the rest are dropped from the
                // map.
                val sectors = it.filter { sector -> sector.mustSave }
                this["sectors"] = sectors.map { sector -> sectorParser.parse(sector) }
            }

        }
    }


    fun parse(map: Map<String, Any?>, allowCommit: Boolean = true): Event {
        val id = map["id"].castToInt()

        repository.allowCommit = allowCommit
        repository.begin()

        // createWithId() takes no argument here, so event_id is assigned on the next line for both
        // found and new records.
        val event: Event = repository.find("event_id", id) ?: repository.createWithId()
        event.event_id = id
        event.event = (map["event"] as? String) ?: ""
        event.isActive = (map["isActive"] as? Boolean) ?: true

        event.contact = map["contact"] as? String
        event.email = map["email"] as? String

        event.isSimpleEvent = (map["isSimpleEvent"] as? Boolean) ?: false
        // The value is kept only when the map holds a Kotlin Int; any other numeric type yields
        // null, unlike the counters below, which go through castToInt.
        event.company_id = map["company_id"] as? Int

        event.startDate = (map["startDate"] as? String)?.parseDate()
        event.endDate = (map["endDate"] as? String)?.parseDate()

        event.address = map["address"] as? String
        event.addressNumber = map["addressNumber"] as? String
        event.addressComplement = map["addressComplement"] as? String
        event.neighborhood = map["neighborhood"] as? String
        event.city = map["city"] as? String
        event.state = map["state"] as? String
        event.zipCode = map["zipCode"] as? String
        event.obs = map["obs"] as? String

        event.totalSectors = map["totalSectors"].castToInt()
        event.validCodes = map["validCodes"].castToInt()
        event.invalidCodes = map["invalidCodes"].castToInt()
        event.repeatedCodes = map["repeatedCodes"].castToInt()
        event.usedCodes = map["usedCodes"].castToInt()
        event.company = this.company

        (map["sectors"] as? List<*>)?.forEach { item ->
            sectorParser.event = event
            // Sectors are parsed with their commit flag set to false; only this method's commit()
            // below runs with the caller's flag.
            sectorParser.parse(item as Map<String, Any?>, false)
        }

        repository.commit()

        return event
    }
}
