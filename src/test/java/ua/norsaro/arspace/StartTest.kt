/*
 * Drives MainActivity through Robolectric and checks what its Compose screens show: the
 * first-start onboarding and its skip, Home in a demo city, a place page and the way back, and the
 * add-content picker. Tests that need Home set the application's appState first (server URL,
 * onboarding flag, demo city) and only then call start(), because the activity reads that state
 * when it is created. show() polls, because some of the text appears only after loading.
 */
package ua.norsaro.arspace

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ua.norsaro.arspace.data.AppRepository
import ua.norsaro.arspace.data.DemoCity
import ua.norsaro.arspace.data.PoiCatalog
import ua.norsaro.arspace.data.StandIn

/** The app as MainActivity starts it: Onboarding on a first start, Home, a place page. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An empty compose rule attaches to whatever activity Robolectric launches; it does not start
     * one itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * setup() takes the activity through create, start, resume and visible, so the first screen is
     * composed when the call returns.
     */
    private fun start() { Robolectric.buildActivity(MainActivity::class.java).setup() }

    /**
     * Substring matching lets callers pass just a prefix of long text. waitUntil throws if nothing
     * matches within 20 000 ms.
     */
    private fun show(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun firstStartShowsOnboardingAndSkipLeadsHomeForGood() {
        start()
        compose.onNodeWithText("твого міста", substring = true).assertExists()
        compose.onNodeWithText("Пропустити").performScrollTo().performClick()
        compose.onNodeWithText("Місця поруч").assertExists()
        // A freshly built AppRepository sees the flag, so the skip outlived the instance that set
        // it.
        assertTrue(AppRepository(RuntimeEnvironment.getApplication()).onboarded.value)
    }

    /**
     * The !! makes the class fail on construction if the catalog has no "ratusha" entry.
     */
    private val ratusha = PoiCatalog.get("ratusha")!!

    /** Home after onboarding, placed in Lviv, the app's server and the public services being the stand-in. */
    private fun homeInLviv() {
        // State goes into the application's appState before start(), so MainActivity opens
        // straight onto Home in Lviv.
        val app = RuntimeEnvironment.getApplication().appState
        app.social.setServerUrl(StandIn.use())
        app.repo.setOnboarded()
        app.repo.setDemoCity(DemoCity.LVIV)
        start()
        // Waiting for the place's name is the sign that Home's list has loaded.
        show(ratusha.name)
    }

    @Test fun homeListsPlacesNearTheDemoCity() {
        homeInLviv()
        compose.onNodeWithText("Львівська національна опера").assertExists()
    }

    @Test fun placePageOpensFromHomeWithItsText() {
        homeInLviv()
        compose.onNodeWithText(ratusha.name).performScrollTo().performClick()
        // Matching a 40-character prefix finds the description even if the page shows only its
        // beginning.
        show(ratusha.description.take(40))
        compose.onNodeWithText("Про місце").assertExists()
        // Back leads Home again (left on the place page, Robolectric keeps the next test class from idling).
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Місця поруч").assertExists()
    }

    @Test fun addContentPicksAFlow() {
        val app = RuntimeEnvironment.getApplication().appState
        app.repo.setOnboarded()
        start()
        compose.onNodeWithText("Додати").performClick()
        compose.onNodeWithText("Мітка на мапі").performScrollTo().performClick()
        // Choosing the map-mark flow raises newMarkRequest and closes the picker, so its "Додати
        // контент" title is gone.
        assertTrue(app.newMarkRequest.value)
        compose.onNodeWithText("Додати контент").assertDoesNotExist()
    }
}
