/*
 * Immutable bundle of daily and weekly ResultItem lists, two amounts and visited/total client
 * counts; the remaining fields have defaults, so callers may omit them.
 */
package com.lorsario.cobrosnative1.data.model

data class ResultsData(
    val dailySummary: List<ResultItem>,
    val weeklySummary: List<ResultItem>,
    val cajaActual: Double,
    val estimadoCobrar: Double,
    val visitedClientsCount: Int,
    val totalClientsCount: Int,
    val ultimaLiquidada: String? = null,
    val cobradoDesdeLiquidacion: Double = 0.0,
    val cobroName: String? = null,
    val currencySymbol: String = "$",
    val currencyCode: String = "COP",
)
