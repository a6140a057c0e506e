/*
 * Decrypts an attachment's stored file from the attachments folder and decodes it into a Compose
 * image bitmap.
 */
package fr.brariro.coffremaison

import android.app.Application
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

internal suspend fun loadFullImage(model: MainViewModel, attachment: Attachment): ImageBitmap? {
    if (!attachment.mimeType.startsWith("image/")) return null
    // Non-image MIME types return null at once, and a missing file, a decryption failure or
    // undecodable bytes also yield null rather than an exception.
    return runCatching {
        val plain = model.crypto.decryptBytes(
            File(File(model.getApplication<Application>().filesDir, "attachments"), attachment.entity.localFileName).readBytes()
        )
        BitmapFactory.decodeByteArray(plain, 0, plain.size)?.asImageBitmap()
    }.getOrNull()
}
