/*
 * Creates loans for clients, first trying the backend and falling back to an offline queue.
 * addLoan reads the session and cobro id from TokenStore and the client row from Room, then posts
 * the loan through ApiService. When the server returns an id, the loan is copied into the local
 * loan table so the UI can show it at once. When the call cannot be made or throws, the request is
 * serialized with Gson into a pending ADD_LOAN transaction. A provisional loan with a negative id
 * is then stored, and a one-time SyncWorker is enqueued to replay the queue once the device is
 * connected.
 */
package com.lorsario.cobrosnative1.data

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.ClientEntity
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.workers.SyncWorker
import com.google.gson.Gson
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The token store, Room database and Gson instance are passed in. The token store's context also
 * serves for WorkManager.
 */
class ClientsRepository(
    private val tokenStore: TokenStore,
    private val database: AppDatabase,
    private val gson: Gson
) {

    /**
     * Returns the server id after an online insert, or failure for an HTTP error or a non-ok body.
     * It returns success(0) both when the server accepts without an id and when the loan was only
     * queued offline.
     */
    suspend fun addLoan(
        clienteId: Int,
        cobroId: Int,
        valor: Double,
        interes: Double,
        cuotas: Int,
        detalle: String? = null,
        fechaInicio: String? = null,
        codigoPrestamo: String? = null
    ): Result<Int> {
        // Obtenemos cobro_id si no fue proporcionado
        var effectiveCobroId = if (cobroId != 0) cobroId else {
            // A zero cobroId means not given, so the stored one is used. If none is stored or
            // reading fails, it stays 0, which forces the offline path below.
            try { tokenStore.getCobroId() ?: cobroId } catch (_: Exception) { cobroId }
        }

        var codigo = codigoPrestamo
        var clientEntity: ClientEntity? = null

        // 1. Intentar online (Backend real)
        val onlineSuccess: Int? = try {
            // The client row is read first so its codigo_unico can seed the loan code and its
            // contact fields can fill the local copy. The code is set before the session check, so
            // the offline payload carries the same code.
            clientEntity = database.clientDao().getClientById(clienteId)

            // Generar código interno y persistente
            codigo = codigo ?: generateUniqueLoanCode(clientEntity?.codigo_unico)

            val sid = tokenStore.getSid()
            // Throwing here is caught at the end of this block and becomes null, which routes to
            // the offline fallback.
            if (sid == null || effectiveCobroId == 0) throw IOException("Offline or missing session/cobro")

            val response = ApiService.api.addLoan(
                sid = sid,
                clienteId = clienteId,
                cobroId = effectiveCobroId,
                valor = valor,
                interes = interes,
                cuotas = cuotas,
                detalle = detalle,
                fechaInicio = fechaInicio,
                codigoPrestamo = codigo
            )

            // These returns leave the function directly rather than reaching the catch, so a
            // server rejection is reported as failure and nothing is queued.
            if (!response.isSuccessful) {
                return Result.failure(IllegalStateException("Error HTTP ${response.code()}"))
            }
            val body = response.body()
            if (body != null && body.status == "ok") {
                body.id ?: 0
            } else {
                val errorMsg = body?.error ?: "Error al agregar préstamo"
                return Result.failure(IllegalStateException(errorMsg))
            }
        } catch (e: Exception) {
            // Any exception, including network errors and the missing-session IOException, yields
            // null and sends control to the offline branch.
            null
        }

        // 2. Si el Backend respondió, guardar en Room para UI inmediata
        if (onlineSuccess != null) {
            // An ok response without an id is reported as success(0) and no local row is stored.
            if (onlineSuccess == 0) return Result.success(0)
            
            try {
                // Insertar localmente
                 val fechaHoy = fechaInicio ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                
                // Cálculo de cuotas para la UI
                val totalMonto = valor * (1 + (interes / 100.0))
                // Example: valor 1000 with interes 20 gives totalMonto 1200. With 12 cuotas each
                // is 100, while cuotas 0 leaves the whole 1200 as one installment.
                val valCta = if (cuotas > 0) totalMonto / cuotas else totalMonto
                
                val localLoan = LoanEntity(
                    id = onlineSuccess,
                    clienteId = clienteId,
                    cobroId = effectiveCobroId,
                    personaId = null,
                    codigoPrestamo = codigo,
                    cedula = clientEntity?.cedula,
                    clienteNombre = clientEntity?.let { "${it.nombre ?: ""} ${it.apellido ?: ""}".trim() } ?: "Cliente",
                    negocio = clientEntity?.negocio,
                    telefono = clientEntity?.telefono,
                    direccion = clientEntity?.direccion,
                    fecha = fechaHoy,
                    estado = "activo",
                    motivoDescuento = null,
                    valor = valor.toString(),
                    interes = interes.toString(),
                    numeroCuotas = cuotas,
                    valorCuota = valCta.toString(),
                    puedePagar = 0,
                    mensajeEstado = null,
                    seed = null,
                    cuotasDetalle = null,
                    serverId = null,
                    montoPagado = "0",
                    montoFinal = totalMonto.toString()
                )
                // A failure to copy the loan locally is only printed, because the server already
                // accepted it and the result still carries its id.
                database.loanDao().insert(localLoan)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return Result.success(onlineSuccess)
        }

        // 3. Fallback offline
        effectiveCobroId = cobroId
        // The cobro id is resolved again from the caller's value, with the stored one used when
        // that value is 0.
        if (effectiveCobroId == 0) {
            try { effectiveCobroId = tokenStore.getCobroId() ?: effectiveCobroId } catch (_: Exception) {}
        }
        
        val payloadMap = mapOf(
            "cliente_id" to clienteId,
            "cobro_id" to effectiveCobroId,
            "valor" to valor,
            "interes" to interes,
            "cuotas" to cuotas,
            "detalle" to detalle,
            "fecha_inicio" to fechaInicio,
            "codigo_prestamo" to codigo
        )
        val payloadJson = gson.toJson(payloadMap)

        // A failed insert into the queue is swallowed, and the method still stores the local copy,
        // schedules the sync and returns success.
        try {
            val pending = PendingTransactionEntity(
                type = "ADD_LOAN",
                payload = payloadJson
            )
            database.pendingTransactionDao().insert(pending)
        } catch (_: Exception) { }

        // 4. Insertar localmente como reflejo Offline temporalmente
        try {
            val c = database.clientDao().getClientById(clienteId)
            val fechaHoy = fechaInicio ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            
             val totalMonto = valor * (1 + (interes / 100.0))
             val vCta = if (cuotas > 0) totalMonto / cuotas else totalMonto
            
            // Negated seconds since the epoch keep offline ids below zero. For example,
            // 1700000000000 ms becomes -1700000000.
            val tempId = -(System.currentTimeMillis() / 1000).toInt() // Generador ID negativo offline
            val dummyDetalle = generateOfflineCuotasJson(tempId, fechaHoy, cuotas, vCta)
            
            val localLoan = LoanEntity(
                id = tempId,
                clienteId = clienteId,
                cobroId = effectiveCobroId,
                personaId = null,
                codigoPrestamo = codigo,
                cedula = c?.cedula,
                clienteNombre = c?.let { "${it.nombre ?: ""} ${it.apellido ?: ""}".trim() } ?: "Cliente",
                negocio = c?.negocio,
                telefono = c?.telefono,
                direccion = c?.direccion,
                fecha = fechaHoy,
                estado = "activo",
                motivoDescuento = null,
                valor = valor.toString(),
                interes = interes.toString(),
                numeroCuotas = cuotas,
                valorCuota = vCta.toString(),
                puedePagar = 0,
                mensajeEstado = null,
                seed = null,
                cuotasDetalle = dummyDetalle,
                serverId = null,
                montoPagado = "0",
                montoFinal = totalMonto.toString()
            )
            // This provisional row, unlike the online copy, carries generated installment details
            // in cuotasDetalle.
            database.loanDao().insert(localLoan)
        } catch (e: Exception) {}


        // 5. Disparar SyncWorker With NETWORK constraint
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val syncRequest = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(constraints)
                .build()

            // REPLACE cancels any still-pending work named SyncPendingNow and enqueues this
            // request. Repeated offline adds therefore leave a single queued sync, which waits for
            // a CONNECTED network.
            WorkManager.getInstance(tokenStore.context)
                .enqueueUniqueWork("SyncPendingNow", ExistingWorkPolicy.REPLACE, syncRequest)
        } catch (_: Exception) { }

        // Zero here means the loan was queued locally and its server id is not yet known.
        return Result.success(0)
    }

}
