/*
 * ViewModel base that gives subclasses a Main-dispatched coroutine scope, whose job is cancelled
 * when the ViewModel is cleared.
 */
package com.renvofen.jlcam.coroutine

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers

open class CoroutineScopeViewMode : ViewModel() {
    protected val scope = NiceCoroutineScope(Dispatchers.Main)

    override fun onCleared() {
        super.onCleared()
        scope.cancelJob()
    }
}
