/*
 * Uploads a receipt image as a one-part multipart/form-data POST to receipt-scan and returns what
 * result(connection) builds from the response. The file is checked before any connection is
 * opened. The connection is disconnected in finally, whether writing or reading succeeds or
 * throws.
 */
package com.jalrelin.faction.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.UUID

internal suspend fun FactionApi.scanReceipt(receiptPath: String, context: Context): JSONObject =
    withContext(Dispatchers.IO) {
        val file = File(receiptPath)
        // Accepts files from 40 bytes up to 6 MiB
        require(file.isFile && file.length() in 40L..6_291_456) { "Invalid receipt image" }
        val connection = conn(
            "receipt-scan",
            "POST",
            token(context)
        )
        // This read timeout of 30 seconds is set on this connection only, after conn has built it.
        connection.readTimeout = 30_000
        // A random UUID with its dashes removed makes it unlikely that the boundary text appears
        // inside the image bytes.
        val boundary = "Fct" + UUID.randomUUID().toString().replace("-", "")
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { output ->
                output.write(
                    ("--$boundary\r\n" +
                        "Content-Disposition: form-data; name=\"receipt\"; filename=\"receipt.jpg\"\r\n" +
                        "Content-Type: image/jpeg\r\n\r\n").toByteArray(Charsets.UTF_8)
                )
                // The file is streamed straight into the request body. The closing boundary needs
                // its trailing dashes to end the form.
                file.inputStream().use { it.copyTo(output) }
                output.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            result(connection)
        } finally {
            connection.disconnect()
        }
    }
