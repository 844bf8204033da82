/*
 * How one mediator load ended.
 */
package com.garsavan.ads.internal.adapter

enum class LoadOutcome {
    /** The mediator delivered an ad. */
    Filled,
    /** The mediator answered with an error or no fill. */
    NoFill,
    /** The load was refused or dropped because an ad of the same unit was showing. */
    Ignored,
}
