// Stand-in for the custom-qr-generator library (not served): the options, their DSL entry and the
// QR drawable, painted square by square from the zxing QR matrix.
package com.github.alexzhirkevich.customqrgenerator.vector

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.github.alexzhirkevich.customqrgenerator.QrData
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorOptionsBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.nio.charset.Charset

class QrVectorOptions(
    val dark: QrVectorColor,
    val light: QrVectorColor,
    val logo: Drawable?,
    val logoSize: Float,
    val logoPadding: QrVectorLogoPadding
) {
    class Builder {
        var dark: QrVectorColor = QrVectorColor.Solid(0xFF000000.toInt())
        var light: QrVectorColor = QrVectorColor.Solid(0xFFFFFFFF.toInt())
        var logo: Drawable? = null
        var logoSize: Float = 0.2f
        var logoPadding: QrVectorLogoPadding = QrVectorLogoPadding.Empty

        fun build(): QrVectorOptions = QrVectorOptions(dark, light, logo, logoSize, logoPadding)
    }
}

fun createQrVectorOptions(block: QrVectorOptionsBuilderScope.() -> Unit): QrVectorOptions {
    val builder = QrVectorOptions.Builder()
    QrVectorOptionsBuilderScope(builder).block()
    return builder.build()
}

private const val QUIET_ZONE = 4

class QrCodeDrawable @JvmOverloads constructor(
    data: QrData,
    private val options: QrVectorOptions,
    charset: Charset? = null
) : Drawable() {
    private val matrix: BitMatrix
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val hints = HashMap<EncodeHintType, Any>()
        // Light modules around the code: the quiet zone a reader needs to find it on a dark screen.
        hints[EncodeHintType.MARGIN] = QUIET_ZONE
        // High error correction leaves room for a logo in the middle.
        hints[EncodeHintType.ERROR_CORRECTION] = if (options.logo != null) ErrorCorrectionLevel.H else ErrorCorrectionLevel.M
        if (charset != null) hints[EncodeHintType.CHARACTER_SET] = charset.name()
        matrix = QRCodeWriter().encode(data.encode(), BarcodeFormat.QR_CODE, 0, 0, hints)
    }

    override fun draw(canvas: Canvas) {
        val side = minOf(bounds.width(), bounds.height()).toFloat()
        val cell = side / matrix.width
        paint.color = options.light.argb()
        canvas.drawRect(bounds.left.toFloat(), bounds.top.toFloat(), bounds.left + side, bounds.top + side, paint)
        paint.color = options.dark.argb()
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) {
                    val l = bounds.left + x * cell
                    val t = bounds.top + y * cell
                    canvas.drawRect(l, t, l + cell, t + cell, paint)
                }
            }
        }
        val logo = options.logo ?: return
        // The logo's size is a share of the code itself, not of its quiet zone.
        val logoSide = (matrix.width - 2 * QUIET_ZONE) * cell * options.logoSize
        val pad = logoSide * options.logoPadding.value
        val l = (bounds.left + (side - logoSide) / 2).toInt()
        val t = (bounds.top + (side - logoSide) / 2).toInt()
        paint.color = options.light.argb()
        canvas.drawRect(l - pad, t - pad, l + logoSide + pad, t + logoSide + pad, paint)
        logo.setBounds(l, t, (l + logoSide).toInt(), (t + logoSide).toInt())
        logo.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
