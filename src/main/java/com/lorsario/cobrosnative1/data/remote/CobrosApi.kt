/*
 * Declares the server endpoints as Retrofit suspend functions. Each path is resolved against the
 * base URL of the Retrofit instance. Each call returns a retrofit2 Response, so an HTTP error
 * status comes back as a non-successful Response rather than an exception, while network failures
 * still throw. Requests use three encodings: form-encoded POST fields, GET query parameters and
 * multipart parts. Most calls carry a sid value; the login, version, health and profile-photo
 * calls do not.
 */
package com.lorsario.cobrosnative1.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface CobrosApi {

    /**
     * Retrofit leaves out a form field whose value is null, so the default password sends only
     * pin.
     */
    @FormUrlEncoded
    @POST("api/mobile_auth.php")
    suspend fun login(
        @Field("pin") pin: String,
        @Field("password") password: String? = null
    ): Response<LoginResponse>

    /**
     * A null lat or lng drops that field from the body; codigo_unico is sent only here on
     * creation, not by updateClient.
     */
    @FormUrlEncoded
    @POST("api/clientes_save.php")
    suspend fun addClient(
        @Field("sid") sid: String,
        @Field("cobro_id") cobroId: Int,
        @Field("nombre") nombre: String,
        @Field("apellido") apellido: String,
        @Field("cedula") cedula: String,
        @Field("negocio") negocio: String,
        @Field("telefono") telefono: String,
        @Field("direccion") direccion: String,
        @Field("nombre_fiador") nombreFiador: String,
        @Field("telefono_fiador") telefonoFiador: String,
        @Field("lat") lat: Double?,
        @Field("lng") lng: Double?,
        @Field("codigo_unico") codigoUnico: String
    ): Response<SaveResponse>

    /**
     * The client is chosen by id; cobroId, lat and lng are nullable and are left out of the form
     * when null.
     */
    @FormUrlEncoded
    @POST("api/clientes_update.php")
    suspend fun updateClient(
        @Field("sid") sid: String,
        @Field("id") id: Int,
        @Field("cobro_id") cobroId: Int?,
        @Field("nombre") nombre: String,
        @Field("apellido") apellido: String,
        @Field("cedula") cedula: String,
        @Field("negocio") negocio: String,
        @Field("telefono") telefono: String,
        @Field("direccion") direccion: String,
        @Field("nombre_fiador") nombreFiador: String,
        @Field("telefono_fiador") telefonoFiador: String,
        @Field("lat") lat: Double?,
        @Field("lng") lng: Double?
    ): Response<ClientUpdateResponse>

    @GET("api/cliente_get_cupo.php")
    suspend fun getClientCupo(
        @Query("sid") sid: String,
        @Query("id") clienteId: Int
    ): Response<GetCupoResponse>

    /**
     * Form values are written with toString, so monto 1500.0 goes out as "1500.0" and cuotas 12 as
     * "12"; fechaInicio is passed through exactly as given.
     */
    @FormUrlEncoded
    @POST("api/prestamos_save.php")
    suspend fun addLoan(
        @Field("sid") sid: String,
        @Field("cliente_id") clienteId: Int,
        @Field("cobro_id") cobroId: Int,
        @Field("monto") monto: Double,
        @Field("interes") interes: Double,
        @Field("cuotas") cuotas: Int,
        @Field("detalle") detalle: String,
        @Field("fecha_inicio") fechaInicio: String,
        @Field("codigo_prestamo") codigoPrestamo: String
    ): Response<SaveResponse>

    /**
     * Each text part must already be a RequestBody built by the caller; comprobante has no name in
     * its annotation, so the MultipartBody.Part itself must carry the field name and file name.
     */
    @Multipart
    @POST("api/gastos_save.php")
    suspend fun addExpense(
        @Part("sid") sid: RequestBody,
        @Part("monto") monto: RequestBody,
        @Part("descripcion") descripcion: RequestBody,
        @Part("cobro_id") cobroId: RequestBody,
        @Part comprobante: MultipartBody.Part
    ): Response<SaveResponse>

    /**
     * payload is one opaque string; any structure inside it is built by the caller, as with
     * addAbono.
     */
    @FormUrlEncoded
    @POST("api/cuotas_pagar.php")
    suspend fun payQuotas(
        @Field("sid") sid: String,
        @Field("payload") payload: String
    ): Response<SaveResponse>

    @FormUrlEncoded
    @POST("api/abono_agregar.php")
    suspend fun addAbono(
        @Field("sid") sid: String,
        @Field("payload") payload: String
    ): Response<SaveResponse>

    @FormUrlEncoded
    @POST("api/cliente_cuentas_api.php")
    suspend fun clientAccounts(
        @Field("sid") sid: String,
        @Field("cliente_id") clienteId: Int
    ): Response<ClienteCuentasResponse>

    @FormUrlEncoded
    @POST("api/multas_save.php")
    suspend fun addMulta(
        @Field("sid") sid: String,
        @Field("prestamo_id") prestamoId: Int,
        @Field("monto") monto: Double,
        @Field("detalle") detalle: String
    ): Response<SaveResponse>

    @Multipart
    @POST("api/cliente_foto_subir.php")
    suspend fun uploadClientPhoto(
        @Part("sid") sid: RequestBody,
        @Part("cliente_id") clienteId: RequestBody,
        @Part foto: MultipartBody.Part
    ): Response<UploadPhotoResponse>

    /**
     * Unlike uploadClientPhoto, no sid part is sent here, only the photo part.
     */
    @Multipart
    @POST("api/usuario_foto_subir.php")
    suspend fun uploadProfilePhoto(
        @Part foto: MultipartBody.Part
    ): Response<UploadPhotoResponse>

    /**
     * Sent as a form POST, while getClientLoans fetches per-client loans with GET query
     * parameters.
     */
    @FormUrlEncoded
    @POST("api/prestamo_detalle.php")
    suspend fun loanDetail(
        @Field("sid") sid: String,
        @Field("prestamo_id") id: Int
    ): Response<PrestamoDetalleResponse>

    /**
     * since and etag are left out when null, and etag goes out as If-None-Match. A 304 reply is
     * not 2xx, so isSuccessful is false and the body is null.
     */
    @GET("api/sync_data.php")
    suspend fun syncData(
        @Query("sid") sid: String,
        @Query("since") since: Long? = null,
        @Header("If-None-Match") etag: String? = null
    ): Response<SyncDataResponse>

    @FormUrlEncoded
    @POST("api/novedad_guardar.php")
    suspend fun recordVisit(
        @Field("sid") sid: String,
        @Field("cliente_id") clienteId: Int,
        @Field("motivo") motivo: String,
        @Field("comentario") comentario: String,
        @Field("lat") lat: Double?,
        @Field("lng") lng: Double?
    ): Response<SaveResponse>

    /**
     * Unlike recordVisit and sendAlert, both coordinates are required here.
     */
    @FormUrlEncoded
    @POST("api/ubicacion_save.php")
    suspend fun saveLocation(
        @Field("sid") sid: String,
        @Field("lat") lat: Double,
        @Field("lng") lng: Double
    ): Response<SimpleStatusResponse>

    /**
     * type falls back to "PANIC" when the caller omits it.
     */
    @FormUrlEncoded
    @POST("api/alert_save.php")
    suspend fun sendAlert(
        @Field("sid") sid: String,
        @Field("lat") lat: Double?,
        @Field("lng") lng: Double?,
        @Field("type") type: String = "PANIC"
    ): Response<SaveResponse>

    @GET("api/version_check.php")
    suspend fun checkVersion(): Response<VersionCheckResponse>

    @GET("api/cobro_detalle.php")
    suspend fun getCobroDetalle(
        @Query("sid") sid: String,
        @Query("id") cobroId: Int
    ): Response<CobroDetalleResponse>

    @GET("api/cliente_prestamos.php")
    suspend fun getClientLoans(
        @Query("sid") sid: String,
        @Query("cliente_id") clienteId: Int
    ): Response<ClientLoansResponse>

    @GET("api/health.php")
    suspend fun checkHealth(): Response<HealthCheckResponse>
}
