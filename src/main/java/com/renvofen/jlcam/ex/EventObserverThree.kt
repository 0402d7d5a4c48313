/*
 * A lifecycle observer that runs its block on one chosen event, or on every event when that event
 * is null.
 */
package com.renvofen.jlcam.ex

import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleOwner

class EventObserverThree(private val observeEvent: Event?,private val block: () -> Unit): GenericLifecycleObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Event) {
        if (event == Event.ON_DESTROY)
            source.lifecycle.removeObserver(this)
        // Removal at ON_DESTROY comes first, but the block still runs for that event if it
        // matches.
        if (observeEvent == null || event == observeEvent)
            block()
    }
}
