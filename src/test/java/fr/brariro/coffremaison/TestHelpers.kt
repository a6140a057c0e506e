package fr.brariro.coffremaison

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.ext.junit.rules.ActivityScenarioRule
import fr.brariro.coffremaison.stubs.AndroidKeyStoreStandIn
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun AppRule.click(text: String) = onNodeWithText(text, useUnmergedTree = true).performClick()

@OptIn(ExperimentalTestApi::class)
fun AppRule.see(text: String) = waitUntilAtLeastOneExists(hasText(text), 10_000)

/** Asks to unlock; the prompt answers with the given error, or with success. */
fun AppRule.unlock(errorCode: Int? = null, message: String = "") {
    AndroidKeyStoreStandIn.install()
    // Each test has a new Application: these library singletons would keep the first test's.
    ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "_instance", null)
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    click("Déverrouiller")
    shadowOf(Looper.getMainLooper()).idle()
    if (errorCode == null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    else ShadowBiometricPrompt.authenticateCurrentSessionWithError(errorCode, message)
    waitForIdle()
}

/** Types the values into the open dialog's fields, in order, then confirms. */
fun AppRule.fill(vararg values: String) {
    values.forEachIndexed { index, value -> onAllNodes(hasSetTextAction())[index].performTextReplacement(value) }
    click("Valider")
}

fun AppRule.openProject(title: String) {
    click("Nouveau projet")
    fill(title, "Travaux")
    see(title)
    click(title)
}

/** Answers the system picker that the last click started with this file, served by the app's FileProvider. */
fun AppRule.pick(name: String, bytes: ByteArray) {
    val file = File(activity.cacheDir, name).apply { writeBytes(bytes) }
    val shadow = shadowOf(activity)
    val uri = FileProvider.getUriForFile(activity, "fr.brariro.coffremaison.files", file)
    shadow.receiveResult(shadow.nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
    see(name)
}
