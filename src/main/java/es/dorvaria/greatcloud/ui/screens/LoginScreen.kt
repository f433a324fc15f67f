package es.dorvaria.greatcloud.ui.screens

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import es.dorvaria.greatcloud.ui.CloudViewModel
import kotlinx.coroutines.launch

/** Inicio de sesion o alta de cuenta en el servidor que elige el usuario. */
@Composable
fun LoginScreen(vm: CloudViewModel) {
    val serverUrl by vm.serverUrl.collectAsState(initial = "")
    val loading by vm.authLoading.collectAsState()
    val authError by vm.authError.collectAsState()
    val scope = rememberCoroutineScope()
    var server by remember(serverUrl) { mutableStateOf(serverUrl) }
    var register by remember { mutableStateOf(false) }
    var user by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var missing by remember { mutableStateOf(false) }
    // Any edit hides the previous error.
    val edited = { missing = false; vm.clearAuthError() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("GreatCloud", style = MaterialTheme.typography.headlineMedium)
        Text(if (register) "Crear cuenta" else "Iniciar sesion", style = MaterialTheme.typography.titleMedium)
        Field("Servidor", server) { server = it; edited() }
        Field("Usuario", user) { user = it; edited() }
        if (register) Field("Correo", email) { email = it; edited() }
        Field("Contrasena", password, secret = true) { password = it; edited() }
        if (register) Field("Nombre (opcional)", name) { name = it; edited() }
        (if (missing) "Rellena todos los campos" else authError)?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Button(
            enabled = !loading,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                missing = server.isBlank() || user.isBlank() || password.isBlank() || (register && email.isBlank())
                // The address is stored before the call, so the sign-in goes to the address shown.
                if (!missing) scope.launch {
                    vm.setServer(server).join()
                    if (register) vm.register(user.trim(), email.trim(), password, name.trim())
                    else vm.login(user.trim(), password)
                }
            }
        ) {
            if (loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text(if (register) "Crear cuenta" else "Entrar")
        }
        TextButton(onClick = { register = !register; edited() }) {
            Text(if (register) "Ya tengo cuenta" else "Crear cuenta nueva")
        }
    }
}

@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}

/** Bloqueo al abrir: huella o rostro donde el dispositivo puede, y siempre el PIN guardado. */
@Composable
fun LockScreen(vm: CloudViewModel, onUnlock: () -> Unit) {
    val activity = LocalContext.current as? FragmentActivity
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val canBiometric = activity != null && BiometricManager.from(activity)
        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    val prompt = {
        if (activity != null) BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onUnlock()
            }
        ).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Desbloquear GreatCloud")
                .setNegativeButtonText("Usar PIN")
                .build()
        )
    }
    LaunchedEffect(canBiometric) { if (canBiometric) prompt() }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically)
    ) {
        Text("GreatCloud esta bloqueada", style = MaterialTheme.typography.titleMedium)
        PinField("PIN", pin) { pin = it; error = null }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = {
            scope.launch { if (pin.isNotEmpty() && pin == vm.repo.session.pinCode()) onUnlock() else error = "PIN incorrecto" }
        }) { Text("Desbloquear") }
        if (canBiometric) TextButton(onClick = prompt) { Text("Usar huella o rostro") }
    }
}
