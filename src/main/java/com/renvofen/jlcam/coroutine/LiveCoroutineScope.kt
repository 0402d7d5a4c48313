/*
 * Ties a Main-dispatched coroutine scope to a LifecycleOwner. Coroutines started through launch
 * share one SupervisorJob, and their uncaught failures pass through errorHandler to onError, which
 * posts them to errorEvent by default. On ON_DESTROY the observer removes itself and then calls
 * onRelease, which cancels the job. Subclasses may override onError, onRelease and launch.
 */
package com.renvofen.jlcam.coroutine

import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

open class LiveCoroutineScope(owner: LifecycleOwner) {
    /**
     * Supervisor job, so one child failing cancels neither its siblings nor the scope.
     */
    protected val job = SupervisorJob()
    protected val errorHandler: CoroutineExceptionHandler
    protected open val scope: CoroutineScope

    val errorEvent by lazy(LazyThreadSafetyMode.NONE) {
        MutableLiveData<Throwable>()
    }

    init {
        errorHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),CoroutineExceptionHandler{
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                onError(exception)
            }
        }
        // errorHandler receives uncaught failures from coroutines launched directly in this scope.
        scope = CoroutineScope(Dispatchers.Main + job + errorHandler)

        // onRelease runs once, at destroy.
        owner.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                }
                if (event == Lifecycle.Event.ON_DESTROY) {
                    onRelease()
                }
            }
        })
    }


    protected open fun onRelease() {
        // Once cancelled, coroutines that launch starts afterwards are cancelled immediately.
        job.cancel()
    }

    /**
     * 由[errorHandler]调用，默认发送到[errorEvent]
     * @see errorHandler
     */
    protected open fun onError(error: Throwable) {
        // Uses setValue, which requires the main thread.
        errorEvent.value = error
    }

    protected open fun launch(block: suspend CoroutineScope.() -> Unit): Job {
        return scope.launch(block = block)
    }
}
