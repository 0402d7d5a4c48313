/*
 * Coroutine scope on a given dispatcher whose coroutines share one SupervisorJob. Uncaught
 * failures are printed and then passed to onError, which does nothing unless a subclass overrides
 * it. cancelJob cancels the shared job.
 */
package com.renvofen.jlcam.coroutine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

open class NiceCoroutineScope(private val dispatcher: CoroutineDispatcher) : CoroutineScope {
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = dispatcher + job + errorHandler

    private val errorHandler: CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                println("WifiCamera > errorHandler:$exception")
                onError(exception)
            }
        }

    protected open fun onError(throwable: Throwable) {

    }

    fun cancelJob() {
        job.cancel()
    }

}
