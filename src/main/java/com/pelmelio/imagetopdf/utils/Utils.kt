/*
 * Context and collection extensions. joinToSpannedString joins items into an immutable
 * SpannedString through the standard joinTo, keeping spans from transformed items. openPdf and
 * sharePdf pass a PDF to other apps as a FileProvider content URI with read permission granted.
 */
package com.pelmelio.imagetopdf.utils

import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.SpannedString
import androidx.core.content.FileProvider
import java.io.File

fun <T> Iterable<T>.joinToSpannedString(
    separator: CharSequence = ", ",
    prefix: CharSequence = "",
    postfix: CharSequence = "",
    limit: Int = -1,
    truncated: CharSequence = "...",
    transform: ((T) -> CharSequence)? = null
): SpannedString {

    val builder = SpannableStringBuilder()
    this.joinTo(
        buffer = builder,
        separator = separator,
        prefix = prefix,
        postfix = postfix,
        limit = limit,
        truncated = truncated,
        transform = transform
    )

    return SpannedString(builder)
}

fun Context.openPdf(file: File) {
    val intent = Intent(Intent.ACTION_VIEW)
    // Assigning flags replaces any flags set earlier, leaving only the read grant.
    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    intent.setDataAndType(
        FileProvider.getUriForFile(
            this,
            "com.pelmelio.imagetopdf",
            file
        ), "application/pdf"
    )
    // When no installed app can view PDFs, nothing happens and no error is shown.
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    }
}

fun Context.sharePdf(file: File) {
    val share = Intent(Intent.ACTION_SEND)
    share.type = "application/pdf"
    share.putExtra(
        Intent.EXTRA_STREAM,
        FileProvider.getUriForFile(this, "com.pelmelio.imagetopdf", file)
    )
    // Lets the receiving app read the content URI, as in openPdf.
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    share.putExtra(Intent.EXTRA_SUBJECT, "Sharing PDF...")
    share.putExtra(Intent.EXTRA_TEXT, "Sharing PDF...")
    // The chooser asks every time, even when the user has a default app for sharing.
    startActivity(Intent.createChooser(share, "Share PDF"))
}
