/*
 * Sends requests about the codes of a blockcode to a remote service and mirrors the answers into
 * the local store. It covers listing pages of codes, generating more codes, switching and deleting
 * single codes, and checking a scanned code at a sector. Every request runs through addThreads and
 * answers through a callback whose error string is null on success. Parsed results are written
 * between repository begin and commit calls. index and regenerate share the page counter, and
 * regenerate sets it back to 1 before listing again.
 */
package brametra.com.idcontrol.blockcode.service

import java.util.Date

import brametra.com.idcontrol.blockcode.parser.BlockcodeParser
import brametra.com.idcontrol.common.BaseRepository
import brametra.com.idcontrol.common.BaseRetrofit
import brametra.com.idcontrol.common.addThreads
import brametra.com.idcontrol.common.getError
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.common.w3c
import brametra.com.idcontrol.event.parser.CodeParser
import brametra.com.idcontrol.event.parser.SectorParser
import brametra.com.idcontrol.event.parser.SubsectorParser
import brametra.com.idcontrol.realm.entities.Blockcode
import brametra.com.idcontrol.realm.entities.Code
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.entities.Sector

class CodeService : BaseRetrofit<CodeInterface>(CodeInterface::class.java) {

    val repository by lazy { BaseRepository(Code::class) }

    /**
     * Next page to ask for: the first index call asks for page 1, the next for page 2.
     */
    var page = 1

    fun regenerate(blockcode: Blockcode, callback: (List<Code>, String?) -> Unit) {
        page = 1
        index(blockcode, callback)
    }

    fun index(blockcode: Blockcode, callback: (List<Code>, String?) -> Unit) {
        // A skipped call never invokes the callback.
        if (isLoading()) {
            return
        }

        val strPage = "${page}"
        // The counter moves on before the request, so a failed request still advances past that
        // page.
        page++

        service.index(blockcode.blockcode_id.toString(), strPage).addThreads().subscribe({
            callback(save(it.items), null)
        }, {
            callback(emptyList(), it.getError())
        })
    }

    /**
     * Parses every item map into a Code inside one begin/commit pair and returns them in item
     * order; an empty list still begins and commits.
     */
    private fun save(items: List<Map<String, Any>>): List<Code> {
        val parser = CodeParser()
        repository.begin()

        val codes = items.map {
            parser.parse(it, false)
        }

        repository.commit()
        return codes
    }

    fun toggleActivation(code: Code, callback: (String?) -> Unit) {
        repository.begin()
        code.isCodeValid = !code.isCodeValid
        repository.commit()

        // The flag is flipped locally first, so the request sends the new state; a failed request
        // flips it back.
        service.toggleActivation(code.id.toString(), if(code.isCodeValid) "active" else "deactive").addThreads().subscribe({
            callback(null)
        }, {
            repository.begin()
            code.isCodeValid = !code.isCodeValid
            repository.commit()
            callback(it.getError())
        })
    }

    /**
     * The local copy is removed only after the service accepts the delete; on failure it stays.
     */
    fun delete(code: Code, callback: (String?) -> Unit) {
        service.delete(code.id.toString()).addThreads().subscribe({
            repository.delete(code)
            callback(null)
        }, {
            callback(it.getError())
        })
    }

    fun add(blockcode: Blockcode, amount: Int, callback: (List<Code>, String?) -> Unit) {
        // The answer holds only the new codes, so the listing's page counter is left as it is.
        val strPage = "${page}"

        service.store(blockcode.blockcode_id.toString(), strPage, amount.toString()).addThreads().subscribe({
            callback(save(it.items), null)
        }, {
            callback(emptyList(), it.getError())
        })
    }

    fun validate(event: Event, sector: Sector, code: String, callback: (Boolean, Code?, String?) -> Unit) {
        // The current date in w3c form is sent with each validation request.
        val noCache = Date().w3c()

        // A missing user sends role id 0.
        service.validate(event.event_id.toString(), sector.sector_id.toString(), code, (user?.user_role_id ?: 0).toString(), noCache).addThreads().subscribe({ gate->
            val isCounting = gate["isCounting"] as? Boolean ?: false
            callback(isCounting, this.storeCode(event, gate), null)
        }, {
            callback(false, null, it.getError())
        })
    }

    /**
     * Returns null and writes nothing if any of the four nested maps is missing or not a map.
     * Otherwise each parsed parent is set on the next parser, linking sector, subsector, blockcode
     * and code in that order.
     */
    private fun storeCode(event: Event, map: Map<String, Any>): Code? {

        val mapSector = map["sector"] as? Map<String, Any> ?: return null
        val mapSubsector = map["subsector"] as? Map<String, Any> ?: return null
        val mapBlockcode = map["blockcode"] as? Map<String, Any> ?: return null
        val mapCode = map["code"] as? Map<String, Any> ?: return null

        val sectorParser = SectorParser()
        val subSectorParser = SubsectorParser()
        val blockcodeParser = BlockcodeParser()
        val codeParser = CodeParser()

        repository.begin()

        sectorParser.event = event
        subSectorParser.sector = sectorParser.parse(mapSector, false)

        blockcodeParser.subsector = subSectorParser.parse(mapSubsector, false)
        codeParser.blockcode = blockcodeParser.parse(mapBlockcode)

        val code = codeParser.parse(mapCode)

        // A use date from the answer is kept; only a missing one is set to now.
        if (code.useCodeDate == null) {
            code.useCodeDate = Date()
        }

        repository.commit()
        return code
    }
}
