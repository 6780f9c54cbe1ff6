/*
 * Edits clients and loads their accounts through the remote API, using the local database as both
 * a cache and an offline queue. Both methods first read the session id from tokenStore and return
 * every outcome as a Result instead of throwing. updateClient sends the edit to the server and
 * then copies it into the stored client row. If the network call fails with an IOException, it
 * saves the edit as a pending transaction and still reports success. loadClientAccounts prefers
 * the server's answer and falls back to locally stored accounts when the session, the HTTP call or
 * the response body fails.
 */
package com.lorsario.cobrosnative1.data

import android.util.Log
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.ClienteCuentasResponse
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.google.gson.Gson
import java.io.IOException

/**
 * gson is used only to turn offline edits into the JSON payload of a pending transaction.
 */
class ClientsRepository(
    private val tokenStore: TokenStore,
    private val database: AppDatabase,
    private val gson: Gson
) {
    /**
     * The fields id, cobro_id and cedula always come from cliente, not from data, so this method
     * cannot change a client's identity.
     */
    suspend fun updateClient(data: ClientEditData, cliente: ClienteDto): Result<String> {
        return try {
            // A missing session throws here, and because this is not an IOException the outer
            // catch reports a failure instead of queuing the edit offline.
            val sid = tokenStore.getSid() ?: throw IllegalStateException("No hay sesión activa")
            val resp = ApiService.api.updateClient(
                sid = sid,
                clientId = cliente.id,
                cobroId = cliente.cobro_id,
                nombre = data.nombre,
                apellido = data.apellido,
                cedula = cliente.cedula,
                negocio = data.negocio,
                telefono = data.telefono,
                direccion = data.direccion,
                nombreFiador = data.nombreFiador,
                telefonoFiador = data.telefonoFiador,
                lat = data.lat,
                lng = data.lng
            )

            if (!resp.isSuccessful) return Result.failure(handleError(resp))
            val body = resp.body()
            // A status of "pending" counts as success just like "ok", while a null body or any
            // other status is a failure.
            val success = body?.status == "ok" || body?.status == "pending"
            if (success) {
                try {
                    val clientDao = database.clientDao()
                    // Only a client that is already stored locally gets refreshed, and if none
                    // exists no local row is created.
                    val localClient = clientDao.getClientById(cliente.id)
                    if (localClient != null) {
                        // nombre is always overwritten, but any other field left null by the edit
                        // keeps its stored value; for example, a null telefono over a stored 555
                        // stays 555.
                        clientDao.insert(localClient.copy(
                            nombre = data.nombre,
                            apellido = data.apellido ?: localClient.apellido,
                            negocio = data.negocio ?: localClient.negocio,
                            telefono = data.telefono ?: localClient.telefono,
                            direccion = data.direccion ?: localClient.direccion,
                            nombre_fiador = data.nombreFiador ?: localClient.nombre_fiador,
                            telefono_fiador = data.telefonoFiador ?: localClient.telefono_fiador,
                            lat = data.lat ?: localClient.lat,
                            lng = data.lng ?: localClient.lng
                        ))
                    }
                } catch (e: Exception) {
                    // A failed local write is only printed and does not change the success
                    // returned from the server.
                    e.printStackTrace()
                }
            }
            // On failure, the server's error text is preferred over msg, and the fixed text is
            // used only when both are null.
            val msg = body?.error ?: body?.msg ?: "Error al guardar"
            if (success) Result.success(body?.msg ?: "Solicitud enviada exitosamente.") else Result.failure(IllegalStateException(msg))
        } catch (e: Exception) {
            if (e is IOException) {
                // Without a connection the update is queued as a pending transaction
                val pendingData = mapOf(
                    "id" to cliente.id,
                    "cobro_id" to cliente.cobro_id,
                    "nombre" to data.nombre,
                    "apellido" to data.apellido,
                    "cedula" to cliente.cedula,
                    "negocio" to data.negocio,
                    "telefono" to data.telefono,
                    "direccion" to data.direccion,
                    "nombre_fiador" to data.nombreFiador,
                    "telefono_fiador" to data.telefonoFiador,
                    "lat" to data.lat,
                    "lng" to data.lng
                )
                // The JSON keys use the server's field names, and on this offline path the stored
                // client row is not updated.
                val pt = PendingTransactionEntity(type = "UPDATE_CLIENT", pendingData = gson.toJson(pendingData))
                database.pendingTransactionDao().insert(pt)
                Result.success("Guardado localmente (Offline)")
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Every failure except a non-IO exception tries the locally stored accounts first, so cached
     * data can hide server errors.
     */
    suspend fun loadClientAccounts(clienteId: Int): Result<ClienteCuentasResponse> {
        Log.d("ClientsRepository", "loadClientAccounts: $clienteId")
        return try {
            val sid = tokenStore.getSid()
            // Without a session no network call is made, and only local accounts can be returned.
            if (sid == null) {
                val local = getLocalClientAccounts(clienteId)
                if (local != null) return Result.success(local)
                return Result.failure(IllegalStateException("No hay sesión activa"))
            }
            
            val resp = ApiService.api.clientAccounts(sid, clienteId)
            if (resp.isSuccessful) {
                val body = resp.body()
                // A successful HTTP response still counts as a failure when the body is null or
                // its success flag is false.
                if (body != null && body.success) {
                    Result.success(body)
                } else {
                    val local = getLocalClientAccounts(clienteId)
                    if (local != null) Result.success(local) else Result.failure(IllegalStateException(body?.error ?: "Error al cargar cuentas"))
                }
            } else {
                val local = getLocalClientAccounts(clienteId)
                if (local != null) Result.success(local) else Result.failure(handleError(resp))
            }
        } catch (e: Exception) {
            if (e is IOException) {
                val local = getLocalClientAccounts(clienteId)
                if (local != null) Result.success(local) else Result.failure(e)
            } else {
                // Exceptions other than IOException skip the local fallback entirely.
                Result.failure(e)
            }
        }
    }

}
