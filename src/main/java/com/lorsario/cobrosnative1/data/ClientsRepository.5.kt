/*
 * Records client visits offline-first: the client is marked paid in the local Room database and a
 * pending transaction is queued before any network work. A background sync then starts only when
 * TokenStore holds a sid. The class also uploads a profile photo as a multipart request and holds
 * helpers that parse money strings and compare date strings against today, a settlement time or a
 * week start. The local writes must succeed before sync is attempted, and a sync failure never
 * changes the returned result.
 */
package com.lorsario.cobrosnative1.data

import android.content.Context
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ClientsRepository(private val context: Context) {

    private val database = AppDatabase.getDatabase(context)
    private val gson = Gson()
    private val tokenStore = TokenStore(context)

    val results: Flow<ResultsData>

    val clients: Flow<List<ClienteDto>>

    // Record visit (offline-first + backend sync)
    suspend fun recordVisit(clienteId: Int, motivo: String?, comentario: String?, lat: Double?, lng: Double?): Result<Boolean> {
        // Both the paid-status update and the queue insert sit inside this try, so any local
        // failure returns before the sync step runs.
        try {
            // 1. Mark client as paid locally immediately
            database.clientDao().updateClientPaidStatusById(clienteId, true)
            // 2. Queue for background sync (Essential)
            try {
                // Missing coordinates are stored as 0.0, so the payload always carries numeric lat
                // and lng.
                val payload = mapOf(
                    "cliente_id" to clienteId,
                    "motivo" to motivo,
                    "comentario" to comentario,
                    "lat" to (lat ?: 0.0),
                    "lng" to (lng ?: 0.0)
                )
                // The queued row keeps the type tag and the Gson-serialized payload in the
                // database, so the visit outlives this call even if the sync below never runs.
                database.pendingTransactionDao().insert(
                     PendingTransactionEntity(
                         type = "RECORD_VISIT",
                         payloadJson = gson.toJson(payload)
                     )
                )
            } catch (queueError: Exception) {
                queueError.printStackTrace()
                // This failure is returned after the paid flag was already set above, and that
                // update is not undone.
                return Result.failure(queueError)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.failure(e)
        }
        
            // This try only covers starting the coroutine. It runs in GlobalScope on IO, so
            // recordVisit returns without waiting, and errors thrown inside
            // syncPendingTransactions are not caught here.
            try {
                // 3. Trigger sync immediate (best-effort)
                tokenStore.getSid()?.let { sid ->
                    kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                        syncPendingTransactions(sid)
                    }
                }
            } catch (syncError: Exception) {
                syncError.printStackTrace()
                // Don't fail if sync setup fails
            }

        // Success means the local writes finished, not that the backend received the visit.
        return Result.success(true)
    }

    suspend fun uploadProfilePhoto(imageFile: File): Result<Boolean> {
        return try {
            val requestFile = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
            val body = MultipartBody.Part.createFormData("foto", imageFile.name, requestFile)
            
            val response = ApiService.api.uploadProfilePhoto(body)
            // A successful status alone is not enough: the body's success flag must be true, so a
            // null body counts as failure.
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else {
                Result.failure(Exception(response.message()))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    companion object {
        
        /**
         * Lowercases and drops hyphens and spaces, so "Al-Dia Hoy" becomes "aldiahoy" and null
         * becomes "".
         */
        fun resultsNormalize(raw: String?): String = raw?.lowercase()?.replace("-", "")?.replace(" ", "") ?: ""
        fun resultsParseMoney(s: String?): Double {
            if (s.isNullOrEmpty()) return 0.0
            return try {
                // Only commas become dots, so "1500,5" gives 1500.5, while a string with two dots,
                // such as "1.500,50", fails to parse and gives 0.0.
                s.replace(",", ".").toDouble()
            } catch (e: Exception) { 0.0 }
        }
        
        fun resultsIsDateToday(today: String?, dateStr: String?): Boolean {
            if (dateStr.isNullOrEmpty()) return false
            // A string that begins with today, such as today's date followed by a time, matches
            // without parsing.
            if (dateStr.startsWith(today!!)) return true
            // Try normalized comparison just in case
            try {
                // The fallback parses both strings as yyyy-MM-dd and compares the resulting
                // midnight instants. parse(String) ignores trailing text after the date.
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                val d1 = sdf.parse(dateStr)
                val d2 = sdf.parse(today)
                return d1 != null && d2 != null && d1.time == d2.time
            } catch (e: Exception) {
                return false
            }
        }
        
        fun resultsIsAfterLiquidada(liquidadaMs: kotlin.jvm.internal.Ref.LongRef, dateStr: String?): Boolean {
             // A zero element means no settlement time, so every entry is kept.
             if (liquidadaMs.element == 0L) return true
             if (dateStr.isNullOrEmpty()) return true // keep when no date
             try {
                 // The pattern is chosen by whether a colon is present. A date-only string parses
                 // to local midnight and must be strictly later than the settlement instant.
                 val format = if (dateStr.contains(":")) java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                              else java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                 val d = format.parse(dateStr)
                 return d != null && d.time > liquidadaMs.element
             } catch (e: Exception) {
                 // Unparsable dates are kept, the same as empty ones.
                 return true
             }
        }
        
        private fun isDateInCurrentWeek(weekStart: Long, dateStr: String?): Boolean {
            if (dateStr.isNullOrEmpty()) return false
            try {
                val sdfFull = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val sdfDateOnly = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val date = if (dateStr.contains(":")) sdfFull.parse(dateStr) else sdfDateOnly.parse(dateStr)
                // The week start is inclusive. Empty or unparsable dates return false here, the
                // opposite of resultsIsAfterLiquidada.
                return date != null && date.time >= weekStart
            } catch (e: Exception) {
                return false
            }
        }
    }

    /**
     * Parses money strings that may use various formats:
     * - Colombian format: "1.000.000,50" (dots for thousands, comma for decimal)
     * - US format: "1,000,000.50" (commas for thousands, dot for decimal)
     * - Plain number: "1000000"
     * - With currency symbol: "$1,000,000"
     */
    private fun parseMoneyGlobal(value: String?): Double {
        if (value.isNullOrEmpty()) return 0.0
        return try {
            // Everything except digits, dots, commas and minus is stripped, so "$1,000,000"
            // becomes "1,000,000".
            var clean = value.replace(Regex("[^0-9.,-]"), "")
            if (clean.isEmpty()) return 0.0
            val hasDot = clean.contains('.')
            val hasComma = clean.contains(',')
            if (hasDot && hasComma) {
                // The separator that appears last is the decimal one
                clean = if (clean.lastIndexOf(',') > clean.lastIndexOf('.')) {
                    clean.replace(".", "").replace(",", ".")
                } else {
                    clean.replace(",", "")
                }
            } else if (hasComma) {
                // A single comma followed by two digits is taken as the decimal separator
                val parts = clean.split(',')
                // "1500,50" becomes 1500.5, while "1,000" has three digits after the comma and
                // becomes 1000.
                clean = if (parts.size == 2 && parts.last().length == 2) {
                    clean.replace(",", ".")
                } else {
                    clean.replace(",", "")
                }
            }
            clean.toDoubleOrNull() ?: 0.0
        } catch (e: Exception) {
            e.printStackTrace()
            0.0
        }
    }

    private fun generateOfflineCuotasJson(
        loanId: Int,
        startDateStr: String,
        totalCuotas: Int,
        valorCuotaVal: Double
    ): String? {
        // Returns null when the count or the installment value is not positive.
        if (totalCuotas <= 0 || valorCuotaVal <= 0) return null
        
        try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val calendar = java.util.Calendar.getInstance()
            
            // Parse start date or default to today
            try {
                // If the start date cannot be parsed, the calendar keeps the current time.
                sdf.parse(startDateStr)?.let { calendar.time = it }
            } catch (e: Exception) {
                // Use today if parse fails
            }
            
            val list = mutableListOf<CuotaDto>()
            // One installment is made per consecutive day. Loan 7, installment 3 gets the id 7003.
            for (i in 1..totalCuotas) {
                val dateStr = sdf.format(calendar.time)
                
                // Local id derived from the loan id and the installment number
                list.add(CuotaDto(
                    id = loanId * 1000 + i,
                    numeroCuota = i,
                    fecha = dateStr,
                    estado = "pendiente",
                    valorCuota = "0",
                    valorPendiente = null
                ))
                calendar.add(java.util.Calendar.DAY_OF_YEAR, 1)
            }
            // Returns a JSON array of the installments, or null on any failure.
            return gson.toJson(list)
        } catch (e: Exception) {
            return null
        }
    }
}
