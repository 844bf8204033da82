package com.garsavan.internal.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers the SDK's scopes run on. */
class DispatcherProvider {
    val io: CoroutineDispatcher = Dispatchers.IO
}
