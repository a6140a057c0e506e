package fr.brariro.coffremaison

import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.brariro.coffremaison.data.AttachmentEntity
import fr.brariro.coffremaison.data.NoteEntity
import fr.brariro.coffremaison.data.ProjectEntity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.util.concurrent.TimeUnit
import javax.crypto.*
import javax.crypto.spec.*
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Each use of the app through MainActivity, as the user does it, then the view model's rules. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun leaveFor(minutes: Long) {
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(minutes, TimeUnit.MINUTES)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun unlockOpensHomeOnlyOnSuccess() {
        rule.unlock(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annulé")
        rule.see("Annulé")
        rule.onNodeWithText("Nouveau projet").assertDoesNotExist()
        rule.unlock()
        rule.see("Nouveau projet")
        leaveFor(5)
        rule.see("Déverrouiller")
    }

    @Test fun themeIsKeptAfterRestart() {
        rule.unlock()
        rule.click("Sombre")
        rule.activityRule.scenario.recreate()
        rule.unlock()
        rule.onNodeWithText("Sombre").assertIsSelected()
    }

    @Test fun projects() {
        rule.unlock()
        rule.openProject("Toiture")
        rule.click("Retour")
        rule.click("Modifier")
        rule.fill("Toit", "Réparations")
        rule.see("Réparations")
        rule.click("Supprimer")
        rule.click("Valider")
        rule.waitUntilDoesNotExist(hasText("Toit"), 10_000)
    }

    @Test fun notesNewestFirst() {
        rule.unlock()
        rule.openProject("Cuisine")
        rule.click("Nouvelle note")
        rule.fill("Devis", "À signer")
        rule.see("Devis")
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        rule.click("Nouvelle note")
        rule.fill("Facture", "Payée")
        rule.see("Facture")
        rule.onAllNodesWithText("Modifier")[0].performClick()
        rule.fill("Facture réglée", "Payée")
        rule.waitUntilDoesNotExist(hasText("Facture"), 10_000)
        rule.onAllNodesWithText("Supprimer")[1].performClick()
        rule.click("Valider")
        rule.waitUntilDoesNotExist(hasText("Devis"), 10_000)
    }

    @Test fun imageDocumentOpensInAnotherAppWithoutLocking() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        rule.unlock()
        rule.openProject("Salon")
        rule.click("Ajouter un document")
        rule.pick("photo.png", png)
        rule.waitUntilAtLeastOneExists(hasContentDescription("Miniature"), 10_000)
        val stored = File(rule.activity.filesDir, "attachments").listFiles()!!.single()
        assertNotEquals(png.toList(), stored.readBytes().toList())
        rule.click("Modifier")
        rule.fill("Facture", "03/02/2026", "12.50", "Dupont")
        rule.see("12,50 €")
        rule.click("photo.png")
        rule.waitUntilAtLeastOneExists(hasContentDescription("photo.png"), 10_000)
        rule.click("Ouvrir avec une autre application")
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val view = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to "content", view.action to view.data!!.scheme)
        leaveFor(6)
        rule.click("Fermer")
        rule.click("Supprimer")
        rule.waitUntilDoesNotExist(hasText("photo.png"), 10_000)
        assertEquals(0, stored.parentFile!!.listFiles()!!.size)
    }

    @Test fun pdfViewer() {
        val pdf = ByteArrayOutputStream().also { out -> PDDocument().use { repeat(2) { _ -> it.addPage(PDPage()) }; it.save(out) } }.toByteArray()
        rule.unlock()
        rule.openProject("Plans")
        rule.click("Ajouter un document")
        rule.pick("plan.pdf", pdf)
        rule.click("plan.pdf")
        rule.see("1 / 2")
        rule.waitUntilAtLeastOneExists(hasContentDescription("Page 1"), 10_000)
        rule.click("Suivante")
        rule.see("2 / 2")
        rule.click("Fermer")
        rule.click("Ajouter un document")
        rule.pick("notes.txt", "texte".toByteArray())
        rule.click("notes.txt")
        rule.see("Aucun aperçu pour ce document")
    }

    private fun decrypt(data: ByteArray, password: String): ByteArray {
        val secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), data.copyOf(16), 600_000, 256)).encoded
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, data, 16, 12))
        return cipher.doFinal(data, 28, data.size - 28)
    }

    private fun backUp(password: String, file: File, message: String) {
        rule.click("Sauvegarde portable")
        rule.fill(password)
        shadowOf(rule.activity).run { receiveResult(nextStartedActivity, -1, Intent().setData(Uri.fromFile(file))) }
        rule.see(message)
    }

    @Test fun portableBackupNeedsEightCharactersAndDecryptsWithItsPassword() {
        rule.unlock()
        rule.openProject("Toiture")
        rule.click("Nouvelle note")
        rule.fill("Devis", "x".repeat(70_000))
        rule.see("Devis")
        rule.click("Retour")
        val file = File(rule.activity.cacheDir, "backup")
        backUp("1234567", file, "Sauvegarde impossible : Le mot de passe doit contenir au moins 8 caractères")
        assertFalse(file.exists())
        backUp("12345678", file, "Sauvegarde portable terminée")
        val payload = DataInputStream(decrypt(file.readBytes(), "12345678").inputStream())
        assertEquals("COFFRE_MAISON_PORTABLE_1" to 1, payload.readUTF() to payload.readInt())
        assertEquals("Toiture", payload.readUTF())
        payload.readUTF(); payload.skipBytes(20)
        assertEquals("Devis" to 70_000, payload.readUTF() to payload.readInt())
        assertThrows(AEADBadTagException::class.java) { decrypt(file.readBytes(), "87654321") }
    }

    private fun viewModel() = rule.unlock().let { MainViewModel(rule.activity.application) }

    @Test fun deletingAProjectDeletesItsNotesAndDocuments() = runBlocking {
        val vm = viewModel()
        val id = vm.dao.addProject(ProjectEntity(titleCipher = vm.crypto.encrypt("Garage"), category = "Travaux"))
        vm.dao.addNote(NoteEntity(projectId = id, titleCipher = "", bodyCipher = ""))
        vm.dao.addAttachment(AttachmentEntity(projectId = id, displayNameCipher = "", mimeTypeCipher = "", localFileName = "x"))
        vm.deleteProject(vm.projects.first().single()).join()
        assertEquals(0, vm.dao.notesOnce(id).size + vm.dao.attachmentsOnce(id).size + vm.dao.projectsOnce().size)
    }

    @Test fun aTitleThatDoesNotDecryptListsAsInaccessible() = runBlocking {
        val vm = viewModel()
        vm.dao.addProject(ProjectEntity(titleCipher = "bm9uIGNoaWZmcsOp", category = "Travaux"))
        assertEquals("Projet inaccessible", vm.projects.first().single().title)
    }
}
