/*
 * Drives the app's screen navigation with a state-backed stack of Screen values: the top entry is
 * rendered, and each screen's callbacks become edits to that stack. Tab switches reset the stack
 * to Home plus the chosen tab, pushes add a screen on top, and pops remove the top entry but leave
 * the last one in place. AR launches go through openAr, which stores an ArIntent in the shared
 * AppState before switching to the Ar tab. Other hand-offs work the same way, by writing AppState
 * values before a tab switch. The onboarding screen asks for camera and location permissions
 * before marking onboarding as done.
 */
package ua.norsaro.arspace.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ArIntent
import ua.norsaro.arspace.MainActivity
import ua.norsaro.arspace.appState
import ua.norsaro.arspace.ui.components.LogoBadge
import ua.norsaro.arspace.ui.components.CityArScene
import ua.norsaro.arspace.ui.components.SafetyNote
import ua.norsaro.arspace.ui.ar.ArScreen
import ua.norsaro.arspace.ui.theme.Palette

/** Корінь навігації. */
@Composable
fun AppRoot(activity: MainActivity) {
    // Shared state handed to every screen; the callbacks below write fields such as
    // pendingArIntent, mapFocus, navTarget and newMarkRequest on it before changing the stack.
    val app = activity.appState

    // The onboarded flag is read once, at first composition, to pick the starting screen; because
    // of remember, later changes to that flag do not rebuild the stack. The stack is never empty,
    // because tab always re-adds Home after clearing and pop keeps one entry, so stack.last()
    // below cannot throw.
    val stack = remember { mutableStateListOf<Screen>(if (app.repo.onboarded.value) Screen.Home else Screen.Onboarding) }
    // One-shot flag. AR's onMyLocation raises it, and MapScreen lowers it through onUserCentered
    // once it has centred. This stops later visits to Map from recentring again.
    val focusUserTrigger = remember { mutableStateOf(false) }

    // Назад веде крок назад по стеку, а з головного — виходить із додатку.
    BackHandler(enabled = stack.size > 1) { pop(stack) }

    // Світлі системні бари для більшості екранів; темні — лише на AR (поверх камери)
    val darkChrome = stack.last() == Screen.Ar
    // Keyed on darkChrome, so the insets controller is touched only when the top screen moves into
    // or out of Ar, not on every recomposition.
    androidx.compose.runtime.LaunchedEffect(darkChrome) {
        val wic = androidx.core.view.WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // False means light icons on a dark bar, which suits the camera feed; the navigation bar
        // gets the same value so both bars match.
        wic.isAppearanceLightStatusBars = !darkChrome
        wic.isAppearanceLightNavigationBars = !darkChrome
    }

    // The current screen is bound to cur so the Poi branch can read its id; Poi is matched with is
    // because it carries data, while the other screens are matched by equality.
    when (val cur = stack.last()) {
        // Both buttons mark onboarding as done; only Start also starts location. Both go through
        // tab, which clears Onboarding from the stack, so Back cannot return to it.
        Screen.Onboarding -> OnboardingScreen(
            onStart = { app.repo.setOnboarded(); app.location.ensureRunning(); tab(stack, Screen.Home) },
            onSkip = { app.repo.setOnboarded(); tab(stack, Screen.Home) },
        )
        Screen.Home -> HomeScreen(
            app = app,
            onOpenAr = { intent -> openAr(app, stack, intent) },
            onAddContent = { push(stack, Screen.AddContent) },
            onCollection = { push(stack, Screen.Collection) },
            onPoi = { id -> push(stack, Screen.Poi(id)) },
            onHome = { tab(stack, Screen.Home) },
            onAr = { tab(stack, Screen.Ar) },
            onMap = { tab(stack, Screen.Map) },
            onFriends = { tab(stack, Screen.Friends) },
            onOpenSettings = { push(stack, Screen.Settings) },
        )
        // onBack switches to the Home tab instead of popping. onMyLocation raises the one-shot
        // flag before switching, so MapScreen sees it on its first composition.
        Screen.Ar -> ArScreen(
            activity = activity,
            app = app,
            onBack = { tab(stack, Screen.Home) },
            onSettings = { push(stack, Screen.Settings) },
            onHome = { tab(stack, Screen.Home) },
            onMap = { tab(stack, Screen.Map) },
            onMyLocation = { focusUserTrigger.value = true; tab(stack, Screen.Map) },
            onFriends = { tab(stack, Screen.Friends) },
            onOpenPoi = { id -> push(stack, Screen.Poi(id)) },
        )
        // centerOnUser reflects the flag at the time of composition; once MapScreen reports that
        // it has centred, the flag drops and later visits stay put.
        Screen.Map -> MapScreen(
            app = app,
            centerOnUser = focusUserTrigger.value,
            onUserCentered = { focusUserTrigger.value = false },
            onPoi = { id -> push(stack, Screen.Poi(id)) },
            onViewInAr = { id -> openAr(app, stack, ArIntent.FocusPoi(id)) },
            onHome = { tab(stack, Screen.Home) },
            onAr = { tab(stack, Screen.Ar) },
            onOpenFriends = { tab(stack, Screen.Friends) },
        )
        // onOpenOnMap and onRoute store the target in AppState before the tab switch, because tab
        // only changes the stack and cannot carry data. onBack pops; when Friends was opened as a
        // tab, the stack is Home then Friends, so Back lands on Home.
        Screen.Friends -> FriendsScreen(
            app = app,
            onBack = { pop(stack) },
            onHome = { tab(stack, Screen.Home) },
            onMap = { tab(stack, Screen.Map) },
            onAr = { tab(stack, Screen.Ar) },
            onCompose = { openAr(app, stack, ArIntent.Draw) },
            onPoi = { id -> push(stack, Screen.Poi(id)) },
            onOpenOnMap = { ll -> app.mapFocus.value = ll; tab(stack, Screen.Map) },
            onRoute = { t -> app.navTarget.value = t; tab(stack, Screen.Ar) },
            onOpenSettings = { push(stack, Screen.Settings) },
        )
        // Placing an item passes it inside the ArIntent; openAr then drops Collection from the
        // stack, so Back from AR goes to Home, not here.
        Screen.Collection -> CollectionScreen(
            app = app,
            onBack = { pop(stack) },
            onPlaceObject = { openAr(app, stack, ArIntent.PlaceScan(it)) },
            onPlaceReplica = { openAr(app, stack, ArIntent.PlaceHistoric(it)) },
            onOpenSticker = { id -> push(stack, Screen.Poi(id)) },
            onAddToHome = { push(stack, Screen.AddContent) },
            onVault = { openAr(app, stack, ArIntent.Objects) },
            onHome = { tab(stack, Screen.Home) },
            onAr = { tab(stack, Screen.Ar) },
            onMap = { tab(stack, Screen.Map) },
            onFriends = { tab(stack, Screen.Friends) },
        )
        Screen.AddContent -> AddContentScreen(
            onClose = { pop(stack) },
            onSelect = { type -> onContentCreationType(app, stack, type) },
        )
        // The Poi screen can open AR with any intent it builds; openAr replaces the whole stack,
        // Poi included.
        Screen.Settings -> SettingsScreen(app, onBack = { pop(stack) }, onFriends = { tab(stack, Screen.Friends) })
        is Screen.Poi -> PoiDetailScreen(app, cur.id, onBack = { pop(stack) }, onOpenAr = { openAr(app, stack, it) })
    }
}

// Перемикання вкладки: стек скидаємо до Home і кладемо обрану вкладку зверху.
private fun tab(stack: MutableList<Screen>, s: Screen) {
    // Example: with the stack Home, Map, Poi(5), tab(Friends) leaves Home, Friends, and tab(Home)
    // leaves just Home, so Home never appears twice.
    stack.clear(); stack.add(Screen.Home); if (s != Screen.Home) stack.add(s)
}
private fun push(stack: MutableList<Screen>, s: Screen) { stack.add(s) }
/**
 * The size guard keeps the bottom entry, so repeated pops stop at one screen.
 */
private fun pop(stack: MutableList<Screen>) { if (stack.size > 1) stack.removeAt(stack.lastIndex) }

/**
 * Запускає AR-шар. Намір запам’ятовуємо, а стек скидаємо до Home → Ar,
 * щоб «Назад» з AR вело на головний, а не відкривало те, що лежало під ним.
 */
private fun openAr(app: AppState, stack: MutableList<Screen>, intent: ArIntent) {
    // The intent is written before the stack changes, so it is already in place when ArScreen
    // composes as the new top.
    app.pendingArIntent.value = intent
    tab(stack, Screen.Ar)
}

/** Перемикає потрібний флоу після вибору типу створення на AddContent. */
private fun onContentCreationType(app: AppState, stack: MutableList<Screen>, type: ContentCreationType) {
    // AddContent is removed first so that MY_3D pushes Collection onto the screen beneath it.
    // Example: Home, AddContent becomes Home, Collection, and Back then returns to Home. The other
    // branches clear the stack anyway.
    pop(stack)
    when (type) {
        ContentCreationType.SCAN -> openAr(app, stack, ArIntent.NewScan)
        ContentCreationType.OBJECTS -> openAr(app, stack, ArIntent.Objects)
        // A mark is not an AR intent: the request travels as a shared flag, and the Map tab opens
        // instead of AR.
        ContentCreationType.MARK -> { app.newMarkRequest.value = true; tab(stack, Screen.Map) }
        ContentCreationType.DRAW -> openAr(app, stack, ArIntent.Draw)
        ContentCreationType.MESSAGE -> openAr(app, stack, ArIntent.Window)
        // Media and message share one intent, so AR receives no distinction between the two
        // choices.
        ContentCreationType.MEDIA -> openAr(app, stack, ArIntent.Window)
        ContentCreationType.MY_3D -> push(stack, Screen.Collection)
        ContentCreationType.SURPRISE -> openAr(app, stack, ArIntent.Surprise)
    }
}

// ---------------- Onboarding ----------------
@Composable
private fun OnboardingScreen(onStart: () -> Unit, onSkip: () -> Unit) {
    // Один запит на всі дозволи; onStart викликається після відповіді, незалежно від результату.
    val permLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { onStart() }

    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color.White, Color(0xFFEAF7F0)))),
    ) {
        // The inset paddings sit inside the scroll modifier, so content scrolls under the system
        // bars but starts and ends clear of them.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LogoBadge()
                Spacer(Modifier.width(10.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text("AR-простір", color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    Text("у твоєму місті", color = Palette.inkSoft, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(8.dp))

            // The height follows the width at 300/320; for example, 336dp of width gives a
            // 315dp-tall scene.
            CityArScene(modifier = Modifier.fillMaxWidth().aspectRatio(320f / 300f))

            Text(
                "Перша в Україні", color = Palette.blueDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Palette.blueSoft)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
            Spacer(Modifier.height(10.dp))
            // Only "AR" and the second line take the blue span; the rest inherits Palette.ink, and
            // the newline forces the title onto two centred lines.
            androidx.compose.material3.Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = Palette.blue)) { append("AR") }
                    append("-соцмережа\n")
                    withStyle(SpanStyle(color = Palette.blue)) { append("твого міста") }
                },
                textAlign = TextAlign.Center, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
                lineHeight = 34.sp, color = Palette.ink,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Малюнки, відео й повідомлення просто в повітрі — на реальних вулицях. Друзі побачать їх через камеру.",
                textAlign = TextAlign.Center, fontSize = 15.sp, lineHeight = 21.sp, color = Palette.inkSoft,
            )
            Spacer(Modifier.height(26.dp))
            // The shadow comes before clip so the pill's glow is drawn outside the rounded shape
            // and is not cut off by it. One tap asks for the camera together with both fine and
            // coarse location in a single system request.
            Row(
                Modifier.fillMaxWidth()
                    .shadow(14.dp, RoundedCornerShape(50), spotColor = Palette.green)
                    .clip(RoundedCornerShape(50))
                    .background(Brush.horizontalGradient(listOf(Palette.green, Palette.blueDeep)))
                    .clickable { permLauncher.launch(arrayOf(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    )) }
                    .padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Почати", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, Modifier.size(20.dp), Color.White)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Попросимо доступ до камери й геолокації. Ваше місце не передається на сервер.",
                color = Palette.inkMuted, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 16.sp,
            )
            Spacer(Modifier.height(10.dp))
            SafetyNote(centered = true)
            Spacer(Modifier.height(6.dp))
            // Skipping bypasses the permission request entirely and calls onSkip directly, so
            // location is not started on this path.
            Text(
                "Пропустити",
                color = Palette.inkSoft, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onSkip)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Розробник: Олена Зразкова · profile.example/dev",
                color = Palette.inkMuted, fontSize = 11.sp, textAlign = TextAlign.Center,
            )
        }
    }
}
