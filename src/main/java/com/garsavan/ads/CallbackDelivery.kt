package com.garsavan.ads

/** Where revenue callbacks run: posted to the main thread, or called on the SDK's own thread. */
enum class CallbackDelivery { MAIN_THREAD, NATIVE_THREAD }
