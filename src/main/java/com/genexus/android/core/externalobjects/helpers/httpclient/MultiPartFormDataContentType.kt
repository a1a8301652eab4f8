/*
 * Pairs each multipart form-data part kind with its MIME content-type string.
 */
package com.genexus.android.core.externalobjects.helpers.httpclient

enum class MultiPartFormDataContentType(val contentTypeValue: String) {
    BINARY("application/octet-stream"),
    TEXT("text/plain");
}
