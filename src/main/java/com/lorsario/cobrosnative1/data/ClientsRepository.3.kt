/*
 * Bridges the session store, the Room database and the remote API for collection work. Before each
 * request, the session id (and the cobro id for expenses) is read from TokenStore, and the
 * multipart parts are built as OkHttp bodies and sent through ApiService.api. A successful photo
 * upload writes the returned URL into the local client table. If an expense upload fails with an
 * IOException, the expense is serialized with Gson into a pending transaction row, which
 * pendingTransactions then emits. Stored cobro details can be parsed into an in-memory state flow
 * before any network call, and the currency, sync-time and date-lock flows pass straight through
 * from TokenStore.
 */
package com.lorsario.cobrosnative1.data

import android.util.Log
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.CobroDetalleData
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

class ClientsRepository(
    private val tokenStore: TokenStore, // Almacenamiento local de sesión/configuración
    private val database: AppDatabase,  // Acceso centralizado a Room
    private val gson: Gson              // Serializador JSON local
) {
    // Detalles del cobro en memoria para la interfaz
    private val apiDetailsFlow = MutableStateFlow<CobroDetalleData?>(null)

    // Flujo para saber si las ventas deben permitir cambiar fecha
    val bloquearFechasVentas: Flow<Boolean> = tokenStore.getBloquearFechasVentas()
    
    /**
     * Si detecta un problema, registra no solo el código (como 404 o 401),
     * sino TAMBIÉN el texto de error real que mandó el servidor.
     */
    private fun <T> handleError(response: Response<T>): Exception {
        val errorCode = response.code()
        val url = response.raw().request.url.toString()
        // Reading the error body can throw; in that case the text "Unknown" goes into the message
        // instead of the server's text.
        val errorBody = try { response.errorBody()?.string() } catch (e: Exception) { "Unknown" }
        
        val errorMessage = "API Error: $errorCode $url | Body: $errorBody"
        Log.e("ClientsRepository", errorMessage)
        // The exception is returned, not thrown, so the caller chooses whether to throw it or wrap
        // it in a Result.
        return IllegalStateException(errorMessage)
    }

    /**
     * FUNCIÓN: preloadStoredCobroDetalle
     * ¿Qué hace? Carga en memoria los detalles del cobro que estaban guardados
     * en el celular, para que la interfaz los muestre sin esperar a la red.
     */
    suspend fun preloadStoredCobroDetalle() {
        try {
            // first() takes the value stored right now, once, instead of collecting further
            // changes.
            val s = tokenStore.getCobroDetalleFlow().first()
            if (!s.isNullOrEmpty()) {
                // Malformed JSON throws here and the empty catch swallows it, leaving the flow at
                // its previous value.
                val parsed = gson.fromJson(s, com.lorsario.cobrosnative1.data.remote.CobroDetalleData::class.java)
                apiDetailsFlow.value = parsed
            }
        } catch (e: Exception) {
            // Silencioso
        }
    }

    val currencySymbol: Flow<String> = tokenStore.currencySymbol
    val currencyCode: Flow<String> = tokenStore.currencyCode
    val lastSync: Flow<Long?> = tokenStore.lastSync

    /**
     * Obtiene todas las transacciones que están guardadas en la base de datos local
     * esperando a ser enviadas cuando el teléfono tenga internet.
     * Se usa 'Flow' para que la pantalla se actualice sola cuando cambien los datos.
     */
    val pendingTransactions: Flow<List<PendingTransactionEntity>> =
        database.pendingTransactionDao().getAllPending()

    /**
     * Sube la foto de un cliente. Devuelve la URL de la foto, o "PENDING:<mensaje>"
     * si el cambio queda pendiente de aprobación.
     */
    suspend fun uploadClientPhoto(clienteId: Int, imageFile: File): Result<String> {
        // Without a session id the call fails before any request body is built.
        val sid = tokenStore.getSid() ?: return Result.failure(Exception("No token"))
        return try {
            val requestFile = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
            val photoPart = MultipartBody.Part.createFormData("foto", imageFile.name, requestFile)
            val sidBody = sid.toRequestBody("text/plain".toMediaTypeOrNull())
            val clienteIdBody = clienteId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val response = ApiService.api.uploadClientPhoto(sidBody, clienteIdBody, photoPart)
            // Both the HTTP status and the body's success flag must be positive. A missing body
            // counts as failure, and the server's error text is used when it sends one.
            if (!response.isSuccessful || response.body()?.success != true) {
                return Result.failure(Exception(response.body()?.error ?: "Error uploading photo"))
            }
            // This returns before the local database update, so the stored photo stays unchanged.
            // Callers tell this case apart from a real URL by the "PENDING:" prefix.
            if (response.body()?.pending_approval == true) {
                return Result.success("PENDING:" + (response.body()?.msg ?: "Solicitud enviada"))
            }
            val url = response.body()?.url ?: ""
            database.clientDao().updateClientPhoto(clienteId, url)
            Result.success(url)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Registra un gasto con su comprobante. Si no hay conexión, lo guarda en la
     * cola local para enviarlo más tarde.
     */
    suspend fun addExpense(description: String, amount: Double, imageFile: File): Result<Boolean> {
        return try {
            // The return inside the elvis exits the function directly with a failure; it does not
            // pass through the catch below.
            val sid = tokenStore.getSid()
                ?: return Result.failure(IllegalStateException("No hay sesi\u00f3n activa"))
            val cobroId = tokenStore.getCobroId()
            // A cobro id of zero or less is treated as no cobro selected.
            if (cobroId <= 0) {
                return Result.failure(IllegalStateException("No hay cobro seleccionado"))
            }
            val sidBody = sid.toRequestBody("text/plain".toMediaTypeOrNull())
            val descriptionBody = description.toRequestBody("text/plain".toMediaTypeOrNull())
            val amountBody = amount.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val cobroIdBody = cobroId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val requestFile = imageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            val receiptPart = MultipartBody.Part.createFormData("comprobante", imageFile.name, requestFile)
            val response = ApiService.api.addExpense(sidBody, amountBody, descriptionBody, cobroIdBody, receiptPart)
            // The server may signal success either with the success flag or with status "success";
            // either one is accepted.
            if (response.isSuccessful &&
                (response.body()?.success == true || response.body()?.status == "success")
            ) {
                // The receipt file is deleted only after a confirmed upload, and a failed delete
                // is ignored.
                try {
                    imageFile.delete()
                } catch (e: Exception) {
                }
                Result.success(true)
            } else {
                // The message is taken in this order: the body's msg, then its error, then the
                // HTTP reason phrase.
                val msg = response.body()?.msg ?: response.body()?.error ?: response.message()
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Only IOExceptions are queued for later; any other exception is returned as a
            // failure.
            if (e !is IOException) {
                return Result.failure(e)
            }
            // Sin conexión: se encola la operación para sincronizarla después
            val cobroId = tokenStore.getCobroId()
            val payload = mapOf(
                "description" to description,
                "amount" to amount,
                "image_path" to imageFile.absolutePath,
                "cobro_id" to cobroId
            )
            val json = gson.toJson(payload)
            // The row is tagged "ADD_EXPENSE", and the caller receives success even though nothing
            // has been sent yet.
            database.pendingTransactionDao().insert(PendingTransactionEntity(0, "ADD_EXPENSE", json))
            Result.success(true)
        }
    }

}
