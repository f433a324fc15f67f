/*
 * Lists the five states a queued upload task can hold.
 */
package es.dorvaria.greatcloud.sync

enum class UploadState { QUEUED, UPLOADING, DONE, FAILED, SKIPPED }
