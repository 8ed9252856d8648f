/*
 * Drives the collection screen under Robolectric by saving a scan through the repository,
 * composing CollectionScreen, then placing, renaming and exporting that scan. The place callback
 * is CollectionScreen's third argument. It is captured in a local so the id it receives can be
 * checked, while the other callbacks do nothing. The last check opens a second AppRepository to
 * confirm that the new name was written to disk, not only held in memory.
 */
package ua.norsaro.arspace.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.AppRepository
import ua.norsaro.arspace.scan.ScanCloud

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CollectionScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun savedScanIsListedAndRenamed() {
        val app = AppState(RuntimeEnvironment.getApplication())
        val cloud = ScanCloud(floatArrayOf(0f, 0f, 0f, 0.5f, 1f, 0.2f), intArrayOf(0xFF0000, 0x00FF00), 0.01f)
        // saveScan returns a pair whose first element carries the id, and the later checks compare
        // against it, so the scan must exist before setContent composes the list.
        val id = app.repo.saveScan("Арка", cloud).first.id
        var placed: String? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CollectionScreen(app, {}, { placed = it }, {}, {}, {}, {}, {}, {}, {}, {})
        }
        compose.onNodeWithText("Арка").assertExists()
        compose.onNodeWithText("Поставити").performScrollTo().performClick()
        // performClick waits for the UI to be idle, so the place callback has already stored the
        // id here.
        assertEquals(id, placed)
        compose.onNodeWithText("Назва").performScrollTo().performClick()
        // The rename field is the only node with a set-text action at this point, and onNode fails
        // if it finds none or more than one.
        compose.onNode(hasSetTextAction()).performTextReplacement("Брама")
        compose.onNodeWithText("Зберегти").performClick()
        compose.onNodeWithText("Брама").assertExists()
        // .ply export: the file goes out through the FileProvider named in the manifest.
        compose.onNodeWithText(".ply").performScrollTo().performClick()
        // The started intent carries the send intent under EXTRA_INTENT, as a chooser does, and
        // the send intent's EXTRA_STREAM is the exported file.
        val send = Shadows.shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Authority plus path shows that the file name joins the new name and the id, so an id
        // "abc" gives exports/Брама_abc.ply and the export uses the renamed title.
        assertEquals("ua.norsaro.arspace.files/exports/Брама_$id.ply", uri.authority + uri.path)
        // The new name is on disk: a fresh repository reads it back.
        assertEquals("Брама", AppRepository(RuntimeEnvironment.getApplication()).scans.value.single { it.id == id }.name)
    }
}
