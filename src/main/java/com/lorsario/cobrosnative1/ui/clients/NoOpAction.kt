/*
 * A shared callback that does nothing, for places needing a no-argument action.
 */
package com.lorsario.cobrosnative1.ui.clients

internal object NoOpAction : Function0<Unit> {
    override fun invoke() {}
}
