@file:JvmName("ClientEntityKt")

package com.lorsario.cobrosnative1.data.local.entity

import com.lorsario.cobrosnative1.data.remote.ClienteDto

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
 * Reverse of toEntity. updated_at and deleted_at have no counterpart in ClienteDto, so they are
 * dropped here. Going the other way, toEntity leaves both at their null defaults, so an entity
 * rebuilt from a DTO always has them null.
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
