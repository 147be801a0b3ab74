/*
 * Checks that PDFConvert.makeFormat maps format ids to page sizes, and that convert writes a page
 * in the chosen size. Ids from 2 upward follow the listed order, in which A4 appears twice. Id 1
 * takes a custom size, and id 0 yields null. NATIVE graphics mode lets Bitmap really encode the
 * PNG that convert reads.
 */
package com.pelmelio.imagetopdf.utils

import android.graphics.Bitmap
import com.esafirm.imagepicker.model.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.pdf.PdfReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PDFConvertTest {

    @Test
    fun eachFormatGivesItsPageSizeAndLandscapeTurnsIt() {
        val sizes = listOf(
            PageSize.A4, PageSize.LETTER, PageSize.NOTE, PageSize.LEGAL, PageSize.TABLOID, PageSize.EXECUTIVE,
            PageSize.POSTCARD, PageSize.A0, PageSize.A1, PageSize.A2, PageSize.A3, PageSize.A4, PageSize.A5,
            PageSize.A6, PageSize.A7, PageSize.A8, PageSize.A9, PageSize.A10, PageSize.B0, PageSize.B1,
            PageSize.B2, PageSize.B3, PageSize.B4, PageSize.B5, PageSize.B6, PageSize.B7, PageSize.B8,
            PageSize.B9, PageSize.B10
        )
        // Format ids start at 2, so list index i is id i + 2; landscape swaps width and height.
        sizes.forEachIndexed { i, size ->
            val portrait = PDFConvert.makeFormat(i + 2, null, null, false)!!
            val landscape = PDFConvert.makeFormat(i + 2, null, null, true)!!
            assertEquals("id ${i + 2}", size.width to size.height, portrait.width to portrait.height)
            assertEquals("id ${i + 2}", size.height to size.width, landscape.width to landscape.height)
        }
        assertNull(PDFConvert.makeFormat(0, null, null, true))
        // With landscape true, id 1 given 300 and 200 comes out as width 200 and height 300.
        assertEquals(200f to 300f, PDFConvert.makeFormat(1, 300f, 200f, true)!!.let { it.width to it.height })

        // The written page takes the chosen format, shown turned
        val png = File(RuntimeEnvironment.getApplication().cacheDir, "page.png")
        png.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        var pdf: File? = null
        // Id 14 is index 12 in the list, which is A5. The test reads pdf right after convert
        // returns, so the callback has to fire before then.
        PDFConvert.convert(listOf(Image(0, "page", png.path)), "formats", PDFConvert.makeFormat(14, null, null, true), false, 1, null) { pdf = it }
        // getPageSizeWithRotation applies the page's rotation, so the landscape A5 reads as its
        // height by its width.
        val page = PdfReader(pdf!!.path).getPageSizeWithRotation(1)
        assertEquals(PageSize.A5.height to PageSize.A5.width, page.width to page.height)
    }
}
