package brametra.com.idcontrol.event.sector

import brametra.com.idcontrol.common.BaseRetrofit
import brametra.com.idcontrol.common.addThreads
import brametra.com.idcontrol.common.getError
import brametra.com.idcontrol.realm.entities.Subsector
import brametra.com.idcontrol.realm.repositories.SubsectorRepository

class SubsectorService: BaseRetrofit<SubsectorInterface>(SubsectorInterface::class.java) {

    val repository:SubsectorRepository by lazy { SubsectorRepository() }

    fun delete(subsector:Subsector, callback:(String?)->Unit) {
        // With id 0 the subsector is only deleted from the local repository and the callback gets
        // null at once. Any other id is deleted through the service, then locally, and the callback
        // gets null or the error text.
        if(subsector.subsector_id == 0) {
            repository.delete(subsector)
            callback(null)
        } else {
            service.delete(subsector.subsector_id).addThreads().subscribe({
                repository.delete(subsector)
                callback(null)
            }, { callback(it.getError()) })
        }
    }

}
