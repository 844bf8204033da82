/*
 * Result of asking the adapter to show: either a running show with its slot, or the reason none
 * started.
 */
package com.garsavan.ads.internal.adapter

internal sealed class ShowStart {
    data class NotStarted(val errorMessage: String) : ShowStart()
    data class Started(val slot: ShowSlot) : ShowStart()
}
