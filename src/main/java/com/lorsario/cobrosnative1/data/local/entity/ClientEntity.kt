package com.lorsario.cobrosnative1.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room Entity para cachear la lista de clientes localmente.
 */
@Entity(tableName = "clients")
data class ClientEntity(
    @PrimaryKey val id: Int,
    val codigo_unico: String?,
    val cedula: String?,
    val nombre: String?,
    val apellido: String?,
    val negocio: String?,
    val telefono: String?,
    val direccion: String?,
    val nombre_fiador: String?,
    val telefono_fiador: String?,
    val direccion_fiador: String?,
    val lat: Double?,
    val lng: Double?,
    val cobro_id: Int?,
    val nombre_cobro: String?,
    val cupo: Double? = 0.0,
    @ColumnInfo(name = "has_paid_day") val ha_pagado_hoy: Boolean = false,
    val atraso_count: Int? = 0,
    val foto: String? = null,
    @ColumnInfo(name = "photo_url") val foto_url: String? = null,
    val has_active_loan: Boolean = false,
    val updated_at: Long? = null,
    val deleted_at: Long? = null
)
