package ua.norsaro.arspace.ui.ar

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.ArStatus
import ua.norsaro.arspace.MainActivity
import ua.norsaro.arspace.ui.components.BottomBar
import ua.norsaro.arspace.ui.components.PillButton

/**
 * Екран, який показується, коли AR ще не готовий:
 *  - камера ще не дозволена;
 *  - ARCore ще встановлюється;
 *  - помилка під час ініціалізації;
 *  - AR-сесія ще запускається.
 *
 * Після відповіді на запит дозволів викликається
 * [ua.norsaro.arspace.MainActivity.ensureArSession].
 */
@Composable
private fun ArUnavailable(
    activity: MainActivity,
    status: ArStatus,
    onHome: () -> Unit,
    onMap: () -> Unit,
    onFriends: () -> Unit,
    onRadar: () -> Unit,
) {
    // The grant result is ignored: ensureArSession runs after any answer, including a denial or a
    // dismissed dialog.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ -> activity.ensureArSession() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Основний контент по центру + BottomBar знизу.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon3d()
            Spacer(Modifier.height(20.dp))
            // Failed shows its own message as the body; any status not listed here falls through
            // to the "starting AR" text.
            val (title, body) = when (status) {
                is ArStatus.NeedsPermission ->
                    "Потрібен доступ до камери" to
                        "AR-простір використовує камеру, щоб розпізнавати об'єкти, сканувати їх у 3D та показувати голограми."
                is ArStatus.Installing ->
                    "Встановлення ARCore" to
                        "Дотримуйтесь інструкцій, щоб встановити «Сервіси Google Play для AR», і поверніться до застосунку."
                is ArStatus.Failed ->
                    "AR недоступний" to status.message
                else ->
                    "Запуск AR…" to "Готуємо камеру та AR-сесію."
            }
            Text(
                text = title,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = body,
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            // Camera and both location permissions are asked for in one system dialog.
            if (status is ArStatus.NeedsPermission) {
                PillButton(
                    text = "Надати доступ",
                    onClick = {
                        cameraPermissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.CAMERA,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    },
                )
            } else if (status is ArStatus.Failed || status is ArStatus.Installing) {
                // Retry appears only for Failed and Installing; while the session is starting
                // there is no button here.
                PillButton(
                    text = "Спробувати ще раз",
                    onClick = { activity.retryAr() },
                )
            }
            Spacer(Modifier.height(12.dp))
            // The radar fallback is offered in every state, so the user can leave without granting
            // the camera.
            PillButton(
                text = "Режим «Радар» без камери",
                color = Color(0x33FFFFFF),
                onClick = onRadar,
            )
        }
        Box(Modifier.align(Alignment.BottomCenter)) {
            // Tapping the AR tab retries the session directly rather than navigating, and index 1
            // keeps that tab highlighted.
            BottomBar(
                isLoggedIn = true, selectedIndex = 1,
                onHome = onHome, onMap = onMap, onScan = { activity.ensureArSession() },
                onBundcheki = onFriends,
                scanLabel = "AR",
            )
        }
    }
}
