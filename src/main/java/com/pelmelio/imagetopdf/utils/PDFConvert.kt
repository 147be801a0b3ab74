/*
 * Builds a PDF from picked images with iText, one image per page. convert writes to the path from
 * createPdfFile, optionally encrypts the file, then centres and fits each image on its page before
 * passing the finished file to onPdfCreated. makeFormat turns a format id and an optional custom
 * size into the Rectangle that convert takes. A null format makes every page match its own image's
 * size. When grayScale is set, getGrayscaleImage supplies desaturated copies of the images.
 */
package com.pelmelio.imagetopdf.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.pelmelio.imagetopdf.app.AppController
import com.esafirm.imagepicker.model.Image
import com.itextpdf.text.Document
import com.itextpdf.text.PageSize
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

object PDFConvert {

    fun convert(
        imagePaths: List<Image>,
        name: String,
        format: Rectangle?,
        grayScale: Boolean,
        compression: Int,
        password: String?,
        onPdfCreated: (file: File) -> Unit
    ) {
        val pdfFile = createPdfFile(name)

        val document = Document()
        document.setMargins(0f, 0f, 0f, 0f)
        // A page size set before open() applies to the first page.
        if (format != null) document.pageSize = format
        val output = FileOutputStream(pdfFile)
        val writer = PdfWriter.getInstance(document, output)
        // The same password serves as both user and owner password, and readers are allowed to
        // print and copy.
        if (password != null) {
            writer.setEncryption(
                password.toByteArray(),
                password.toByteArray(),
                PdfWriter.ALLOW_PRINTING or PdfWriter.ALLOW_COPY,
                PdfWriter.ENCRYPTION_AES_128
            )
        }

        try {
            // Iterate through all image paths and add them to the PDF
            for (imagePath in imagePaths.withIndex()) {
                val image =
                    if (grayScale) getGrayscaleImage(imagePath.value.path) else com.itextpdf.text.Image.getInstance(
                        imagePath.value.path
                    )

                // For example, compression 3 gives level 9, the strongest deflate level.
                image.compressionLevel = compression * 3

                // If format is NULL then fit page size to the image size
                if (format == null) document.pageSize = Rectangle(image.width, image.height)

                // scaleToFit keeps the aspect ratio: a 1000×500 image on A4 (595×842) becomes
                // 595×297.5 and is then offset by (0, 272.25) to centre it.
                image.scaleToFit(document.pageSize.width, document.pageSize.height)
                image.setAbsolutePosition(
                    (document.pageSize.width - image.scaledWidth) / 2,
                    (document.pageSize.height - image.scaledHeight) / 2
                )

                // open() runs only for the first image. For later images newPage() starts the next
                // page using the page size just set. With an empty list the document is never
                // opened.
                if (imagePath.index == 0) document.open()
                else document.newPage()
                document.add(image)
            }
        } catch (e: Exception) {
            // A page that fails leaves no open stream and no partial PDF behind.
            output.close()
            pdfFile.delete()
            throw e
        }

        document.close()

        // The callback runs on the calling thread, only after the document has been closed.
        onPdfCreated(pdfFile)
    }

    /**
     * Produces "<PDFfiles dir>/<name>.pdf" without checking for an existing file, so a later
     * FileOutputStream overwrites a PDF with the same name.
     */
    fun createPdfFile(name: String): File {

        val folder = File(AppController.instance.getExternalFilesDir("PDFfiles")!!.absoluteFile.toString())
        if (!folder.exists()) folder.mkdir()
        val filePath = folder.absoluteFile.toString() + "/" + name + ".pdf"

        return File(filePath)
    }

    /**
     * The file is decoded as ARGB_8888, drawn with saturation 0 onto an RGB_565 bitmap, which
     * drops alpha, and re-encoded as PNG for iText to read back.
     */
    private fun getGrayscaleImage(path: String): com.itextpdf.text.Image {
        val opt: BitmapFactory.Options = BitmapFactory.Options()
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888
        val bitmap: Bitmap = BitmapFactory.decodeFile(path, opt)

        val stream = ByteArrayOutputStream()
        val bmpGrayscale = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.RGB_565
        )
        val c = Canvas(bmpGrayscale)
        val paint = Paint()
        val cm = ColorMatrix()
        cm.setSaturation(0f)
        val f = ColorMatrixColorFilter(cm)
        paint.setColorFilter(f)
        c.drawBitmap(bitmap, 0f, 0f, paint)
        bmpGrayscale.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return com.itextpdf.text.Image.getInstance(stream.toByteArray())
    }

    /**
     * Id 0 yields null, so each page fits its image; id 1 needs non-null width and height; other
     * ids index getRectangle, so id 2 gives A4, and rotated turns it into 842×595.
     */
    fun makeFormat(id: Int, width: Float?, height: Float?, rotated: Boolean): Rectangle? {
        var r = when (id) {
            0 -> null
            1 -> Rectangle(width!!, height!!)
            else -> getRectangle(id)
        }

        // rotate() returns a new rectangle instead of changing this one
        if (rotated) r = r?.rotate()
        return r
    }

    /**
     * Indexes 0 and 1 are placeholders for the ids makeFormat handles itself, and A4 appears at
     * both 2 and 13. Ids above 30 throw ArrayIndexOutOfBoundsException.
     */
    private fun getRectangle(position: Int): Rectangle? {
        val pageSizes = arrayOf<Rectangle?>(
            null, null,
            PageSize.A4,
            PageSize.LETTER,
            PageSize.NOTE,
            PageSize.LEGAL,
            PageSize.TABLOID,
            PageSize.EXECUTIVE,
            PageSize.POSTCARD,

            PageSize.A0,
            PageSize.A1,
            PageSize.A2,
            PageSize.A3,
            PageSize.A4,
            PageSize.A5,
            PageSize.A6,
            PageSize.A7,
            PageSize.A8,
            PageSize.A9,
            PageSize.A10,

            PageSize.B0,
            PageSize.B1,
            PageSize.B2,
            PageSize.B3,
            PageSize.B4,
            PageSize.B5,
            PageSize.B6,
            PageSize.B7,
            PageSize.B8,
            PageSize.B9,
            PageSize.B10
        )
        return pageSizes[position]
    }
}
