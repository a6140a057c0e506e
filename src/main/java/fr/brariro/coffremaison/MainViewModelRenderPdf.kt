/*
 * Renders one page of an encrypted PDF attachment. It decrypts the stored file into a temporary
 * cache file, opens it with the platform PdfRenderer and draws the page at a fixed width. Non-PDF
 * attachments, empty documents and any failure all give null.
 */
package fr.brariro.coffremaison

import android.app.Application
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

internal class MainViewModelRenderPdf(
    private val attachment: Attachment,
    private val model: MainViewModel,
    private val page: Int
) {
    suspend operator fun invoke(): PdfRender? {
        // The check ignores case, so APPLICATION/PDF also passes.
        if (!attachment.mimeType.equals("application/pdf", ignoreCase = true)) return null
        return runCatching {
            val file = File(File(model.getApplication<Application>().filesDir, "attachments"), attachment.entity.localFileName)
            // The temporary name is keyed by attachment id.
            val temp = File(model.getApplication<Application>().cacheDir, "pdf_preview_${attachment.entity.id}.pdf")
            temp.writeBytes(model.crypto.decryptBytes(file.readBytes()))
            // The decrypted copy only lives while the page is being rendered.
            try {
                ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                    PdfRenderer(descriptor).use { renderer ->
                        if (renderer.pageCount == 0) return@runCatching null
                        // Out-of-range pages are clamped, so page 7 of a 3-page document renders
                        // index 2.
                        renderer.openPage(page.coerceIn(0, renderer.pageCount - 1)).use { pdfPage ->
                            val width = 1200
                            // Height keeps the page aspect ratio: a 600x800 page gives
                            // 1200*800/600 = 1600, and never less than 1.
                            val height = (width * pdfPage.height.toFloat() / pdfPage.width).toInt().coerceAtLeast(1)
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            // The bitmap starts transparent, so this fill gives pages that paint
                            // no background of their own a white one.
                            bitmap.eraseColor(android.graphics.Color.WHITE)
                            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            PdfRender(bitmap.asImageBitmap(), renderer.pageCount)
                        }
                    }
                }
            } finally {
                temp.delete()
            }
        }.getOrNull()
    }
}
