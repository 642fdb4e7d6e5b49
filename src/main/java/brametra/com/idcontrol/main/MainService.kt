/*
 * Loads events for the main screen: start reads all stored events and keeps them, or calls
 * requestEvents when the store holds none.
 */
package brametra.com.idcontrol.main

import io.realm.RealmResults
import brametra.com.idcontrol.realm.entities.Company
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.repositories.CompanyRepository
import brametra.com.idcontrol.realm.repositories.EventRepository

class MainService{
    private val eventRepository by lazy { EventRepository() }
    private val companyRepository by lazy { CompanyRepository() }

    var companies:RealmResults<Company>? = null
    var events:List<Event> = emptyList()

    fun start(){
        val items = eventRepository.all()
        // When the store is empty, events keeps its previous value, which starts as emptyList.
        if(items.size == 0)
            requestEvents()
        else
            events = items
    }

    private fun requestEvents() {

    }

}
