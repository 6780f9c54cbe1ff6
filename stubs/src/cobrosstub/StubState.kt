/*
 * Holds an in-memory loan-collection dataset, filled once by load from a JSON seed file read with
 * Gson. The seed is read in a fixed order: cobros, then usuarios, clientes, prestamos and gastos.
 * Clientes must come after cobros because a missing cupo falls back to the cobro's cupoInicial.
 * Prestamos must come after clientes because each one looks up its cliente. Each prestamo gets a
 * daily cuota schedule, and its paid cuotas and abonos are also recorded as pagos. Day offsets in
 * the seed become dates, most of them capped at the current time. After loading, the id counters
 * for clientes and prestamos are set to one past the highest seeded id.
 */
package cobrosstub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

// In-memory state of the stand-in, loaded from the seed file. Seed dates are given in days before
// today (…_hace_dias), so paid, current and overdue loans stay so whatever day it runs.

val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
val DAY_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
fun money(v: Double): String = String.format(java.util.Locale.US, "%.2f", v)

class User(
    val id: Int, val pin: String, val password: String?, val nombre: String, val rol: String,
    val activo: Boolean, val cobroIds: List<Int>
)

class Cobro(
    val id: Int, val nombre: String, val empresaId: Int, val monedaSimbolo: String, val monedaCodigo: String,
    var caja: Double, var ultimaLiquidada: LocalDateTime, val bloquearFechasVentas: Boolean, val cupoInicial: Double
)

class Cliente(
    val id: Int, var cobroId: Int, val codigoUnico: String, var cedula: String, var nombre: String,
    var apellido: String, var negocio: String, var telefono: String, var direccion: String,
    var nombreFiador: String, var telefonoFiador: String, var direccionFiador: String?,
    var lat: Double?, var lng: Double?, var cupo: Double, var foto: String?, var fotoUrl: String?,
    var updatedAt: Long
) {
    val nombreCompleto get() = "$nombre $apellido".trim()
}

class Cuota(val id: Int, val numero: Int, val vence: LocalDate, var montoPagado: Double? = null, var fechaPago: LocalDateTime? = null) {
    val estado get() = if (fechaPago != null) "pagado" else "pendiente"
}

class Abono(val id: Int, val monto: Double, val fecha: LocalDateTime)
class Multa(val id: Int, val monto: Double, val detalle: String, val fecha: LocalDateTime)

class Prestamo(
    val id: Int, val clienteId: Int, val cobroId: Int, val codigo: String, val monto: Double, val interes: Double,
    val numCuotas: Int, val detalle: String, val fecha: LocalDate, val creado: LocalDateTime, var anulado: Boolean,
    val cuotas: MutableList<Cuota> = mutableListOf(), val abonos: MutableList<Abono> = mutableListOf(),
    val multas: MutableList<Multa> = mutableListOf(), var updatedAt: Long = 0
) {
    val total get() = monto * (1 + interes / 100.0)
    val valorCuota get() = if (numCuotas > 0) total / numCuotas else total
    val deuda get() = maxOf(0.0, total - cuotas.sumOf { it.montoPagado ?: 0.0 } - abonos.sumOf { it.monto })
    val estado get() = when {
        anulado -> "anulado"
        deuda < 0.01 -> "pagado"
        else -> "activo"
    }
    fun vencidas(hoy: LocalDate) = cuotas.filter { it.fechaPago == null && it.vence.isBefore(hoy) }
}

/** One amount received: cuotas paid together, or an abono. */
class Pago(val id: Int, val prestamoId: Int, val cobroId: Int, val monto: Double, val fecha: LocalDateTime, val tipo: String)
class Gasto(val id: Int, val cobroId: Int, val userId: Int, val monto: Double, val descripcion: String, val comprobanteUrl: String?, val fecha: LocalDateTime)
class Visita(val id: Int, val clienteId: Int, val userId: Int, val motivo: String, val comentario: String, val lat: Double?, val lng: Double?, val fecha: LocalDateTime)
class Alerta(val id: Int, val userId: Int, val lat: Double?, val lng: Double?, val tipo: String, val fecha: LocalDateTime)
class Ubicacion(val userId: Int, val lat: Double, val lng: Double, val fecha: LocalDateTime)
class Upload(val name: String, val contentType: String, val bytes: ByteArray)
class Session(val sid: String, val userId: Int, var cobroId: Int)
class VersionInfo(val versionCode: Int, val forceUpdate: Boolean, val title: String?, val message: String?, val url: String?)

class StubState {
    val users = mutableListOf<User>()
    val cobros = mutableListOf<Cobro>()
    val clientes = mutableListOf<Cliente>()
    val prestamos = mutableListOf<Prestamo>()
    val pagos = mutableListOf<Pago>()
    val gastos = mutableListOf<Gasto>()
    val visitas = mutableListOf<Visita>()
    val alertas = mutableListOf<Alerta>()
    val ubicaciones = mutableListOf<Ubicacion>()
    val uploads = mutableMapOf<String, Upload>()
    val sessions = mutableMapOf<String, Session>()
    var version = VersionInfo(1, false, null, null, null)

    private val counters = mutableMapOf<String, Int>()
    private var lastTick = 0L

    fun nextId(kind: String): Int = (counters[kind] ?: 1).also { counters[kind] = it + 1 }

    /** Monotonic millisecond clock for updated_at and sync timestamps. */
    fun tick(): Long = maxOf(System.currentTimeMillis(), lastTick + 1).also { lastTick = it }

    fun cobro(id: Int) = cobros.firstOrNull { it.id == id }
    fun cliente(id: Int) = clientes.firstOrNull { it.id == id }
    fun prestamo(id: Int) = prestamos.firstOrNull { it.id == id }
    fun user(id: Int) = users.first { it.id == id }

    /** Builds the cuota schedule: one cuota a day from the day after the loan date. */
    fun schedule(p: Prestamo) {
        for (n in 1..maxOf(1, p.numCuotas)) p.cuotas += Cuota(nextId("cuota"), n, p.fecha.plusDays(n.toLong()))
    }

    fun touch(p: Prestamo) {
        p.updatedAt = tick()
        clientes.firstOrNull { it.id == p.clienteId }?.updatedAt = p.updatedAt
    }

    companion object {
        fun load(file: File): StubState {
            val root = JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
            val s = StubState()
            val now = LocalDateTime.now()
            val today = now.toLocalDate()
            val loadedAt = s.tick()
            fun daysAgo(o: JsonObject, key: String, time: LocalTime): LocalDateTime =
                minOf(today.minusDays(o.int(key)?.toLong() ?: 0L).atTime(time), now)

            root.getAsJsonObject("version")?.let {
                s.version = VersionInfo(it.int("version_code") ?: 1, it.bool("force_update"), it.str("title"), it.str("message"), it.str("url"))
            }
            root.getAsJsonArray("cobros").forEach { e ->
                val o = e.asJsonObject
                s.cobros += Cobro(
                    o.int("id")!!, o.str("nombre_cobro")!!, o.int("empresa_id") ?: 1, o.str("moneda_simbolo") ?: "$",
                    o.str("moneda_codigo") ?: "COP", o.dbl("caja") ?: 0.0, daysAgo(o, "liquidada_hace_dias", LocalTime.of(19, 0)),
                    o.bool("bloquear_fechas_ventas"), o.dbl("cupo_inicial") ?: 0.0
                )
            }
            root.getAsJsonArray("usuarios").forEach { e ->
                val o = e.asJsonObject
                s.users += User(
                    o.int("id")!!, o.str("pin")!!, o.str("password"), o.str("nombre")!!, o.str("rol") ?: "cobrador",
                    o.get("activo")?.asBoolean ?: true, o.getAsJsonArray("cobros").map { it.asInt }
                )
            }
            root.getAsJsonArray("clientes").forEach { e ->
                val o = e.asJsonObject
                s.clientes += Cliente(
                    o.int("id")!!, o.int("cobro_id")!!, o.str("codigo_unico")!!, o.str("cedula") ?: "", o.str("nombre")!!,
                    o.str("apellido") ?: "", o.str("negocio") ?: "", o.str("telefono") ?: "", o.str("direccion") ?: "",
                    o.str("nombre_fiador") ?: "", o.str("telefono_fiador") ?: "", o.str("direccion_fiador"),
                    o.dbl("lat"), o.dbl("lng"), o.dbl("cupo") ?: s.cobro(o.int("cobro_id")!!)!!.cupoInicial, null, null, loadedAt
                )
            }
            root.getAsJsonArray("prestamos").forEach { e ->
                val o = e.asJsonObject
                val cliente = s.clientes.first { it.id == o.int("cliente_id") }
                val fecha = today.minusDays(o.int("inicio_hace_dias")!!.toLong())
                val p = Prestamo(
                    o.int("id")!!, cliente.id, cliente.cobroId, o.str("codigo_prestamo")!!, o.dbl("monto")!!,
                    o.dbl("interes") ?: 0.0, o.int("cuotas")!!, o.str("detalle") ?: "", fecha, fecha.atTime(8, 0),
                    o.bool("anulado"), updatedAt = loadedAt
                )
                s.schedule(p)
                // The first cuotas_pagadas cuotas were paid on their due day.
                p.cuotas.take(o.int("cuotas_pagadas") ?: 0).forEach { c ->
                    c.fechaPago = minOf(c.vence.atTime(9, 30), now)
                    c.montoPagado = p.valorCuota
                    s.pagos += Pago(s.nextId("pago"), p.id, p.cobroId, p.valorCuota, c.fechaPago!!, "cuota")
                }
                o.getAsJsonArray("abonos")?.forEach { a ->
                    val ao = a.asJsonObject
                    val ab = Abono(s.nextId("abono"), ao.dbl("monto")!!, daysAgo(ao, "hace_dias", LocalTime.of(11, 0)))
                    p.abonos += ab
                    s.pagos += Pago(s.nextId("pago"), p.id, p.cobroId, ab.monto, ab.fecha, "abono")
                }
                o.getAsJsonArray("multas")?.forEach { m ->
                    val mo = m.asJsonObject
                    p.multas += Multa(s.nextId("multa"), mo.dbl("monto")!!, mo.str("detalle") ?: "", daysAgo(mo, "hace_dias", LocalTime.of(12, 0)))
                }
                s.prestamos += p
            }
            root.getAsJsonArray("gastos")?.forEach { e ->
                val o = e.asJsonObject
                s.gastos += Gasto(
                    s.nextId("gasto"), o.int("cobro_id")!!, o.int("usuario_id")!!, o.dbl("monto")!!,
                    o.str("descripcion") ?: "", null, daysAgo(o, "hace_dias", LocalTime.of(8, 30))
                )
            }
            s.counters["cliente"] = (s.clientes.maxOfOrNull { it.id } ?: 0) + 1
            s.counters["prestamo"] = (s.prestamos.maxOfOrNull { it.id } ?: 0) + 1
            return s
        }

        private fun JsonObject.str(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString
        private fun JsonObject.int(k: String): Int? = get(k)?.takeUnless { it.isJsonNull }?.asInt
        private fun JsonObject.dbl(k: String): Double? = get(k)?.takeUnless { it.isJsonNull }?.asDouble
        private fun JsonObject.bool(k: String): Boolean = get(k)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
    }
}
