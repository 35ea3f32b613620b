package com.jalrabex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalrabex.app.data.AppUpdate
import kotlinx.coroutines.CoroutineScope

/** Captures the update action's arguments and runs it when invoked. */
class AutoStopAppLambda8(val context: Context, val scope: CoroutineScope, val update: AppUpdate, val state: MutableState<*>, val state1: MutableState<*>, val state2: MutableState<*>, val state3: MutableState<*>) :  () -> Any?
{
    /**
     * Passes every captured value unchanged to AutoStopAppLambda6.startUpdate and returns whatever
     * it returns.
     */
    override fun invoke(): Any? = AutoStopAppLambda6.startUpdate(this.context, this.scope, this.update, this.state, this.state1, this.state2, this.state3)

}

/** The update action that [AutoStopAppLambda8] runs: [startUpdateDownload] on its captured states. */
object AutoStopAppLambda6 {
    @Suppress("UNCHECKED_CAST")
    fun startUpdate(context: Context, scope: CoroutineScope, update: AppUpdate, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>): Any? =
        startUpdateDownload(scope, context, update, state as MutableState<Float?>, state1 as MutableState<AppUpdate.Info?>, state2 as MutableState<Boolean>, state3 as MutableState<String?>)
}
