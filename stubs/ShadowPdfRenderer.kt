// Stand-in for Android's PdfRenderer, native code that Robolectric cannot run: shadows of PdfRenderer
// and its Page that read the document with Apache PDFBox and draw the page into the bitmap.
// Registered in src/test/resources/robolectric.properties.
package fr.brariro.coffremaison.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var document: PDDocument

    @Implementation fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }
    @Implementation fun getPageCount() = document.numberOfPages
    /**
     * Skips Android's checks, which throw when a page is already open or the index is out of
     * range.
     */
    @Implementation fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    @Implementation fun close() = document.close()
    @Implementation protected fun finalize() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }
    @Implementation fun getIndex() = index
    @Implementation fun getWidth() = document.getPage(index).mediaBox.width.toInt()
    @Implementation fun getHeight() = document.getPage(index).mediaBox.height.toInt()
    /**
     * Ignores clip, transform and mode and scales by bitmap width alone, whereas Android with no
     * transform stretches the page over the whole bitmap.
     */
    @Implementation fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        val image = PDFRenderer(document).renderImage(index, bitmap.width / document.getPage(index).mediaBox.width)
        val w = minOf(bitmap.width, image.width)
        val h = minOf(bitmap.height, image.height)
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }
    @Implementation fun close() {}
    @Implementation protected fun finalize() {}
}
