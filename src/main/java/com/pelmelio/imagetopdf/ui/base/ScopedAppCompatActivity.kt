package com.pelmelio.imagetopdf.ui.base

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * An activity that is also a coroutine scope. Coroutines launched on it run on the main thread
 * unless another dispatcher is given, and all of them are cancelled when the activity is destroyed.
 * A failing child does not cancel its siblings.
 */
abstract class ScopedAppCompatActivity : AppCompatActivity(), CoroutineScope {

    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
