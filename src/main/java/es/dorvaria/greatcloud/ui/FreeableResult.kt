/*
 * Bundles URIs with a count and a byte total, defaulting to empty and zero.
 */
package es.dorvaria.greatcloud.ui

import android.net.Uri

data class FreeableResult(
    val uris: List<Uri> = emptyList(),
    val count: Int = 0,
    val bytes: Long = 0L,
)
