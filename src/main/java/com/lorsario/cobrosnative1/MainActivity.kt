/*
 * Hosts the app's single activity and the Compose code that decides which screen is shown.
 * onCreate opens the local database, gives its API-log DAO to NetworkLogger, and then sets the
 * composed content. MainScaffold draws exactly one screen per composition, chosen from the boolean
 * flags and selected ids its caller passes in. It checks the add-expense, manual-route,
 * custom-route and system-status flags first, in that order, and only then looks at the bottom
 * tab. Two permission gates call back only once location, and for PermissionsGateAll also camera,
 * calls and media, are granted. uriToFile turns a picked image into a downscaled JPEG that the
 * client-detail screens hand to ClientsViewModel for upload, and two factories build the login and
 * clients view models.
 */
package com.lorsario.cobrosnative1

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.remote.NetworkLogger
import com.lorsario.cobrosnative1.ui.clients.ClientsViewModel
import com.lorsario.cobrosnative1.ui.login.LoginViewModel
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.ui.clients.AddClientScreen
import com.lorsario.cobrosnative1.ui.clients.AddLoanScreen
import com.lorsario.cobrosnative1.ui.clients.ClientMapScreen
import com.lorsario.cobrosnative1.ui.clients.ClientsScreen
import com.lorsario.cobrosnative1.ui.clients.ClientAccountsScreen
import com.lorsario.cobrosnative1.ui.clients.ClientDetailScreen
import com.lorsario.cobrosnative1.ui.clients.ClientEditScreen
import com.lorsario.cobrosnative1.ui.clients.LoanDetailScreen
import com.lorsario.cobrosnative1.ui.clients.calculateDistance
import com.lorsario.cobrosnative1.ui.clients.getCurrentLocation
import com.lorsario.cobrosnative1.ui.clients.ManualRouteScreen
import com.lorsario.cobrosnative1.ui.clients.CustomRouteScreen
import com.lorsario.cobrosnative1.ui.clients.syncLight
import com.lorsario.cobrosnative1.ui.expenses.AddExpenseScreen
import com.lorsario.cobrosnative1.ui.home.HomeScreen
import com.lorsario.cobrosnative1.ui.logs.LogListScreen
import com.lorsario.cobrosnative1.ui.profile.ProfileScreen
import com.lorsario.cobrosnative1.ui.results.ResultsScreen
import com.lorsario.cobrosnative1.ui.status.SystemStatusScreen
import com.lorsario.cobrosnative1.ui.status.SystemStatusViewModel
import com.lorsario.cobrosnative1.ui.status.SystemStatusViewModelFactory
import java.io.File
import java.io.FileOutputStream

/** Tabs of the main screen's bottom bar. */
enum class BottomTab { HOME, CLIENTS, GRAPH, PROFILE }

/**
 * Opens the database, starts the API log and shows MainActivityOnCreateContent, which holds the
 * whole screen. It starts logged out, so the login dialer shows at every start.
 */
class MainActivity : ComponentActivity() {

    /**
     * Compose state, so any composable that reads it recomposes when it changes. It is a plain
     * field of the activity, so it is false again whenever a new activity instance is created,
     * including after a configuration change.
     */
    val _isLoggedIn: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Order matters here: the database must exist before NetworkLogger.init receives its
     * apiLogDao. Both must be ready before the content that uses them is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = AppDatabase.getDatabase(this)
        NetworkLogger.init(this, database.apiLogDao())
        // Built once per onCreate and outside setContent, so every recomposition invokes the same
        // object instead of building a new one with the database.
        val content = MainActivityOnCreateContent(this, database)
        setContent { content() }
    }

    /**
     * Uses an explicit intent for LocationService. Calling this again while the service runs
     * delivers another start command to the same instance rather than creating a second one.
     */
    fun startLocationService() {
        startService(Intent(this, LocationService::class.java))
    }

    /**
     * Stops the service started by startLocationService. If the service is not running,
     * stopService simply returns false.
     */
    fun stopLocationService() {
        stopService(Intent(this, LocationService::class.java))
    }
}

/**
 * Ignores modelClass and always builds a LoginViewModel with the given TokenStore. The unchecked
 * cast means it must only be used to request LoginViewModel.
 */
class LoginViewModelFactory(private val tokenStore: TokenStore) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(tokenStore) as T
}

/**
 * Same pattern as LoginViewModelFactory: it always returns a ClientsViewModel backed by the given
 * repository, whatever class is asked for.
 */
class ClientsViewModelFactory(private val repository: ClientsRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ClientsViewModel(repository) as T
}

/**
 * Decodes the image at the content Uri and scales it so its longer side is at most 1024 px,
 * keeping the aspect ratio. It then writes a JPEG at quality 70 into a new temp file in the cache
 * directory. It returns null if the stream cannot be opened, the data does not decode as a bitmap,
 * or any step throws.
 */
fun uriToFile(context: Context, uri: Uri): File? {
    return try {
        // openInputStream may return null for a Uri with no provider data. That case ends the
        // function with null before any decoding.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        // Decodes the whole image at full resolution first, so memory use follows the source size,
        // not the 1024 px target.
        val originalBitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()

        if (originalBitmap == null) return null

        // Calcula tamaño redimensionado: lado más largo máx 1024 px
        val maxDimension = 1024
        val originalWidth = originalBitmap.width
        val originalHeight = originalBitmap.height

        // Example: 4000x3000 gives ratio 1.333, so the result is 1024x768. A portrait 3000x4000
        // gives ratio 0.75, so 768x1024. A square 2000x2000 has ratio exactly 1, takes the else
        // branch and becomes 1024x1024. Images already within 1024 on both sides keep their size.
        val (newWidth, newHeight) = if (originalWidth > maxDimension || originalHeight > maxDimension) {
            val ratio = originalWidth.toFloat() / originalHeight.toFloat()
            if (ratio > 1) {
                maxDimension to (maxDimension / ratio).toInt()
            } else {
                (maxDimension * ratio).toInt() to maxDimension
            }
        } else originalWidth to originalHeight

        // A scaled copy is made only when the size changed. Otherwise the original bitmap is
        // compressed as is.
        val resizedBitmap = if (newWidth != originalWidth || newHeight != originalHeight) {
            Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true)
        } else {
            originalBitmap
        }

        // Guarda archivo comprimido
        val tempFile = File.createTempFile("upload_client", ".jpg", context.cacheDir)
        // The file lives in cacheDir, so the system may also remove it when storage runs low.
        tempFile.deleteOnExit()
        val outputStream = FileOutputStream(tempFile)
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream) // 70% calidad
        outputStream.flush()
        outputStream.close()

        // Bitmap does not override equals, so this is an identity check. The original is recycled
        // only when a separate scaled copy was compressed, never the bitmap that was just written.
        if (resizedBitmap != originalBitmap) {
            originalBitmap.recycle()
        }
        tempFile
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Asks for fine and coarse location together and calls onGranted when either one is granted. If
 * both are denied, nothing happens and the screen stays, leaving the Settings button as the way
 * forward.
 */
@Composable
fun LocationPermissionGate(onGranted: () -> Unit) {
    val context = LocalContext.current
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fine = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarse = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (fine || coarse) onGranted()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF020617)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Activar ubicación",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Para poder usar la app, necesitamos permiso de ubicación.",
                color = Color(0xFFCBD5E1),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))
            Button(
                onClick = {
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
            ) {
                Text("Conceder permiso")
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Opens the system's details page for this package so permissions can be granted by
            // hand. Any failure to start it is swallowed, so the click then does nothing.
            TextButton(onClick = {
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", context.packageName, null)
                    intent.data = uri
                    context.startActivity(intent)
                } catch (e: Exception) {
                }
            }) {
                Text("Abrir Ajustes")
            }
        }
    }
}

/**
 * Returns true only when location (fine or coarse), camera, phone calls and image access are all
 * granted. Notifications, background location and write storage are not checked. Example: on API
 * 33 with coarse denied but fine, camera, call and READ_MEDIA_IMAGES granted, the result is true
 * even if notifications were refused.
 */
internal fun checkAllRequiredPermissions(context: Context): Boolean {
    val fine = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    val camera = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    val call = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CALL_PHONE
    ) == PackageManager.PERMISSION_GRANTED
    
    // From API 33 (TIRAMISU), image access is the READ_MEDIA_IMAGES permission; older versions use
    // READ_EXTERNAL_STORAGE.
    val media = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_MEDIA_IMAGES
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    return (fine || coarse) && camera && call && media
}

/**
 * Flow: the button requests the foreground set. The result callback re-checks the real state, and
 * on Android 11+ it asks for background location in a second request. onAllGranted runs once that
 * second answer arrives, or straight away when no second request is needed. If the required set is
 * still missing, only a Toast is shown and the gate stays.
 */
@Composable
fun PermissionsGateAll(onAllGranted: () -> Unit) {
    val context = LocalContext.current
    // Background location is not required: whatever the answer, the gate passes.
    val backgroundLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> onAllGranted() }
    // The result map is ignored on purpose. checkAllRequiredPermissions also counts permissions
    // granted earlier or in Settings, and treats fine or coarse location as enough.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        // Se comprueba el estado real de todos los permisos, no solo el resultado de la solicitud
        if (checkAllRequiredPermissions(context)) {
            // From Android 11 (R) background location is granted only when asked alone, after the
            // foreground location.
            val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                ContextCompat.checkSelfPermission(context, background) != PackageManager.PERMISSION_GRANTED
            ) {
                // The system handles this request on its own screen. Whatever the user chooses,
                // backgroundLauncher's callback then proceeds to onAllGranted.
                backgroundLauncher.launch(background)
            } else {
                // Reached below Android 11, or when background location is already granted.
                onAllGranted()
            }
        } else {
            // After repeated denials, the system may stop showing the dialog at all. Each later
            // tap then lands here, and the Settings button is the remaining way through.
            Toast.makeText(context, "Permisos necesarios para continuar", Toast.LENGTH_SHORT).show()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF0B1221)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Permisos requeridos",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Para usar LorsaRio necesitamos:\n• Ubicación (primer/segundo plano)\n• Cámara\n• Archivos multimedia\n• Llamadas\n• Notificaciones",
                color = Color(0xFFCBD5E1),
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(24.dp))
            // The list built here asks for more than checkAllRequiredPermissions requires. Extra
            // items such as notifications or write storage may be refused without blocking the
            // gate.
            Button(
                onClick = {
                    val permissions = mutableListOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.CALL_PHONE
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is
                        // requested only in this branch.
                        permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
                        permissions.add(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // On versions before 33, both storage permissions are requested, but only
                        // the read permission is checked afterwards.
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        // ACCESS_BACKGROUND_LOCATION exists from Android 10 (Q). It is requested
                        // but not required by checkAllRequiredPermissions. Android 10 alone takes it
                        // with the others; from Android 11 a request that mixes it with foreground
                        // location is ignored, so the result callback asks for it on its own.
                        permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                    launcher.launch(permissions.toTypedArray())
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
            ) {
                Text("Conceder permisos")
            }
            Spacer(modifier = Modifier.height(12.dp))
            TextButton(onClick = {
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", context.packageName, null)
                    intent.data = uri
                    context.startActivity(intent)
                } catch (e: Exception) {
                }
            }) {
                Text("Abrir Ajustes")
            }
        }
    }
}

/**
 * Holds no navigation state of its own: every flag, selection and back action comes from the
 * caller. It only collects the view model flows and chooses one screen by a fixed precedence of
 * checks. Inside the custom-route and CLIENTS branches, map, accounts, edit and detail screens are
 * chosen again from the same flags, so those flags must be reset by the caller when leaving a
 * screen.
 */
@Composable
fun MainScaffold(
    selectedTab: BottomTab,
    onTabSelected: (BottomTab) -> Unit,
    clientsViewModel: ClientsViewModel,
    clientsRepository: ClientsRepository,
    tokenStore: TokenStore,
    selectedClient: ClienteDto?,
    isMapScreen: Boolean,
    isEditingClient: Boolean,
    isAccountsScreen: Boolean,
    isAddClientScreen: Boolean,
    isAddLoanScreen: Boolean,
    onClientSelected: (ClienteDto) -> Unit,
    onShowMap: () -> Unit,
    onBackFromDetail: () -> Unit,
    onBackFromMap: () -> Unit,
    onEditClient: () -> Unit,
    onViewAccounts: (ClienteDto) -> Unit,
    accountsClientId: Int?,
    onAddClient: () -> Unit,
    onBackFromAddClient: () -> Unit,
    onAddLoan: () -> Unit,
    onBackFromAddLoan: () -> Unit,
    isAddExpenseScreen: Boolean,
    onAddExpense: () -> Unit,
    onBackFromAddExpense: () -> Unit,
    selectedLoanId: Int?,
    onLoanSelected: (Int) -> Unit,
    onBackFromLoan: () -> Unit,
    onLogout: () -> Unit,
    onShowDelinquent: () -> Unit,
    isDelinquentScreen: Boolean,
    onShowPendingList: () -> Unit,
    isPendingListScreen: Boolean,
    isManualRouteScreen: Boolean,
    onManualRoute: () -> Unit,
    onBackFromManualRoute: () -> Unit,
    isCustomRouteScreen: Boolean,
    onCustomRoute: () -> Unit,
    onBackFromCustomRoute: () -> Unit,
    isLogListScreen: Boolean,
    onViewLogs: () -> Unit,
    onBackFromLogs: () -> Unit,
    isSystemStatusScreen: Boolean,
    onShowSystemStatus: () -> Unit,
    onBackFromSystemStatus: () -> Unit
) {
    // Each collected flow triggers a recomposition of the whole scaffold when it emits.
    val clients by clientsViewModel.clients.collectAsState()
    val results by clientsViewModel.results.collectAsState()
    val lastSync by clientsViewModel.lastSync.collectAsState()
    // Starts as null until the token store's flow emits, so Home and Profile receive a null user
    // name at first.
    val userName by tokenStore.getUserNameFlow().collectAsState(null)
    val context = LocalContext.current
    
    // cobro_id del usuario tomado del primer cliente
    val cobroId = clients.firstOrNull()?.cobro_id ?: 0

    // Checked first: while this flag is set, every other flag and the selected tab are ignored.
    if (isAddExpenseScreen) {
        AddExpenseScreen(
            clientsRepository = clientsRepository,
            onBack = onBackFromAddExpense)
    } else if (isManualRouteScreen) {
        // Choosing a client here both records the selection and switches to the CLIENTS tab.
        // Whether that tab becomes visible depends on the caller clearing the manual-route flag.
        ManualRouteScreen(
            clientsViewModel = clientsViewModel,
            onClientSelected = { client ->
                onClientSelected(client)
                onTabSelected(BottomTab.CLIENTS)
            },
            onBack = onBackFromManualRoute
        )
    } else if (isCustomRouteScreen) {
        // This branch repeats the client sub-navigation in this order: map, accounts, edit,
        // detail, and otherwise the custom route list. The selected tab is not consulted while the
        // custom-route flag is set.
        if (isMapScreen) {
            ClientMapScreen(
                selectedClient = selectedClient,
                clients = clients,
                onBackClick = onBackFromMap)
        } else if (isAccountsScreen) {
            if (isAddLoanScreen) {
                // selectedClient may be null on this path, in which case 0 is passed for both the
                // client id and the cobro id.
                AddLoanScreen(
                    viewModel = clientsViewModel,
                    clienteId = selectedClient?.id ?: 0,
                    cobroId = selectedClient?.cobro_id ?: 0,
                    onBack = onBackFromAddLoan
                )
            } else if (selectedLoanId == null) {
                // Looks up the client by accountsClientId, not by selectedClient, in the loaded
                // list. A null id or a client not yet in the list shows the loading text until the
                // list contains it.
                val accountsClient = clients.find { it.id == accountsClientId }

                if (accountsClient != null) {
                    ClientAccountsScreen(
                        client = accountsClient,
                        viewModel = clientsViewModel,
                        onBackClick = onBackFromDetail,
                        onLoanClick = onLoanSelected,
                        onAddLoan = onAddLoan
                    )
                } else {
                    // Cliente aún no disponible en la lista
                    Text(
                        text = "Cargando cliente...",
                        color = Color.White
                    )
                }
            } else {
                // selectedLoanId is smart-cast to non-null here because the null case was handled
                // just above.
                LoanDetailScreen(
                    loanId = selectedLoanId,
                    viewModel = clientsViewModel,
                    onBackClick = onBackFromLoan
                )
            }
        } else if (isEditingClient && selectedClient != null) {
            // Receives selectedClient exactly as it was selected, not the refreshed copy from the
            // list that the detail screen uses.
            ClientEditScreen(
                client = selectedClient,
                viewModel = clientsViewModel,
                onBackClick = onBackFromDetail
            )
        } else if (selectedClient != null) {
            // Buscar el cliente actualizado en la lista si existe
            val currentClient = clients.find { it.id == selectedClient.id } ?: selectedClient

            // Collect photo upload states
            val photoUploadLoading by clientsViewModel.photoUploadLoading.collectAsState()
            // These three flows are collected only while the detail screen is shown, and they feed
            // its upload progress and message UI.
            val photoUploadError by clientsViewModel.photoUploadError.collectAsState()
            val photoUploadMessage by clientsViewModel.photoUploadMessage.collectAsState()

            // The photo callback converts the Uri synchronously inside the callback before any
            // upload starts. A null file shows an error Toast and sends nothing. Visits are
            // recorded against the refreshed client's id, and success or error messages are
            // reported by Toast.
            ClientDetailScreen(
                client = currentClient,
                onBackClick = onBackFromDetail,
                onViewLocationClick = onShowMap,
                onEditClick = onEditClient,
                onViewAccounts = onViewAccounts,
                onSelectPhoto = { uri ->
                    val file = uriToFile(context, uri)
                    if (file != null) {
                        // onSuccess is empty; the outcome reaches the screen through the
                        // photoUpload states collected above. clearPhotoUploadState resets them
                        // when the message is dismissed.
                        clientsViewModel.uploadClientPhoto(
                            clienteId = currentClient.id,
                            file = file,
                            onSuccess = {}
                        )
                    } else {
                        // Mostrar error si no se pudo procesar
                        Toast.makeText(context, "Error al procesar la imagen", Toast.LENGTH_SHORT).show()
                    }
                },
                onRegisterVisit = { tipo, observaciones, latitud, longitud ->
                    clientsViewModel.recordVisit(
                        clienteId = currentClient.id,
                        motivo = tipo,
                        comentario = observaciones,
                        lat = latitud,
                        lng = longitud,
                        onSuccess = {
                            Toast.makeText(context, "Novedad registrada", Toast.LENGTH_SHORT).show()
                        },
                        onError = { msg ->
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    )
                },
                isUploadingPhoto = photoUploadLoading,
                photoUploadError = photoUploadError,
                photoUploadMessage = photoUploadMessage,
                onDismissPhotoMessage = { clientsViewModel.clearPhotoUploadState() }
            )
        } else {
            // Unlike ManualRouteScreen, selecting a client here does not switch tab. The detail
            // therefore opens inside this custom-route branch while its flag stays set.
            CustomRouteScreen(
                clientsViewModel = clientsViewModel,
                onClientSelected = { client ->
                    onClientSelected(client)
                },
                onBack = onBackFromCustomRoute
            )
        }
    } else if (isSystemStatusScreen) {
        // A new factory object is created on each composition, but viewModel() returns the
        // instance already stored for this ViewModelStoreOwner. The factory is only used the first
        // time, so the status view model outlives leaving this screen.
        val factory = SystemStatusViewModelFactory(clientsRepository)
        val statusViewModel: SystemStatusViewModel = viewModel(factory = factory)
        SystemStatusScreen(
            viewModel = statusViewModel,
            onBack = onBackFromSystemStatus
        )
    } else {
        // Each time Home is shown, the light sync pushes the queued writes and refreshes its figures.
        if (selectedTab == BottomTab.HOME) LaunchedEffect(Unit) { clientsViewModel.syncLight() }
        // Exhaustive over BottomTab, so adding a tab requires a new branch here.
        when (selectedTab) {
            BottomTab.HOME -> HomeScreen(
                userName = userName,
                todayResults = results,
                lastSyncTime = lastSync,
                onTabSelected = onTabSelected,
                onOpenClientsMap = {
                    onTabSelected(BottomTab.CLIENTS)
                    onShowMap()
                },
                onOpenPendingList = onShowPendingList,
                onNavigateToNextClient = {
                    getCurrentLocation(context) { currentLat, currentLng ->
                        if (currentLat != null && currentLng != null) {
                            // Only clients with both coordinates are considered, which makes the
                            // non-null assertions hold. minByOrNull returns the first client at
                            // the smallest distance. If the location is unavailable or no client
                            // has coordinates, nothing happens.
                            val nearest = clients
                                .filter { it.lat != null && it.lng != null }
                                .minByOrNull { client ->
                                    calculateDistance(
                                        currentLat,
                                        currentLng,
                                        client.lat!!,
                                        client.lng!!
                                    )
                                }
                            // Selecting the nearest client and switching to CLIENTS makes that
                            // branch render its detail, provided no map, edit or accounts flag is
                            // set.
                            if (nearest != null) {
                                onClientSelected(nearest)
                                onTabSelected(BottomTab.CLIENTS)
                            }
                        }
                    }
                },
                onAddExpense = onAddExpense,
                onOpenDelinquentList = onShowDelinquent,
                onOpenManualRoute = onManualRoute,
                onOpenCustomRoute = onCustomRoute,
                onOpenSystemStatus = onShowSystemStatus
            )

            // Order inside the tab: add client, map, client list when nothing is selected, edit,
            // detail, and finally the accounts subtree. AddClientScreen gets the cobro id taken
            // from the first loaded client, or 0 when the list is empty.
            BottomTab.CLIENTS -> {
                if (isAddClientScreen) {
                    AddClientScreen(
                        clientsViewModel = clientsViewModel,
                        onBackClick = onBackFromAddClient,
                        cobroId = cobroId
                    )
                } else if (isMapScreen) {
                    // selectedClient may be null here, for example when Home opens the clients map
                    // without a selection. The map then receives null with the full list.
                    ClientMapScreen(
                        selectedClient = selectedClient,
                        clients = clients,
                        onBackClick = onBackFromMap)
                } else if (selectedClient == null) {
                    // The delinquent and pending flags are passed through unchanged so this one
                    // screen serves all three lists. Its back action returns to the HOME tab.
                    ClientsScreen(
                        viewModel = clientsViewModel,
                        onNavigateToDetail = { client -> onClientSelected(client) },
                        onNavigateToAddClient = onAddClient,
                        onBackClick = { onTabSelected(BottomTab.HOME) },
                        isDelinquentScreen = isDelinquentScreen,
                        isPendingScreen = isPendingListScreen
                    )
                } else if (isEditingClient) {
                    // As in the custom-route branch, editing works on the selectedClient that was
                    // passed in.
                    ClientEditScreen(
                        client = selectedClient,
                        viewModel = clientsViewModel,
                        onBackClick = onBackFromDetail
                    )
                } else if (!isAccountsScreen) {
                    // Buscar el cliente actualizado en la lista si existe
                    val currentClient = clients.find { it.id == selectedClient.id } ?: selectedClient

                    // Collect photo upload states
                    val photoUploadLoading by clientsViewModel.photoUploadLoading.collectAsState()
                    // Same upload state collection as in the custom-route detail, scoped to this
                    // branch.
                    val photoUploadError by clientsViewModel.photoUploadError.collectAsState()
                    val photoUploadMessage by clientsViewModel.photoUploadMessage.collectAsState()

                    // Same callbacks as the custom-route detail screen: the photo is converted in
                    // the callback, and visits are recorded with the refreshed client's id.
                    ClientDetailScreen(
                        client = currentClient,
                        onBackClick = onBackFromDetail,
                        onViewLocationClick = onShowMap,
                        onEditClick = onEditClient,
                        onViewAccounts = onViewAccounts,
                        onSelectPhoto = { uri ->
                            val file = uriToFile(context, uri)
                            if (file != null) {
                                // The result is shown through the collected photo upload states,
                                // not through onSuccess.
                                clientsViewModel.uploadClientPhoto(
                                    clienteId = currentClient.id,
                                    file = file,
                                    onSuccess = {}
                                )
                            } else {
                                // Mostrar error si no se pudo procesar
                                Toast.makeText(context, "Error al procesar la imagen", Toast.LENGTH_SHORT).show()
                            }
                        },
                        onRegisterVisit = { tipo, observaciones, latitud, longitud ->
                            clientsViewModel.recordVisit(
                                clienteId = currentClient.id,
                                motivo = tipo,
                                comentario = observaciones,
                                lat = latitud,
                                lng = longitud,
                                onSuccess = {
                                    Toast.makeText(context, "Novedad registrada", Toast.LENGTH_SHORT).show()
                                },
                                onError = { msg ->
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                }
                            )
                        },
                        isUploadingPhoto = photoUploadLoading,
                        photoUploadError = photoUploadError,
                        photoUploadMessage = photoUploadMessage,
                        onDismissPhotoMessage = { clientsViewModel.clearPhotoUploadState() }
                    )
                } else {
                    // Here selectedClient is known to be non-null, so its id is passed directly.
                    // Only a missing cobro_id falls back to 0.
                    if (isAddLoanScreen) {

                        AddLoanScreen(
                            viewModel = clientsViewModel,
                            clienteId = selectedClient.id,
                            cobroId = selectedClient.cobro_id ?: 0,
                            onBack = onBackFromAddLoan
                        )
                    } else if (selectedLoanId == null) {
                        // Buscar en la lista el cliente cuyas cuentas se muestran
                        val currentClient = clients.find { it.id == accountsClientId }

                        // A null accountsClientId, or a client not yet loaded, leaves the loading
                        // text on screen.
                        if (currentClient != null) {
                            ClientAccountsScreen(
                                client = currentClient,
                                viewModel = clientsViewModel,
                                onBackClick = onBackFromDetail,
                                onLoanClick = onLoanSelected,
                                onAddLoan = onAddLoan
                            )
                        } else {
                            // Cliente aún no disponible en la lista
                            Text(
                                text = "Cargando cliente...",
                                color = Color.White
                            )
                        }
                    } else {
                        // Shown whenever a loan id is selected while the accounts flag is set. Its
                        // back action is expected to clear selectedLoanId.
                        LoanDetailScreen(
                            loanId = selectedLoanId,
                            viewModel = clientsViewModel,
                            onBackClick = onBackFromLoan
                        )
                    }
                }
            }

            // Shows the same results flow that Home receives as today's results.
            BottomTab.GRAPH -> {
                ResultsScreen(
                    onBack = {
                        onTabSelected(BottomTab.HOME) // Volver a Home cuando se presiona back
                    },
                    data = results
                )
            }

            // With the log-list flag set, the log list replaces the profile. Profile's back action
            // returns to HOME, while onShowLogs lets the caller set that flag.
            BottomTab.PROFILE -> if (isLogListScreen) {
                LogListScreen(onBack = onBackFromLogs)
            } else ProfileScreen(
                userName = userName,
                clientsRepository = clientsRepository,
                onBackClick = {
                    onTabSelected(BottomTab.HOME) // Volver a Home cuando se presiona back
                },
                onLogout = onLogout,
                onShowLogs = onViewLogs
            )
        }
    }
}
