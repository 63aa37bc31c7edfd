package com.jalrelin.faction

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.util.Size
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.data.scanReceipt
import com.jalrelin.faction.stub.Txn
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Posting a purchase story from the Post tab, and the rules its requests rest on. */
@RunWith(AndroidJUnit4::class)
class PostJobTest {
    // The clock stops before the activity starts: Home's story timer never lets Compose idle.
    @get:Rule(order = 0) val stubRule = TestRule { base, d ->
        StubHarness.rule().apply(object : Statement() {
            override fun evaluate() {
                compose.mainClock.autoAdvance = false
                base.evaluate()
            }
        }, d)
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        tick()
    }

    private fun tick() {
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(1_000)
    }

    private fun jpeg(name: String, side: Int = 32): File = File(compose.activity.cacheDir, name).also {
        ImageIO.write(BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }

    /** Answers the image picker the way the host does: a result intent carrying the image's Uri. */
    private fun pick(file: File) {
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        tick()
    }

    @Test
    fun postTabPublishesAStoryThatTheFeedShows() {
        waitForText("Chef knife set")
        val stub = StubHarness.stub
        val me = stub.lastRegistered!!
        synchronized(stub) {
            stub.transactions += Txn(901, me.id, "Bo's Coffee", "Latte", 18000, "PHP", "bank", "Bank feed", "x-901", Instant.now(), true)
        }
        compose.onNodeWithContentDescription("Post").performClick()
        tick()
        // Home has left the screen, so Compose can idle on its own until Home comes back.
        compose.mainClock.autoAdvance = true
        // Without the camera permission the tab asks for it; capture stays off and the picker is the way in.
        assertEquals(Manifest.permission.CAMERA, shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.single())
        compose.onNodeWithText("Take photo").assertIsNotEnabled()
        click("Choose from gallery")
        pick(jpeg("story.jpg"))
        compose.onNodeWithContentDescription("Story photo").assertIsDisplayed()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Bo's Coffee")
        fields[1].performTextInput("Latte")
        fields[2].performTextInput("175")
        tick()
        click("Check connected transactions")
        waitForText("No matching transaction found.")
        fields[2].performTextReplacement("180")
        click("Check connected transactions")
        waitForText("Bo's Coffee · Latte · PHP 180.00")
        click("Bo's Coffee · Latte · PHP 180.00")
        compose.onNodeWithText("✓ Bo's Coffee · Latte · PHP 180.00").assertExists()
        click("Add receipt photo (optional)")
        pick(jpeg("receipt.jpg", 64))
        compose.onNodeWithText("Receipt photo added").assertExists()
        // The receipt's scan is answered before the server stops.
        StubHarness.awaitQuiet()
        // A failing upload shows the server's message and keeps what was entered.
        StubHarness.answering = false
        click("Publish")
        waitForText("Faction is unavailable")
        compose.onNodeWithText("Bo's Coffee").assertExists()
        StubHarness.answering = true
        click("Publish")
        waitForText("Your purchase story is live.")
        val post = synchronized(stub) { stub.posts.single { it.memberId == me.id } }
        assertEquals(listOf("Bo's Coffee", "Latte", 18000L, 901L), listOf(post.merchant, post.item, post.amountMinor, post.transactionId))
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Home").performClick()
        tick()
        waitForText("Latte")
        compose.onNodeWithText(" · ₱180.00 · just now").assertIsDisplayed()
    }

    @Test
    fun amountsGoToTheServerInMinorUnits() = runBlocking {
        val context = compose.activity.applicationContext
        FactionApi.refresh(context)
        val stub = StubHarness.stub
        val me = stub.lastRegistered!!
        synchronized(stub) { stub.transactions += Txn(902, me.id, "Kiosk", "Gum", 29, "PHP", "bank", "Bank feed", "x-902", Instant.now(), true) }
        // 0.29 * 100 is 28.999…, which rounds to 29; text that is no number counts as 0.
        assertEquals(902L, FactionApi.transactionMatches(context, "Kiosk", "0.29").getJSONObject(0).getLong("id"))
        assertEquals(0, FactionApi.transactionMatches(context, "Kiosk", "0,29").length())
        FactionApi.publish(context, jpeg("a.jpg").path, "Kiosk", "Gum", "0.29")
        FactionApi.publish(context, jpeg("b.jpg").path, "Kiosk", "Mints", "two")
        val mine = synchronized(stub) { stub.posts.filter { it.memberId == me.id }.associate { it.item to it.amountMinor } }
        assertEquals(mapOf("Gum" to 29L, "Mints" to 0L), mine)
        // Letters outside ASCII travel in the metadata header and reach the server as typed.
        FactionApi.publish(context, jpeg("c.jpg").path, "Kōhī Dō", "Matcha ☕", "1")
        assertEquals("Kōhī Dō" to "Matcha ☕", synchronized(stub) { stub.posts.first { it.memberId == me.id && it.amountMinor == 100L }.let { it.merchant to it.item } })
    }

    @Test
    fun scanReceiptTakesOnlyFilesFrom40BytesTo6MiB() = runBlocking {
        val context = compose.activity.applicationContext
        suspend fun refused(file: File) = runCatching { FactionApi.scanReceipt(file.path, context) }.exceptionOrNull()?.message == "Invalid receipt image"
        val small = File(context.cacheDir, "small.jpg").apply { writeBytes(ByteArray(39)) }
        val large = File(context.cacheDir, "large.jpg").apply { writeBytes(ByteArray(6_291_457)) }
        assertTrue(refused(small) && refused(large) && refused(File(context.cacheDir, "missing.jpg")))
        val receipt = jpeg("receipt.jpg", 64)
        assertEquals(receipt.length(), FactionApi.scanReceipt(receipt.path, context).getLong("bytes"))
    }
}

/** The Post tab's other way in: with the camera permission granted and a back camera, "Take photo" captures. */
@RunWith(AndroidJUnit4::class)
class PostCameraJobTest {
    // No stories (Home's autoplay never lets Compose idle); Robolectric's camera2 shadows get a back camera.
    @get:Rule(order = 0) val camera = object : ExternalResource() {
        private val app get() = ApplicationProvider.getApplicationContext<Application>()
        override fun before() {
            StubHarness.reset(); StubHarness.emptyFeed(); LiveFactionData.posts.clear()
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            val back = ShadowCameraCharacteristics.newCameraCharacteristics()
            with(shadowOf(back)) {
                set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(33, Size(640, 480)).build())
            }
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        }
        // CameraX's provider lives for the whole JVM: the camera does not carry into the next test.
        override fun after() { ProcessCameraProvider.shutdown() }
    }
    // On a device the screen resumes on the main thread after awaitInstance, as it does on this dispatcher.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    @Test
    fun takePhotoIsEnabledAndStartsACapture() {
        compose.onNodeWithContentDescription("Post").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Take photo") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Take photo").performClick()
        compose.onNodeWithText("Taking photo…").assertExists()
    }
}
