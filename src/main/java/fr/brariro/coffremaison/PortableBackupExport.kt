/*
 * Gathers the DAO's projects with their notes and attachments, decrypted, into one in-memory
 * binary payload, then encrypts it with a password and writes it to the given URI. Fields follow a
 * fixed order after a format tag, with a count before each list and optional values written
 * through the view model's helpers. Success and failure are both reported on the errors flow.
 */
package fr.brariro.coffremaison

import android.app.Application
import android.net.Uri
import fr.brariro.coffremaison.security.PortableBackupCrypto
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File

internal suspend fun exportPortableBackup(model: MainViewModel, password: String, uri: Uri) {
    runCatching {
        // The length check throws inside runCatching, so a short password is reported through
        // errors like any other failure.
        require(password.length >= 8) { "Le mot de passe doit contenir au moins 8 caractères" }
        val app = model.getApplication<Application>()
        val payload = ByteArrayOutputStream()
        DataOutputStream(payload).use { output ->
            output.writeUTF("COFFRE_MAISON_PORTABLE_1")
            val projects = model.dao.projectsOnce()
            output.writeInt(projects.size)
            projects.forEach { project ->
                output.writeUTF(model.crypto.decrypt(project.titleCipher))
                output.writeUTF(project.category); output.writeLong(project.createdAt); output.writeLong(project.updatedAt)
                val notes = model.dao.notesOnce(project.id)
                output.writeInt(notes.size)
                // Note bodies are written as length-prefixed UTF-8 bytes instead of writeUTF,
                // which is limited to 65535 encoded bytes.
                notes.forEach { note ->
                    output.writeUTF(model.crypto.decrypt(note.titleCipher)); model.crypto.decrypt(note.bodyCipher).toByteArray().let { output.writeInt(it.size); output.write(it) }; output.writeLong(note.updatedAt)
                }
                val attachments = model.dao.attachmentsOnce(project.id)
                output.writeInt(attachments.size)
                attachments.forEach { attachment ->
                    output.writeUTF(model.crypto.decrypt(attachment.displayNameCipher)); output.writeUTF(model.crypto.decrypt(attachment.mimeTypeCipher))
                    // A title or contractor that fails to decrypt is exported as absent rather
                    // than aborting the whole backup.
                    model.writeOptionalString(
                        output,
                        attachment.titleCipher?.let { runCatching { model.crypto.decrypt(it) }.getOrNull() }
                    )
                    model.writeOptionalLong(output, attachment.documentDate)
                    model.writeOptionalLong(output, attachment.amountCents)
                    model.writeOptionalString(
                        output,
                        attachment.contractorCipher?.let { runCatching { model.crypto.decrypt(it) }.getOrNull() }
                    )
                    output.writeLong(attachment.addedAt)
                    // Each decrypted file is held whole in memory and written behind an int size
                    // prefix.
                    val plain = model.crypto.decryptBytes(File(File(app.filesDir, "attachments"), attachment.localFileName).readBytes())
                    output.writeInt(plain.size); output.write(plain)
                }
            }
        }
        // The destination is opened only after the whole payload is built, so a failure while
        // gathering data leaves the URI untouched.
        val destination = checkNotNull(app.contentResolver.openOutputStream(uri)) { "Dossier inaccessible" }
        destination.use { it.write(PortableBackupCrypto.encrypt(payload.toByteArray(), password)) }
        model.errors.tryEmit("Sauvegarde portable terminée")
    }.onFailure { model.errors.tryEmit("Sauvegarde impossible : ${it.message ?: it.javaClass.simpleName}") }
}
