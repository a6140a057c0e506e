/*
 * Holds one rendered PDF page image and the document's total page count.
 */
package fr.brariro.coffremaison

import androidx.compose.ui.graphics.ImageBitmap

data class PdfRender(
    val image: ImageBitmap,
    val pageCount: Int
)
