/*
 * Builds a small preview of an encrypted image attachment. It decrypts the stored bytes, reads
 * only the dimensions first, then decodes with power-of-two downsampling. The result is cached in
 * the view model by attachment id. Non-images and failures give null.
 */
package fr.brariro.coffremaison

import android.app.Application
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

internal class MainViewModelThumbnail(
    private val attachment: Attachment,
    private val model: MainViewModel
) {
    suspend operator fun invoke(): ImageBitmap? {
        if (!attachment.mimeType.startsWith("image/")) return null
        // A cache hit skips reading and decrypting the file.
        model.thumbCache[attachment.entity.id]?.let { return it }
        return runCatching {
            val file = File(File(model.getApplication<Application>().filesDir, "attachments"), attachment.entity.localFileName)
            val clear = model.crypto.decryptBytes(file.readBytes())
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(clear, 0, clear.size, bounds)
            // Largest power-of-two downsampling that keeps both sides at 160 px or more.
            var sample = 1
            // For a 1000x700 image the loop stops at sample 4, since 700/8 is 87. Images under 320
            // px on either side keep sample 1.
            while (bounds.outWidth / (sample * 2) >= 160 && bounds.outHeight / (sample * 2) >= 160) sample *= 2
            // If BitmapFactory cannot decode the bytes, this returns null and nothing is cached.
            val bitmap = BitmapFactory.decodeByteArray(clear, 0, clear.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return@runCatching null
            bitmap.asImageBitmap().also { model.thumbCache[attachment.entity.id] = it }
        }.getOrNull()
    }
}
