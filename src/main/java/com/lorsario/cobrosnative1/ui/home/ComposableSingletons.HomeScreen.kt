package com.lorsario.cobrosnative1.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label content for the buttons on the home screen.
 */
internal val verMapaButtonContent: @Composable() (RowScope.() -> Unit) = { Text("Ver Mapa de Ruta") }

internal val verListaButtonContent: @Composable() (RowScope.() -> Unit) = { Text("Ver Lista") }

/**
 * The Unicode escape keeps the label's accented letter independent of the source file's encoding.
 */
internal val verCercanosButtonContent: @Composable() (RowScope.() -> Unit) = { Text("Ver M\u00e1s Cercanos") }

internal val cancelarButtonContent: @Composable() (RowScope.() -> Unit) = { Text("Cancelar") }
