/**
 * Receipt scanning stand-in. The real API reads receipts with a text recogniser that nothing here
 * serves, so this plain stand-in answers only what it can compute from the bytes without one: that
 * the file is a JPEG, its size, its pixel dimensions, and its SHA-256 (the same receipt sent twice
 * has the same one). Merchant and amount stay empty and "recognized" is false.
 */
package com.jalrelin.faction.stub

import java.security.MessageDigest
import org.json.JSONObject

internal fun scanReceipt(image: ByteArray): JSONObject {
    if (image.size < 4 || image[0] != 0xFF.toByte() || image[1] != 0xD8.toByte()) throw Fail(400, "Receipt is not a JPEG image")
    val sha = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
    var width = 0
    var height = 0
    // Walks the JPEG segments up to the first start-of-frame marker, which holds height and width.
    var i = 2
    while (i + 9 < image.size && image[i] == 0xFF.toByte()) {
        val marker = image[i + 1].toInt() and 0xFF
        val length = ((image[i + 2].toInt() and 0xFF) shl 8) or (image[i + 3].toInt() and 0xFF)
        if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
            height = ((image[i + 5].toInt() and 0xFF) shl 8) or (image[i + 6].toInt() and 0xFF)
            width = ((image[i + 7].toInt() and 0xFF) shl 8) or (image[i + 8].toInt() and 0xFF)
            break
        }
        i += 2 + length
    }
    return JSONObject().put("recognized", false).put("merchant", "").put("amount", "")
        .put("bytes", image.size).put("width", width).put("height", height).put("sha256", sha)
}

/** Takes the first file part out of the multipart/form-data body that "receipt-scan" sends. */
internal fun multipartFile(body: ByteArray, contentType: String): ByteArray {
    val boundary = contentType.substringAfter("boundary=", "").trim('"')
    if (boundary.isEmpty()) return body
    val text = String(body, Charsets.ISO_8859_1)
    val start = text.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: throw Fail(400, "Missing receipt part")
    val end = text.indexOf("\r\n--$boundary", start).takeIf { it >= 0 } ?: text.length
    return body.copyOfRange(start + 4, end)
}
