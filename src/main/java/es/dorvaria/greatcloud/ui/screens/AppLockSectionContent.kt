/*
 * Renders the app-lock switch as a composable function object that takes a ColumnScope. The
 * checked state comes from appLock. Switching on only raises showPinDialog, so the lock itself is
 * set elsewhere once a PIN is given. Switching off calls vm.setAppLock(false, null) directly.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import es.dorvaria.greatcloud.ui.CloudViewModel

/** Fila "Bloqueo de la app": al activarla pide un PIN; al desactivarla quita el bloqueo. */
internal class AppLockSectionContent(
    private val vm: CloudViewModel,
    private val appLock: State<Boolean>,
    private val showPinDialog: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(col: ColumnScope) {
        // remember(vm) keeps the same toggle lambda across recompositions and rebuilds it only
        // when vm changes.
        SwitchRow(
            "Bloqueo de la app",
            "Pide tu huella, rostro o PIN al abrir",
            appLock.value,
            remember(vm) {
                { on: Boolean ->
                    if (on) showPinDialog.value = true
                    else vm.setAppLock(false, null)
                }
            },
        )
    }
}
