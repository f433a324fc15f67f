/*
 * A content-type function that ignores its item and always returns null.
 */
package es.dorvaria.greatcloud.ui.screens

val FilesTabNullContentType: (Any?) -> Nothing? = { _ -> null }
