/*
 * Turns a string into a QR code image. getBitmap asks the ZXing QRCodeWriter for a bit matrix, and
 * toBitmap paints each matrix cell as a black or white pixel. A WriterException is printed and
 * yields null.
 */
package com.zenteria.bposmobile

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

class QREncoder {
    /**
     * A single writer is created per encoder and reused for every call.
     */
    private val mWriter = QRCodeWriter()

    /*
    * Возвращает изображение штрих-кода в формате QR размером 400x400 или null при ошибке.
    * @param encode код в виде строки.
    */
    fun getBitmap(encode: String): Bitmap? {
        try {
            val matrix = mWriter.encode(encode, BarcodeFormat.QR_CODE, 400, 400)
            return toBitmap(matrix)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return null
    }

    companion object {
        private fun toBitmap(matrix: BitMatrix): Bitmap {
            val height = matrix.height
            val width = matrix.width
            // RGB_565 has no alpha channel; only two opaque colours are written.
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // Set cells become black and unset cells white, one pixel per cell.
                    bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            return bmp
        }
    }
}
