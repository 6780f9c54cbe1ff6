package com.lorsario.cobrosnative1.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.lorsario.cobrosnative1.data.remote.MultaDto
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData

/**
 * Room Entity de un préstamo. Las listas de cuotas, abonos y multas se guardan como JSON;
 * los préstamos creados offline llevan id negativo e is_temporary = true.
 */
@Entity(tableName = "loans")
data class LoanEntity(
    @PrimaryKey val id: Int,
    val cliente_id: Int? = null,
    val cobro_id: Int? = null,
    val empresa_id: Int? = null,
    val estado: String? = null,
    @ColumnInfo(name = "codigo") val codigo_prestamo: String? = null,
    @ColumnInfo(name = "cliente_cedula") val cedula: String? = null,
    val cliente: String? = null,
    val negocio: String? = null,
    val telefono: String? = null,
    val direccion: String? = null,
    val fecha_prestamo: String? = null,
    val fecha_terminar: String? = null,
    val monto: String? = null,
    val cuotas: Int? = null,
    val interes: String? = null,
    val valor_cuota: String? = null,
    val abonos: String? = null,
    val deuda: String? = null,
    val dias_atraso: Int? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val cuotas_list_json: String? = null,
    val abonos_list_json: String? = null,
    val multas_list_json: String? = null,
    val total_multas: String? = null,
    val updated_at: Long? = null,
    val deleted_at: Long? = null,
    val is_temporary: Boolean = false
)

private val loanGson = Gson()

// ── DTO ↔ Entity Mapping ─────────────────────────────────────

/**
 * clienteId replaces the server's cliente_id (the caller resolves it). A null list stays a null
 * JSON column.
 */
fun PrestamoDetalleData.toEntity(clienteId: Int?) = LoanEntity(
    id = id,
    cliente_id = clienteId,
    cobro_id = cobro_id,
    empresa_id = empresa_id,
    estado = estado,
    codigo_prestamo = codigo_prestamo,
    cedula = cedula,
    cliente = cliente,
    negocio = negocio,
    telefono = telefono,
    direccion = direccion,
    fecha_prestamo = fecha_prestamo,
    fecha_terminar = fecha_terminar,
    monto = monto,
    cuotas = cuotas,
    interes = interes,
    valor_cuota = valor_cuota,
    abonos = abonos,
    deuda = deuda,
    dias_atraso = dias_atraso,
    lat = lat,
    lng = lng,
    cuotas_list_json = cuotas_list?.let { loanGson.toJson(it) },
    abonos_list_json = abonos_list?.let { loanGson.toJson(it) },
    multas_list_json = multas_list?.let { loanGson.toJson(it) },
    total_multas = total_multas,
    updated_at = updated_at,
    deleted_at = deleted_at
)

/** Reverse of toEntity; JSON that fails to parse reads as a null list. */
fun LoanEntity.toDto() = PrestamoDetalleData(
    id = id,
    cliente_id = cliente_id,
    cobro_id = cobro_id,
    empresa_id = empresa_id,
    estado = estado,
    codigo_prestamo = codigo_prestamo,
    cedula = cedula,
    cliente = cliente,
    negocio = negocio,
    telefono = telefono,
    direccion = direccion,
    fecha_prestamo = fecha_prestamo,
    fecha_terminar = fecha_terminar,
    monto = monto,
    cuotas = cuotas,
    interes = interes,
    valor_cuota = valor_cuota,
    abonos = abonos,
    deuda = deuda,
    dias_atraso = dias_atraso,
    lat = lat,
    lng = lng,
    cuotas_list = parseList(cuotas_list_json, object : TypeToken<List<CuotaDto>>() {}),
    abonos_list = parseList(abonos_list_json, object : TypeToken<List<AbonoDto>>() {}),
    multas_list = parseList(multas_list_json, object : TypeToken<List<MultaDto>>() {}),
    total_multas = total_multas,
    updated_at = updated_at,
    deleted_at = deleted_at
)

private fun <T> parseList(json: String?, type: TypeToken<List<T>>): List<T>? =
    if (json.isNullOrEmpty()) null
    else try { loanGson.fromJson(json, type.type) } catch (e: Exception) { null }
