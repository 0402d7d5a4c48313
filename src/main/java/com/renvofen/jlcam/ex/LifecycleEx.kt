/*
 * Adds anonymous lifecycle observers that run a block either on a chosen event or only on
 * ON_DESTROY, and remove themselves once the owner is destroyed.
 */
package com.renvofen.jlcam.ex

import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleOwner

/**
 * A null observeEvent passes every event to the block, which receives the event itself; at
 * ON_DESTROY, removal happens before the block runs.
 */
inline fun LifecycleOwner.observe(observeEvent: Event? = null, crossinline block: (Event) -> Unit){
    lifecycle.addObserver(object : GenericLifecycleObserver{
        override fun onStateChanged(source: LifecycleOwner, event: Event) {
            if (event==Event.ON_DESTROY)
                source.lifecycle.removeObserver(this)
            if (observeEvent==null||event==observeEvent)
                block(event)
        }
    })
}
inline fun LifecycleOwner.observeDestroy(crossinline  block: () -> Unit){
    lifecycle.addObserver(object : GenericLifecycleObserver{
        override fun onStateChanged(source: LifecycleOwner, event: Event) {
            if (event==Event.ON_DESTROY)
                source.lifecycle.removeObserver(this)
            if (event==Event.ON_DESTROY)
                block()
        }
    })
}
