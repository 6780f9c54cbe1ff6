/*
 * Caches clients as rows of the Room table clients and converts between those rows and ClienteDto.
 * Most columns take the property name, but ha_pagado_hoy and foto_url are stored as has_paid_day
 * and photo_url, so queries must use those column names. toEntity copies the DTO fields by name
 * and passes no updated_at or deleted_at, so both are null in a freshly mapped row.
 */
package com.lorsario.cobrosnative1.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lorsario.cobrosnative1.data.remote.ClienteDto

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

// ── DTO ↔ Entity Mapping ─────────────────────────────────────

fun ClienteDto.toEntity() = ClientEntity(
    id = id,
    codigo_unico = codigo_unico,
    cedula = cedula,
    nombre = nombre,
    apellido = apellido,
    negocio = negocio,
    telefono = telefono,
    direccion = direccion,
    nombre_fiador = nombre_fiador,
    telefono_fiador = telefono_fiador,
    direccion_fiador = direccion_fiador,
    lat = lat,
    lng = lng,
    cobro_id = cobro_id,
    nombre_cobro = nombre_cobro,
    cupo = cupo,
    ha_pagado_hoy = ha_pagado_hoy,
    atraso_count = atraso_count,
    foto = foto,
    foto_url = foto_url,
    has_active_loan = has_active_loan
)

/**
 * Passes back the same fields that toEntity reads, by name, leaving out updated_at and deleted_at.
 * A row sent through toDto and then toEntity therefore comes back with both timestamps null, so a
 * timestamp stored only in the local row does not survive that round trip.
 */
fun ClientEntity.toDto() = ClienteDto(
    id = id,
    cedula = cedula,
    nombre = nombre,
    apellido = apellido,
    negocio = negocio,
    telefono = telefono,
    direccion = direccion,
    nombre_fiador = nombre_fiador,
    telefono_fiador = telefono_fiador,
    direccion_fiador = direccion_fiador,
    lat = lat,
    lng = lng,
    cobro_id = cobro_id,
    nombre_cobro = nombre_cobro,
    codigo_unico = codigo_unico,
    cupo = cupo,
    ha_pagado_hoy = ha_pagado_hoy,
    atraso_count = atraso_count,
    foto = foto,
    foto_url = foto_url,
    has_active_loan = has_active_loan
)
