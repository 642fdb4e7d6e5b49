/*
 * Gives event screens a shared repository and the Event held by the host EventActivity, which is
 * read through that activity on each access.
 */
package brametra.com.idcontrol.event.base

import brametra.com.idcontrol.common.BaseFragment
import brametra.com.idcontrol.common.user
import brametra.com.idcontrol.event.activity.EventActivity
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.repositories.EventRepository

abstract class BaseEventFragment: BaseFragment() {
    val repo: EventRepository by lazy { EventRepository() }

    var eventActivity: EventActivity? = null

    val event: Event?
        get() = eventActivity?.event

    /**
     * When the host has no event, creates and commits a new one for the current company, flagged
     * mustSave, then runs code on it; without a host activity nothing runs.
     */
    fun runOnEvent(code: (Event) -> Unit) {
        if(this.event == null) {
             repo.begin()
             eventActivity?.event = repo.createWithId()
             eventActivity?.event?.company = user?.currentCompany()
             eventActivity?.event?.mustSave = true
             repo.commit()
        }

        this.event?.let { code(it) }
    }

}
