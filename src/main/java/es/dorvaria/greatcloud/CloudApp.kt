package es.dorvaria.greatcloud

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import es.dorvaria.greatcloud.ui.AuthState
import es.dorvaria.greatcloud.ui.CloudViewModel
import es.dorvaria.greatcloud.ui.screens.HomeScreen
import es.dorvaria.greatcloud.ui.screens.LockScreen
import es.dorvaria.greatcloud.ui.screens.LoginScreen
import es.dorvaria.greatcloud.ui.theme.GreatCloudTheme
import kotlinx.coroutines.flow.first

/** Raiz de la interfaz: carga, inicio de sesion, bloqueo y pantalla principal. */
@Composable
fun CloudApp() {
    GreatCloudTheme {
        val vm: CloudViewModel = viewModel()
        val auth by vm.authState.collectAsState()
        // The lock is read once per start: null until known, then whether the app is open.
        var unlocked by rememberSaveable { mutableStateOf<Boolean?>(null) }
        LaunchedEffect(Unit) { if (unlocked == null) unlocked = !vm.appLock.first() }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            when {
                auth == AuthState.LOADING || unlocked == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                auth == AuthState.LOGGED_OUT -> LoginScreen(vm)
                unlocked == false -> LockScreen(vm) { unlocked = true }
                else -> SignedIn(vm)
            }
        }
    }
}

@Composable
private fun SignedIn(vm: CloudViewModel) {
    val context = LocalContext.current
    val serverBase by vm.serverUrl.collectAsState(initial = "")
    val update by vm.update.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { vm.uploadUris(it) }
    LaunchedEffect(Unit) { vm.checkUpdate() }

    HomeScreen(vm, serverBase) { picker.launch("*/*") }

    update?.let { u ->
        // A mandatory update can't be dismissed: no back, no outside tap, no "later".
        AlertDialog(
            onDismissRequest = { if (!u.mandatory) vm.dismissUpdate() },
            title = { Text("Nueva version ${u.latestVersion}") },
            text = { Text(u.changelog ?: "") },
            confirmButton = {
                TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.apkUrl))) }) {
                    Text("Descargar")
                }
            },
            dismissButton = if (u.mandatory) null else {
                { TextButton(onClick = { vm.dismissUpdate() }) { Text("Mas tarde") } }
            },
            properties = DialogProperties(dismissOnBackPress = !u.mandatory, dismissOnClickOutside = !u.mandatory)
        )
    }
}
