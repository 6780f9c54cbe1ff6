/*
 * Binds one cobro to onSelect, so the selection can be passed where a no-argument click handler is
 * expected.
 */
package com.lorsario.cobrosnative1.ui.login

import com.lorsario.cobrosnative1.data.remote.CobroSimpleDto

internal class SelectCobroClickAction(
    private val onSelect: (CobroSimpleDto) -> Unit,
    private val cobro: CobroSimpleDto
) : () -> Unit {
    override operator fun invoke() {
        onSelect(cobro)
    }
}
