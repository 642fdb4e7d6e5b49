/*
 * Coordinates events between a remote API, reached through the service from BaseRetrofit, and
 * local repositories. The network methods report back through callbacks that get null on success
 * or an error string from getError. An event_id of 0 marks an event not yet sent to the server,
 * and such events skip remote calls. After store succeeds, save copies the server's ids onto local
 * records matched by realmId and clears their mustSave flags. Repository writes sit between begin
 * and commit, and the nested save helpers rely on the transaction that save opens for each sector.
 */
package brametra.com.idcontrol.event.event

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

import brametra.com.idcontrol.common.BaseRetrofit
import brametra.com.idcontrol.common.RealmPair
import brametra.com.idcontrol.common.RequestEvent
import brametra.com.idcontrol.common.ResponseBlockcode
import brametra.com.idcontrol.common.ResponseSave
import brametra.com.idcontrol.common.ResponseSubsector
import brametra.com.idcontrol.common.ResponseUserSector
import brametra.com.idcontrol.common.addThreads
import brametra.com.idcontrol.common.getError
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.event.parser.EventParser
import brametra.com.idcontrol.event.parser.SectorParser
import brametra.com.idcontrol.login.parser.UserParser
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.repositories.BlockcodeContactRepository
import brametra.com.idcontrol.realm.repositories.BlockcodeRepository
import brametra.com.idcontrol.realm.repositories.EventRepository
import brametra.com.idcontrol.realm.repositories.SectorRepository
import brametra.com.idcontrol.realm.repositories.SubsectorRepository
import brametra.com.idcontrol.realm.repositories.UserRepository

class EventService: BaseRetrofit<EventInterface>(EventInterface::class.java) {

    /**
     * Holds the emitter of the latest subscriber to observable, since each subscription replaces
     * it. It stays null until someone subscribes, so the safe calls drop any signal sent before
     * then.
     */
    private var emitterObs: ObservableEmitter<Boolean>? = null
    /**
     * Emits true when a codes download starts and false when it ends, on success or on failure.
     */
    val observable = Observable.create<Boolean> {
        emitterObs = it
    }

    val repository by lazy { EventRepository() }
    val userRepository by lazy { UserRepository() }
    private val sectorRepository by lazy { SectorRepository() }
    private val subsectorRepository by lazy { SubsectorRepository() }
    private val blockcodeRepository by lazy { BlockcodeRepository() }
    private val blockcodeContactRepository by lazy { BlockcodeContactRepository() }
    
    fun codes(event: Event, isForceDownload: Boolean = false, callback: (String?) -> Unit) {
        if (!isForceDownload) {
            // Skip the download when codes are already stored locally
            var count = 0
            // Counts codes across every sector, subsector and block, with null lists counting as
            // zero. For example, one block with 3 codes and another with none gives 3, so the
            // callback fires at once with no request.
            event.sectors?.forEach { sector ->
                count += sector.subsectors?.map { subsector ->
                    subsector.blockcodes?.map { block ->
                        block.codes?.size ?: 0
                    }?.sum() ?: 0
                }?.sum() ?: 0
            }

            if (count > 0) {
                callback(null)
                return
            }
        }

        val id = event.event_id
        // With no signed-in user the role sent is -1.
        val roleId = user?.user_role_id ?: -1

        emitterObs?.onNext(true)
        // Sectors are dropped before the request is sent, and the returned codes are parsed
        // afterwards in saveCodes.
        sectorRepository.drop()

        service.codes(
            id.toString(),
            roleId.toString())
            .addThreads()
            .subscribe({
                saveCodes(event, it) {
                    emitterObs?.onNext(false)
                    callback(null)
                }
            }, {
                emitterObs?.onNext(false)
                callback(it.getError())
            })
    }

    /**
     * Parses every item with SectorParser, passing false as the second argument, inside one
     * begin/commit on the parser's repository. It then calls the callback synchronously.
     */
    fun saveCodes(event: Event, items: List<Map<String, Any>>, callback: () -> Unit) {
        val parser = SectorParser()
        parser.event = event

        parser.repository.begin()
        items.forEach { parser.parse(it, false) }
        parser.repository.commit()
        callback()
    }

    fun usersAndSectors(event: Event, callback: (String?) -> Unit) {

        // Events not yet on the server (id 0), or holding unsaved local changes, are left as they
        // are.
        if (event.event_id == 0 || event.mustSave) {
            callback(null)
            return
        }

        // Nothing is fetched when both sectors and event users are present. If only one is
        // present, both are fetched.
        if (!event.sectors.isNullOrEmpty() && !event.eventUsers.isNullOrEmpty()) {
            return callback(null)
        }

        service.usersAndSectors(
            event.event_id.toString())
            .addThreads()
            .subscribe({
                attach(event, it)
                callback(null)
            }, {
                callback(it.getError())
            })
    }

    /**
     * Feeds the response's users and then its sectors through parsers bound to the event. The
     * parse results are discarded.
     */
    private fun attach(event: Event, response: ResponseUserSector) {

        val userParser = UserParser()
        userParser.event = event
        response.users.map {
            userParser.parse(it)
        }

        val sectorParser = SectorParser()
        sectorParser.event = event
        response.sectors.map {
            sectorParser.parse(it)
        }

    }

    fun store(event: Event, completion: (Event?, String?) -> Unit) {
        // Without a current company no request is built, and completion gets a null event plus the
        // message.
        val company = user?.currentCompany() ?: return completion( null,"É necessário selecionar a empresa")

        val eventParser = EventParser()
        val userParser = UserParser()
        val sectorParser = SectorParser()

        val pojo = RequestEvent(

            company.company_id,
            eventParser.parse(event)
        )

        // Only company users whose user has mustSave set are sent, while all of the event's
        // sectors are sent.
        user?.currentCompany()
            ?.companyUsers
            ?.let { companyUsers -> pojo.users = companyUsers
                .filter { it.user?.mustSave == true }
                .map {
                    userParser.parse(it.user)
                }
            }

        event.sectors?.let { sectors -> pojo.sectors = sectors.map {
            sectorParser.parse(it) }
        }

        service.store(pojo)
            .addThreads()
            .subscribe({

                completion(save(event, it), null)

            }, {

                completion(null, it.getError())
            })

    }

    /**
     * Stores the server id on the event and marks it saved. It then matches each returned user and
     * sector-tree entry to a local record by realmId, skipping entries with no local match.
     */
    fun save(event: Event, result: ResponseSave): Event {

        repository.begin()
        event.event_id = result.event.id
        event.mustSave = false
        repository.commit()

        result.users.forEach {
            val lUser =  userRepository.find("id", it.realmId)
            if (lUser != null) {
                userRepository.begin()
                lUser.user_id = it.user_id
                lUser.user_role_id = it.user_role_id
                lUser.mustSave = false
                userRepository.commit()
            }
        }

        result.event.sectors.forEach {
            val sector = sectorRepository.find("id", it.realmId)
            if (sector != null) {
                sectorRepository.begin()
                sector.sector_id = it.id
                sector.mustSave = false
                // Subsector, block and contact updates run before this commit and open no
                // transaction of their own.
                saveSubsector(it.subsectors)
                sectorRepository.commit()
            }
        }

        return event
    }

    private fun saveSubsector(subsectors: List<ResponseSubsector>) {

        subsectors.forEach {
            
            val element = subsectorRepository.find("id", it.realmId)
            if (element != null) {
                element.subsector_id = it.id
                element.mustSave = false
                saveBlockcodes(it.blockcodes)
            }
        }
    }

    private fun saveBlockcodes(blockcodes: List<ResponseBlockcode>) {

        blockcodes.forEach {

            blockcodeRepository.find("id", it.realmId)?.let { element ->

                element.blockcode_id = it.id
                element.mustSave = false
                saveBlockcodeContacts(it.contacts)
            }
        }
    }
    
    private fun saveBlockcodeContacts(contacts: List<RealmPair>) {
        
        contacts.forEach { 
            blockcodeContactRepository.find("id", it.realmId)?.let {element ->
                element.blockcode_contact_id = it.id
                element.mustSave = false
            }
        }
    }

    /**
     * The flag is flipped and committed locally before any request, so an event with id 0 changes
     * only locally.
     */
    fun toggleActivate(event: Event, callback: (String?) -> Unit) {
        repository.begin()
        event.isActive = !event.isActive
        repository.commit()

        if (event.event_id == 0) {
            callback(null)
            return
        }

        service.toggleActivate(
            event.event_id.toString(),
            if (event.isActive) "active" else "deactive"
        )
            .addThreads()
            .subscribe({

                callback(null)

            }, {

                callback(it.getError())
            })

    }

    /**
     * Unsent events are deleted locally at once. Sent events are deleted locally only after the
     * server succeeds, so an error keeps the local copy.
     */
    fun delete(event: Event, callback: (String?) -> Unit) {
        if (event.event_id == 0) {
            repository.delete(event)
            callback(null)
            return
        }

        service.delete(
            event.event_id.toString()
        ).addThreads().subscribe({
            repository.delete(event)

            callback(null)
            
        }, {
            
            callback(it.getError())
        })
    }
    
    
}
