/*
 * CobrosStubServer — the stand-in for the collection API (CobrosApi) that the app and its tests run
 * against on this machine. A plain JDK HttpServer on 127.0.0.1 that answers every endpoint the app
 * calls from an in-memory state (StubState) seeded from stubs/seed.json, in the JSON field names of
 * the app's DTOs: PIN login with sids, sync with since/ETag/304, saves with new ids, payments that
 * change cuotas and deuda, route totals, photo uploads served back, version and health.
 * Start: mvn -B -q test-compile exec:java -Dexec.mainClass=cobrosstub.CobrosStubServerKt
 *   -Dexec.classpathScope=test -Dexec.args=8080   (tests: CobrosStubServer().start(), then point the
 *   system property cobros.api.url at baseUrl).
 */
package cobrosstub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CobrosStubServer(
    private val seedPath: String = System.getProperty("cobros.stub.seed") ?: "stubs/seed.json"
) {
    private val gson = Gson()
    private val lock = Any()

    /** Current state; replaced by reset(). Read it under [withState] while the server runs. */
    @Volatile var state: StubState = StubState.load(File(seedPath))
        private set

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("Servidor no iniciado")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(port: Int = 0): CobrosStubServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "cobros-stub").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Reloads the seed, dropping sessions and everything saved since. */
    fun reset() = synchronized(lock) { state = StubState.load(File(seedPath)) }

    /** Runs [block] on the state while no request is being handled. */
    fun <T> withState(block: (StubState) -> T): T = synchronized(lock) { block(state) }

    // ─── HTTP plumbing ──────────────────────────────────────────────────────

    private class Req(val path: String, val params: Map<String, String>, val files: Map<String, Upload>, val ifNoneMatch: String?) {
        fun str(k: String) = params[k]
        fun int(k: String) = params[k]?.trim()?.toIntOrNull()
        fun dbl(k: String) = params[k]?.trim()?.toDoubleOrNull()
    }

    private class Reply(val code: Int, val body: Any?, val headers: Map<String, String> = emptyMap(), val raw: Upload? = null)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val req = parse(ex)
            synchronized(lock) { route(req) }
        } catch (e: Exception) {
            Reply(500, mapOf("success" to false, "status" to "error", "error" to "Error interno: ${e.message}"))
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        when {
            reply.code == 304 -> ex.sendResponseHeaders(304, -1)
            reply.raw != null -> {
                ex.responseHeaders.set("Content-Type", reply.raw.contentType)
                ex.sendResponseHeaders(reply.code, reply.raw.bytes.size.toLong())
                ex.responseBody.write(reply.raw.bytes)
            }
            else -> {
                val bytes = gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
                ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(reply.code, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }
        ex.close()
    }

    private fun parse(ex: HttpExchange): Req {
        val params = mutableMapOf<String, String>()
        val files = mutableMapOf<String, Upload>()
        ex.requestURI.rawQuery?.let { decodeForm(it, params) }
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        when {
            type.startsWith("application/x-www-form-urlencoded") -> decodeForm(String(body, Charsets.UTF_8), params)
            type.startsWith("multipart/") -> {
                val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1)
                if (boundary != null) decodeMultipart(body, boundary, params, files)
            }
        }
        return Req(ex.requestURI.path, params, files, ex.requestHeaders.getFirst("If-None-Match"))
    }

    private fun decodeForm(text: String, into: MutableMap<String, String>) {
        text.split('&').filter { it.isNotEmpty() }.forEach {
            val k = it.substringBefore('=')
            val v = if ('=' in it) it.substringAfter('=') else ""
            into[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
        }
    }

    private fun decodeMultipart(body: ByteArray, boundary: String, params: MutableMap<String, String>, files: MutableMap<String, Upload>) {
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        var pos = indexOf(body, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delim, start)
            if (next < 0) break
            val part = body.copyOfRange(start + 2, next - 2) // drop the CRLFs around the part
            val sep = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (sep >= 0) {
                val head = String(part, 0, sep, Charsets.UTF_8)
                val content = part.copyOfRange(sep + 4, part.size)
                val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val contentType = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1)?.trim()
                if (name != null) {
                    if (fileName != null) files[name] = Upload(fileName, contentType ?: "application/octet-stream", content)
                    else params[name] = String(content, Charsets.UTF_8)
                }
            }
            pos = next
        }
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    // ─── Routing ────────────────────────────────────────────────────────────

    private fun route(req: Req): Reply {
        val s = state
        if (req.path.startsWith("/uploads/")) {
            val up = s.uploads[req.path.removePrefix("/uploads/")] ?: return Reply(404, mapOf("success" to false, "error" to "Archivo no encontrado"))
            return Reply(200, null, raw = up)
        }
        when (req.path.removePrefix("/").removePrefix("api/")) {
            "mobile_auth.php" -> return login(s, req)
            "version_check.php" -> return Reply(200, mapOf(
                "version_code" to s.version.versionCode, "force_update" to s.version.forceUpdate,
                "title" to s.version.title, "message" to s.version.message, "url" to s.version.url
            ))
            "health.php" -> return Reply(200, mapOf("status" to "ok", "timestamp" to System.currentTimeMillis()))
            "usuario_foto_subir.php" -> return uploadProfilePhoto(s, req)
        }
        val session = req.str("sid")?.let { s.sessions[it] }
            ?: return Reply(401, mapOf("success" to false, "status" to "error", "error" to "Sesión inválida o expirada"))
        val user = s.user(session.userId)
        val ctx = Ctx(s, req, session, user)
        return when (req.path.removePrefix("/").removePrefix("api/")) {
            "sync_data.php" -> syncData(ctx)
            "clientes_save.php" -> addClient(ctx)
            "clientes_update.php" -> updateClient(ctx)
            "cliente_get_cupo.php" -> clientCupo(ctx)
            "prestamos_save.php" -> addLoan(ctx)
            "gastos_save.php" -> addExpense(ctx)
            "cuotas_pagar.php" -> payQuotas(ctx)
            "abono_agregar.php" -> addAbono(ctx)
            "cliente_cuentas_api.php" -> clientAccounts(ctx)
            "multas_save.php" -> addMulta(ctx)
            "cliente_foto_subir.php" -> uploadClientPhoto(ctx)
            "prestamo_detalle.php" -> loanDetail(ctx)
            "novedad_guardar.php" -> recordVisit(ctx)
            "ubicacion_save.php" -> saveLocation(ctx)
            "alert_save.php" -> saveAlert(ctx)
            "cobro_detalle.php" -> cobroDetalle(ctx)
            "cliente_prestamos.php" -> clientLoans(ctx)
            else -> Reply(404, mapOf("success" to false, "status" to "error", "error" to "Endpoint no encontrado: ${req.path}"))
        }
    }

    private class Ctx(val s: StubState, val req: Req, val session: Session, val user: User) {
        /** A cobro of this user; naming one makes it the session's current cobro. */
        fun cobro(id: Int?): Cobro? {
            if (id == null || id !in user.cobroIds) return null
            session.cobroId = id
            return s.cobro(id)
        }
        fun cliente(id: Int?) = id?.let { s.cliente(it) }?.takeIf { it.cobroId in user.cobroIds }
        fun prestamo(id: Int?) = id?.let { s.prestamo(it) }?.takeIf { it.cobroId in user.cobroIds }
    }

    private fun ok(vararg extra: Pair<String, Any?>) = Reply(200, mapOf("status" to "ok", "success" to true, *extra))
    private fun fail(error: String) = Reply(200, mapOf("status" to "error", "success" to false, "error" to error))

    // ─── Login ──────────────────────────────────────────────────────────────

    private fun login(s: StubState, req: Req): Reply {
        val pin = req.str("pin")?.trim() ?: ""
        if (pin.length < 4 || !pin.all { it.isDigit() }) return Reply(400, mapOf("success" to false, "error" to "PIN inválido"))
        val user = s.users.firstOrNull { it.pin == pin }
            ?: return Reply(401, mapOf("success" to false, "error" to "Código incorrecto"))
        if (!user.activo) return Reply(403, mapOf("success" to false, "error" to "Usuario inactivo o suspendido"))
        val password = req.str("password")
        if (user.password != null) {
            if (password.isNullOrEmpty()) {
                return Reply(200, mapOf("success" to false, "require_password" to true, "user_name" to user.nombre, "user_role" to user.rol))
            }
            if (password != user.password) return Reply(401, mapOf("success" to false, "error" to "Contraseña incorrecta"))
        }
        val sid = UUID.randomUUID().toString().replace("-", "")
        s.sessions[sid] = Session(sid, user.id, user.cobroIds.first())
        return Reply(200, mapOf(
            "success" to true, "sid" to sid, "user_name" to user.nombre, "user_role" to user.rol, "require_password" to false,
            "cobros" to user.cobroIds.mapNotNull { s.cobro(it) }.map { mapOf("id" to it.id, "nombre_cobro" to it.nombre) }
        ))
    }

    // ─── Sync ───────────────────────────────────────────────────────────────

    private fun clienteJson(s: StubState, c: Cliente): Map<String, Any?> {
        val hoy = LocalDate.now()
        val loans = s.prestamos.filter { it.clienteId == c.id && !it.anulado }
        return mapOf(
            "id" to c.id, "cedula" to c.cedula, "nombre" to c.nombre, "apellido" to c.apellido, "negocio" to c.negocio,
            "telefono" to c.telefono, "direccion" to c.direccion, "nombre_fiador" to c.nombreFiador,
            "telefono_fiador" to c.telefonoFiador, "direccion_fiador" to c.direccionFiador, "lat" to c.lat, "lng" to c.lng,
            "cobro_id" to c.cobroId, "nombre_cobro" to s.cobro(c.cobroId)?.nombre, "codigo_unico" to c.codigoUnico,
            "cupo" to c.cupo,
            "ha_pagado_hoy" to s.pagos.any { p -> p.fecha.toLocalDate() == hoy && loans.any { it.id == p.prestamoId } },
            "atraso_count" to loans.filter { it.estado == "activo" }.sumOf { it.vencidas(hoy).size },
            "foto" to c.foto, "foto_url" to c.fotoUrl,
            "has_active_loan" to loans.any { it.estado == "activo" }
        )
    }

    private fun prestamoJson(s: StubState, p: Prestamo): Map<String, Any?> {
        val c = s.clientes.first { it.id == p.clienteId }
        val hoy = LocalDate.now()
        val oldest = p.vencidas(hoy).minOfOrNull { it.vence }
        return mapOf(
            "id" to p.id, "cliente_id" to p.clienteId, "cobro_id" to p.cobroId, "empresa_id" to s.cobro(p.cobroId)?.empresaId,
            "estado" to p.estado, "codigo_prestamo" to p.codigo, "cedula" to c.cedula, "cliente" to c.nombreCompleto,
            "negocio" to c.negocio, "telefono" to c.telefono, "direccion" to c.direccion,
            "fecha_prestamo" to p.fecha.format(DAY), "fecha_terminar" to p.cuotas.last().vence.format(DAY),
            "monto" to money(p.monto), "cuotas" to p.numCuotas, "interes" to money(p.interes),
            "valor_cuota" to money(p.valorCuota), "abonos" to money(p.abonos.sumOf { it.monto }), "deuda" to money(p.deuda),
            "dias_atraso" to if (p.estado == "activo" && oldest != null) (hoy.toEpochDay() - oldest.toEpochDay()).toInt() else 0,
            "lat" to c.lat, "lng" to c.lng,
            "cuotas_list" to p.cuotas.map {
                mapOf("id" to it.id, "numero_cuota" to it.numero, "fecha_vencimiento" to it.vence.format(DAY), "estado" to it.estado,
                    "monto_pagado" to it.montoPagado?.let(::money), "fecha_pago" to it.fechaPago?.format(DAY_TIME))
            },
            "abonos_list" to p.abonos.map { mapOf("id" to it.id, "monto" to money(it.monto), "fecha_registro" to it.fecha.format(DAY_TIME)) },
            "multas_list" to p.multas.map {
                mapOf("id" to it.id, "monto" to money(it.monto), "detalle" to it.detalle, "fecha_registro" to it.fecha.format(DAY_TIME))
            },
            "total_multas" to money(p.multas.sumOf { it.monto }), "updated_at" to p.updatedAt,
            "deleted_at" to if (p.anulado) p.updatedAt else null
        )
    }

    private fun syncData(ctx: Ctx): Reply {
        val s = ctx.s
        val cobro = s.cobro(ctx.session.cobroId)!!
        val since = ctx.req.str("since")?.toLongOrNull()?.let { if (it in 1 until 1_000_000_000_000L) it * 1000 else it } ?: 0L
        val clientes = s.clientes.filter { it.cobroId in ctx.user.cobroIds }
        val loans = s.prestamos.filter { it.cobroId in ctx.user.cobroIds }
        val head = mapOf(
            "caja_actual" to money(cajaActual(s, cobro)), "ultima_liquidada" to cobro.ultimaLiquidada.format(DAY_TIME),
            "moneda_simbolo" to cobro.monedaSimbolo, "moneda_nombre" to cobro.monedaCodigo,
            "config" to mapOf("bloquear_fechas_ventas" to cobro.bloquearFechasVentas)
        )
        val full = gson.toJson(listOf(head, clientes.map { clienteJson(s, it) }, loans.map { prestamoJson(s, it) }))
        val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(full.toByteArray()).joinToString("") { "%02x".format(it) } + "\""
        if (ctx.req.ifNoneMatch == etag) return Reply(304, null, mapOf("ETag" to etag))
        val changedClients = clientes.filter { it.updatedAt > since }.map { clienteJson(s, it) }
        // The app prunes the cobro's loans against each answer, so every answer carries all live loans;
        // loans annulled since `since` come as deletions.
        val changedLoans = loans.filter { !it.anulado || (since > 0 && it.updatedAt > since) }.map { prestamoJson(s, it) }
        return Reply(200, mapOf(
            "success" to true, "timestamp" to s.tick(), "count" to changedClients.size,
            "clientes" to changedClients, "loans" to changedLoans
        ) + head, mapOf("ETag" to etag))
    }

    // ─── Clients ────────────────────────────────────────────────────────────

    private fun addClient(ctx: Ctx): Reply {
        val s = ctx.s
        val r = ctx.req
        val cobro = ctx.cobro(r.int("cobro_id")) ?: return fail("Cobro no autorizado")
        val nombre = r.str("nombre")?.trim().orEmpty()
        if (nombre.isEmpty()) return fail("Datos incompletos: falta el nombre")
        val codigo = r.str("codigo_unico")?.takeIf { it.isNotBlank() }
        // A repeated codigo_unico is the same client sent again (offline queue): answer its id.
        s.clientes.firstOrNull { codigo != null && it.codigoUnico == codigo }?.let {
            return ok("id" to it.id, "codigo_unico" to it.codigoUnico, "msg" to "Cliente ya registrado")
        }
        val cedula = r.str("cedula")?.trim().orEmpty()
        if (cedula.isNotEmpty() && s.clientes.any { it.cobroId == cobro.id && it.cedula == cedula }) {
            return fail("Ya existe un cliente con la cédula $cedula")
        }
        val id = s.nextId("cliente")
        val c = Cliente(
            id, cobro.id, codigo ?: "C%06d".format(id), cedula, nombre, r.str("apellido").orEmpty(), r.str("negocio").orEmpty(),
            r.str("telefono").orEmpty(), r.str("direccion").orEmpty(), r.str("nombre_fiador").orEmpty(),
            r.str("telefono_fiador").orEmpty(), null, r.dbl("lat"), r.dbl("lng"), cobro.cupoInicial, null, null, s.tick()
        )
        s.clientes += c
        return ok("id" to id, "codigo_unico" to c.codigoUnico, "msg" to "Cliente guardado")
    }

    private fun updateClient(ctx: Ctx): Reply {
        val r = ctx.req
        val c = ctx.cliente(r.int("id")) ?: return fail("Cliente no encontrado")
        if (r.str("cobro_id") != null) c.cobroId = (ctx.cobro(r.int("cobro_id")) ?: return fail("Cobro no autorizado")).id
        val nombre = r.str("nombre")?.trim().orEmpty()
        if (nombre.isEmpty()) return fail("Datos incompletos: falta el nombre")
        c.nombre = nombre
        r.str("apellido")?.let { c.apellido = it }
        r.str("cedula")?.let { c.cedula = it }
        r.str("negocio")?.let { c.negocio = it }
        r.str("telefono")?.let { c.telefono = it }
        r.str("direccion")?.let { c.direccion = it }
        r.str("nombre_fiador")?.let { c.nombreFiador = it }
        r.str("telefono_fiador")?.let { c.telefonoFiador = it }
        r.dbl("lat")?.let { c.lat = it }
        r.dbl("lng")?.let { c.lng = it }
        c.updatedAt = ctx.s.tick()
        return Reply(200, mapOf("status" to "ok", "msg" to "Cliente actualizado"))
    }

    private fun clientCupo(ctx: Ctx): Reply {
        val c = ctx.cliente(ctx.req.int("id")) ?: return Reply(200, mapOf("status" to "error", "error" to "Cliente no encontrado"))
        val cobro = ctx.s.cobro(c.cobroId)!!
        return Reply(200, mapOf("status" to "ok", "cupo_limite" to c.cupo, "simbolo" to cobro.monedaSimbolo, "moneda" to cobro.monedaCodigo))
    }

    private fun clientAccounts(ctx: Ctx): Reply {
        val c = ctx.cliente(ctx.req.int("cliente_id"))
            ?: return Reply(200, mapOf("success" to false, "error" to "Cliente no encontrado"))
        val loans = ctx.s.prestamos.filter { it.clienteId == c.id }.sortedByDescending { it.fecha }
        fun resumen(p: Prestamo) = mapOf(
            "id" to p.id, "codigo_prestamo" to p.codigo, "fecha" to p.fecha.format(DAY), "monto" to money(p.monto),
            "saldo" to money(p.deuda), "estado" to p.estado
        )
        return Reply(200, mapOf(
            "success" to true, "cliente" to c.nombreCompleto, "cupo_limite" to c.cupo,
            "activos" to loans.filter { it.estado == "activo" }.map(::resumen),
            "anteriores" to loans.filter { it.estado != "activo" }.map(::resumen)
        ))
    }

    private fun uploadClientPhoto(ctx: Ctx): Reply {
        val c = ctx.cliente(ctx.req.int("cliente_id")) ?: return Reply(200, mapOf("success" to false, "error" to "Cliente no encontrado"))
        val file = ctx.req.files["foto"] ?: return Reply(200, mapOf("success" to false, "error" to "Falta la foto"))
        val name = store(ctx.s, "cliente_${c.id}", file)
        c.foto = name
        c.fotoUrl = baseUrl + "uploads/" + name
        c.updatedAt = ctx.s.tick()
        return Reply(200, mapOf("success" to true, "foto" to name, "url" to c.fotoUrl, "msg" to "Foto actualizada", "pending_approval" to false))
    }

    /** The app sends no sid with this upload, so the photo is kept and served without an owner. */
    private fun uploadProfilePhoto(s: StubState, req: Req): Reply {
        val file = req.files["foto"] ?: return Reply(400, mapOf("success" to false, "error" to "Falta la foto"))
        val name = store(s, "usuario", file)
        return Reply(200, mapOf("success" to true, "foto" to name, "url" to baseUrl + "uploads/" + name, "msg" to "Foto recibida", "pending_approval" to false))
    }

    private fun store(s: StubState, prefix: String, file: Upload): String {
        val name = "${prefix}_${s.nextId("upload")}_" + file.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        s.uploads[name] = Upload(name, file.contentType, file.bytes)
        return name
    }

    // ─── Loans and payments ─────────────────────────────────────────────────

    private fun addLoan(ctx: Ctx): Reply {
        val s = ctx.s
        val r = ctx.req
        val cobro = ctx.cobro(r.int("cobro_id")) ?: return fail("Cobro no autorizado")
        val c = ctx.cliente(r.int("cliente_id")) ?: return fail("Cliente no encontrado")
        val monto = r.dbl("monto")
        val cuotas = r.int("cuotas")
        if (monto == null || monto <= 0 || cuotas == null || cuotas <= 0) return fail("Datos incompletos: monto y cuotas")
        val codigo = r.str("codigo_prestamo")?.takeIf { it.isNotBlank() }
        // A repeated codigo_prestamo is the same sale sent again: answer the loan already saved.
        s.prestamos.firstOrNull { codigo != null && it.codigo == codigo }?.let {
            return ok("id" to it.id, "msg" to "Préstamo ya registrado")
        }
        val hoy = LocalDate.now()
        val fecha = r.str("fecha_inicio")?.takeIf { it.isNotBlank() }?.let {
            runCatching { LocalDate.parse(it.take(10), DAY) }.getOrNull() ?: return fail("Datos inválidos: fecha_inicio")
        } ?: hoy
        if (cobro.bloquearFechasVentas && fecha != hoy) return fail("Fechas bloqueadas: las ventas de este cobro solo se registran con la fecha de hoy")
        if (monto > c.cupo) return fail("El monto supera el cupo del cliente (${money(c.cupo)})")
        val id = s.nextId("prestamo")
        val p = Prestamo(
            id, c.id, cobro.id, codigo ?: "${c.codigoUnico}-L$id", monto, r.dbl("interes") ?: 0.0, cuotas,
            r.str("detalle").orEmpty(), fecha, LocalDateTime.now(), false
        )
        s.schedule(p)
        s.prestamos += p
        s.touch(p)
        return ok("id" to id, "msg" to "Préstamo guardado")
    }

    private fun payload(ctx: Ctx): JsonObject? =
        runCatching { JsonParser.parseString(ctx.req.str("payload")).asJsonObject }.getOrNull()

    private fun payQuotas(ctx: Ctx): Reply {
        val s = ctx.s
        val pl = payload(ctx) ?: return fail("Datos incompletos: payload")
        val ids = pl.getAsJsonArray("cuotas_ids")?.map { it.asInt }.orEmpty()
        val prestamoId = pl.get("prestamo_id")?.asInt
        if (prestamoId == null || ids.isEmpty()) return fail("Datos incompletos: prestamo_id y cuotas_ids")
        val p = ctx.prestamo(prestamoId)?.takeIf { !it.anulado } ?: return fail("Préstamo no encontrado")
        val cuotas = ids.map { id -> p.cuotas.firstOrNull { it.id == id } ?: return fail("Datos inválidos: la cuota $id no es de este préstamo") }
        val pendientes = cuotas.filter { it.fechaPago == null }
        if (pendientes.isEmpty()) return fail("Las cuotas ya estaban pagados")
        val now = LocalDateTime.now()
        var total = 0.0
        for (c in pendientes) {
            val monto = minOf(p.valorCuota, p.deuda)
            if (monto < 0.01) break
            c.montoPagado = monto
            c.fechaPago = now
            total += monto
        }
        if (total < 0.01) return fail("Las cuotas ya estaban pagados: el préstamo no tiene deuda")
        settle(p, now)
        s.pagos += Pago(s.nextId("pago"), p.id, p.cobroId, total, now, "cuota")
        s.touch(p)
        return ok("id" to p.id, "msg" to "Pago registrado: ${money(total)}")
    }

    private fun addAbono(ctx: Ctx): Reply {
        val s = ctx.s
        val pl = payload(ctx) ?: return fail("Datos incompletos: payload")
        val monto = pl.get("monto")?.asDouble
        val p = ctx.prestamo(pl.get("prestamo_id")?.asInt)?.takeIf { !it.anulado } ?: return fail("Préstamo no encontrado")
        if (monto == null || monto <= 0) return fail("Datos inválidos: monto")
        if (p.deuda < 0.01) return fail("Las cuotas ya estaban pagados: el préstamo no tiene deuda")
        if (monto > p.deuda + 0.01) return fail("Datos inválidos: el abono supera la deuda (${money(p.deuda)})")
        val now = LocalDateTime.now()
        // Whole cuotas are covered oldest first; what is left stays as an abono.
        var resto = monto
        for (c in p.cuotas.filter { it.fechaPago == null }) {
            if (resto < p.valorCuota - 0.01) break
            val v = minOf(p.valorCuota, resto)
            c.montoPagado = v
            c.fechaPago = now
            resto -= v
        }
        if (resto > 0.01) p.abonos += Abono(s.nextId("abono"), resto, now)
        settle(p, now)
        val pago = Pago(s.nextId("pago"), p.id, p.cobroId, monto, now, "abono")
        s.pagos += pago
        s.touch(p)
        return ok("id" to pago.id, "msg" to "Abono registrado")
    }

    /** A loan left without debt closes its remaining cuotas. */
    private fun settle(p: Prestamo, now: LocalDateTime) {
        if (p.deuda < 0.01) p.cuotas.filter { it.fechaPago == null }.forEach { it.montoPagado = 0.0; it.fechaPago = now }
    }

    private fun addMulta(ctx: Ctx): Reply {
        val s = ctx.s
        val r = ctx.req
        val p = ctx.prestamo(r.int("prestamo_id"))?.takeIf { !it.anulado } ?: return fail("Préstamo no encontrado")
        val monto = r.dbl("monto")
        if (monto == null || monto <= 0) return fail("Datos inválidos: monto")
        val m = Multa(s.nextId("multa"), monto, r.str("detalle").orEmpty(), LocalDateTime.now())
        p.multas += m
        s.touch(p)
        return ok("id" to m.id, "msg" to "Multa agregada")
    }

    private fun loanDetail(ctx: Ctx): Reply {
        val p = ctx.prestamo(ctx.req.int("prestamo_id"))
            ?: return Reply(404, mapOf("success" to false, "message" to "Préstamo no encontrado"))
        return Reply(200, mapOf("success" to true, "data" to prestamoJson(ctx.s, p)))
    }

    // ─── Route activity ─────────────────────────────────────────────────────

    private fun addExpense(ctx: Ctx): Reply {
        val s = ctx.s
        val r = ctx.req
        val cobro = ctx.cobro(r.int("cobro_id")) ?: return fail("Cobro no autorizado")
        val monto = r.dbl("monto")
        if (monto == null || monto <= 0) return fail("Datos inválidos: monto")
        val url = r.files["comprobante"]?.let { baseUrl + "uploads/" + store(s, "gasto", it) }
        val g = Gasto(s.nextId("gasto"), cobro.id, ctx.user.id, monto, r.str("descripcion").orEmpty(), url, LocalDateTime.now())
        s.gastos += g
        return ok("id" to g.id, "msg" to "Gasto registrado")
    }

    private fun recordVisit(ctx: Ctx): Reply {
        val s = ctx.s
        val r = ctx.req
        val c = ctx.cliente(r.int("cliente_id")) ?: return fail("Cliente no encontrado")
        val motivo = r.str("motivo")?.trim().orEmpty()
        if (motivo.isEmpty()) return fail("Datos incompletos: motivo")
        val v = Visita(s.nextId("visita"), c.id, ctx.user.id, motivo, r.str("comentario").orEmpty(), r.dbl("lat"), r.dbl("lng"), LocalDateTime.now())
        s.visitas += v
        return ok("id" to v.id, "msg" to "Novedad registrada")
    }

    private fun saveLocation(ctx: Ctx): Reply {
        val lat = ctx.req.dbl("lat")
        val lng = ctx.req.dbl("lng")
        if (lat == null || lng == null) return Reply(200, mapOf("status" to "error", "error" to "Datos incompletos: lat y lng"))
        ctx.s.ubicaciones += Ubicacion(ctx.user.id, lat, lng, LocalDateTime.now())
        return Reply(200, mapOf("status" to "ok", "msg" to "Ubicación guardada"))
    }

    private fun saveAlert(ctx: Ctx): Reply {
        val s = ctx.s
        val a = Alerta(s.nextId("alerta"), ctx.user.id, ctx.req.dbl("lat"), ctx.req.dbl("lng"), ctx.req.str("type") ?: "PANIC", LocalDateTime.now())
        s.alertas += a
        return ok("id" to a.id, "msg" to "Alerta enviada")
    }

    private fun cajaActual(s: StubState, c: Cobro): Double {
        val desde = c.ultimaLiquidada
        return c.caja + s.pagos.filter { it.cobroId == c.id && it.fecha.isAfter(desde) }.sumOf { it.monto } -
            s.prestamos.filter { it.cobroId == c.id && !it.anulado && it.creado.isAfter(desde) }.sumOf { it.monto } -
            s.gastos.filter { it.cobroId == c.id && it.fecha.isAfter(desde) }.sumOf { it.monto }
    }

    private fun cobroDetalle(ctx: Ctx): Reply {
        val s = ctx.s
        val cobro = ctx.cobro(ctx.req.int("id")) ?: return Reply(200, mapOf("success" to false, "error" to "Cobro no autorizado"))
        val hoy = LocalDate.now()
        val lunes = hoy.with(DayOfWeek.MONDAY)
        val hora = DateTimeFormatter.ofPattern("HH:mm")
        fun item(nombre: String, apellido: String, monto: Double, t: LocalDateTime, desc: String, estado: String?, tipo: String, prestamoId: Int?) = mapOf(
            "nombre" to nombre, "apellido" to apellido, "monto" to money(monto), "hora" to t.format(hora),
            "fecha_full" to t.format(DAY_TIME), "descripcion" to desc, "estado" to estado, "tipo" to tipo, "prestamo_id" to prestamoId
        )
        // Entries of one period (today, or this week from Monday), newest first.
        fun cobrado(desde: LocalDate) = s.pagos.filter { it.cobroId == cobro.id && !it.fecha.toLocalDate().isBefore(desde) }
            .sortedByDescending { it.fecha }.map { pg ->
                val p = s.prestamo(pg.prestamoId)!!
                val c = s.clientes.first { it.id == p.clienteId }
                pg.monto to item(c.nombre, c.apellido, pg.monto, pg.fecha,
                    (if (pg.tipo == "abono") "Abono " else "Pago de cuotas ") + p.codigo, p.estado, pg.tipo, p.id)
            }
        fun ventas(desde: LocalDate) = s.prestamos.filter { it.cobroId == cobro.id && !it.anulado && !it.creado.toLocalDate().isBefore(desde) }
            .sortedByDescending { it.creado }.map { p ->
                val c = s.clientes.first { it.id == p.clienteId }
                p.monto to item(c.nombre, c.apellido, p.monto, p.creado, p.detalle.ifBlank { "Préstamo ${p.codigo}" }, p.estado, "venta", p.id)
            }
        fun gastos(desde: LocalDate) = s.gastos.filter { it.cobroId == cobro.id && !it.fecha.toLocalDate().isBefore(desde) }
            .sortedByDescending { it.fecha }.map { g -> g.monto to item(s.user(g.userId).nombre, "", g.monto, g.fecha, g.descripcion, null, "gasto", null) }
        val data = linkedMapOf<String, Any?>("caja_actual" to money(cajaActual(s, cobro)))
        for ((periodo, desde) in listOf("hoy" to hoy, "semana" to lunes)) {
            for ((nombre, rows) in listOf("cobrado" to cobrado(desde), "ventas" to ventas(desde), "gastos" to gastos(desde))) {
                data["${nombre}_$periodo"] = money(rows.sumOf { it.first })
                data["det_${nombre}_$periodo"] = rows.map { it.second }
            }
        }
        data["ultima_liquidada"] = cobro.ultimaLiquidada.format(DAY_TIME)
        data["moneda_simbolo"] = cobro.monedaSimbolo
        data["moneda_nombre"] = cobro.monedaCodigo
        return Reply(200, mapOf("success" to true, "data" to data))
    }

    private fun clientLoans(ctx: Ctx): Reply {
        val c = ctx.cliente(ctx.req.int("cliente_id")) ?: return Reply(200, mapOf("success" to false, "error" to "Cliente no encontrado"))
        return Reply(200, mapOf("success" to true, "loans" to ctx.s.prestamos.filter { it.clienteId == c.id && !it.anulado }.map { prestamoJson(ctx.s, it) }))
    }
}

/** Starts the stand-in on args[0] (default 8080) and prints its base URL. */
fun main(args: Array<String>) {
    val server = CobrosStubServer().start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println("CobrosStubServer escuchando en ${server.baseUrl}")
}
