/*
 * Creates a client by calling the remote API and, on success, mirrors the new client into the
 * local Room database. If the call fails with an IOException, it serializes the request as an
 * ADD_CLIENT pending transaction for later sync and stores a provisional client with a negative
 * id. The session id and route id come from the token store. The result is the server id, the
 * provisional id, or 0.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.ClientEntity
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.google.gson.Gson
import java.io.IOException

class ClientsRepository(
    private val tokenStore: TokenStore,
    private val database: AppDatabase,
    private val gson: Gson
) {
    // Adds a client on the server; on a network failure it queues the request and stores the client locally.
    suspend fun addClient(
        cobroId: Int,
        nombre: String,
        apellido: String,
        cedula: String?,
        negocio: String?,
        telefono: String?,
        direccion: String?,
        nombreFiador: String?,
        telefonoFiador: String?,
        lat: Double?,
        lng: Double?,
        codigoUnico: String?
    ): Result<Int> {
        return try {
            // The return here leaves the whole function, so no request is sent and nothing is
            // queued when there is no session.
            val sid = tokenStore.getSid() ?: return Result.failure(IllegalStateException("No hay sesión activa"))

            // A cobroId of 0 means "not given": the token store's id is used instead, and if that
            // is also 0 the call fails before any network work.
            val finalCobroId = if (cobroId != 0) cobroId else tokenStore.getCobroId()
            if (finalCobroId == 0) {
                return Result.failure(IllegalStateException("No se pudo identificar el Cobro (Ruta). Intente sincronizar o reiniciar sesión."))
            }

            // The code sent with the request is the caller's code if given, otherwise a newly
            // generated one.
            val code = codigoUnico ?: generateUniqueClientCode()

            val response = ApiService.api.addClient(
                sid = sid,
                cobroId = finalCobroId,
                nombre = nombre,
                apellido = apellido,
                cedula = cedula,
                negocio = negocio,
                telefono = telefono,
                direccion = direccion,
                nombreFiador = nombreFiador,
                telefonoFiador = telefonoFiador,
                lat = lat,
                lng = lng,
                codigoUnico = code
            )

            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx response can still fail: only a body whose status is "ok" counts as
                // success, and any other body's error text becomes the failure message.
                if (body?.status == "ok") {
                    // A missing id in the reply becomes 0. The local insert is then skipped, but
                    // the call still succeeds with 0.
                    val clientId = body.id ?: 0
                    // The code returned by the server takes precedence over the one that was sent.
                    val finalCode = body.codigo_unico ?: code
                    // Persistir en Room
                    if (clientId != 0) {
                        try {
                            val client = ClientEntity(
                                id = clientId,
                                codigoUnico = finalCode,
                                cedula = cedula,
                                nombre = nombre,
                                apellido = apellido,
                                negocio = negocio,
                                telefono = telefono,
                                direccion = direccion,
                                nombreFiador = nombreFiador,
                                telefonoFiador = telefonoFiador,
                                foto = null,
                                lat = lat,
                                lng = lng,
                                cobroId = finalCobroId,
                                estado = null,
                                tienePrestamo = false,
                                prestamosActivos = 0,
                                ultimoPago = null,
                                saldoPendiente = null
                            )
                            // A failed local insert is only printed. The client already exists on
                            // the server, so success is still returned.
                            database.clientDao().insert(client)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    Result.success(clientId)
                } else {
                    val errorMsg = body?.error ?: "Error al agregar cliente"
                    Result.failure(IllegalStateException(errorMsg))
                }
            } else {
                Result.failure(IllegalStateException("Error HTTP ${response.code()}"))
            }
        } catch (e: IOException) {
            // Error de RED → Guardar localmente para sync posterior
            val safeCobroId = if (cobroId == 0) {
                try {
                    tokenStore.getCobroId()
                } catch (e2: Exception) {
                    0
                }
            } else cobroId
            // A new code is generated here if none was given. The value from the try block is out
            // of scope, so it may differ from the code that was sent.
            val code = codigoUnico ?: generateUniqueClientCode()

            // Null lat and lng are written as 0.0 in the queued payload, while the provisional
            // entity keeps them null.
            val payloadMap = mapOf<String, Any?>(
                "cobro_id" to safeCobroId,
                "nombre" to nombre,
                "apellido" to apellido,
                "cedula" to cedula,
                "negocio" to negocio,
                "telefono" to telefono,
                "direccion" to direccion,
                "nombre_fiador" to nombreFiador,
                "telefono_fiador" to telefonoFiador,
                "lat" to (lat ?: 0.0),
                "lng" to (lng ?: 0.0),
                "codigo_unico" to code
            )
            val payloadJson = gson.toJson(payloadMap)

            val entry = PendingTransactionEntity(
                tipo = "ADD_CLIENT",
                payloadJson = payloadJson
            )
            // Queuing happens before the local save. An exception thrown here escapes the
            // function, because the later catch does not cover a catch block.
            database.pendingTransactionDao().insert(entry)

            // Guardado local de emergencia
            try {
                // Temporary ids are negative so they never collide with server ids
                val tempId = -((System.currentTimeMillis() % Int.MAX_VALUE).toInt() + 1)
                // If the current millis modulo Int.MAX_VALUE is 5000, the temporary id is -5001.
                // The result always lies between -1 and -Int.MAX_VALUE.
                val emergencyClient = ClientEntity(
                    id = tempId,
                    codigoUnico = code,
                    cedula = cedula,
                    nombre = nombre,
                    apellido = apellido,
                    negocio = negocio,
                    telefono = telefono,
                    direccion = direccion,
                    nombreFiador = nombreFiador,
                    telefonoFiador = telefonoFiador,
                    foto = null,
                    lat = lat,
                    lng = lng,
                    cobroId = safeCobroId,
                    estado = "Pendiente",
                    tienePrestamo = false,
                    prestamosActivos = 0
                )
                database.clientDao().insert(emergencyClient)
                Result.success(tempId)
            } catch (e2: Exception) {
                // The request is still queued, so this returns success with 0 even though no local
                // row was stored.
                Result.success(0)
            }
        } catch (e: Exception) {
            // Any other exception, including ones thrown before the request is sent, is returned
            // as a failure and nothing is queued.
            Result.failure(e)
        }
    }

}
