// Stand-in for the custom-qr-generator library (not served): the styles this app sets.
package com.github.alexzhirkevich.customqrgenerator.vector.style

/** Fill of the QR's dark modules. */
interface QrVectorColor {
    /** The color to paint with; a gradient is drawn with its mid color. */
    fun argb(): Int

    data class Solid(val color: Int) : QrVectorColor {
        override fun argb(): Int = color
    }

    data class LinearGradient(val colors: List<Pair<Float, Int>>, val orientation: Orientation) : QrVectorColor {
        enum class Orientation { Vertical, Horizontal, LeftDiagonal, RightDiagonal }

        override fun argb(): Int = colors[colors.size / 2].second
    }

    object Unspecified : QrVectorColor {
        override fun argb(): Int = 0xFF000000.toInt()
    }
}

interface QrVectorPixelShape {
    object Default : QrVectorPixelShape
    data class RoundCorners(val radius: Float) : QrVectorPixelShape
}

interface QrVectorBallShape {
    object Default : QrVectorBallShape
    data class RoundCorners @JvmOverloads constructor(
        val radius: Float,
        val topLeft: Boolean = true,
        val bottomLeft: Boolean = true,
        val topRight: Boolean = true,
        val bottomRight: Boolean = true
    ) : QrVectorBallShape
}

interface QrVectorFrameShape {
    object Default : QrVectorFrameShape
    data class RoundCorners @JvmOverloads constructor(
        val corner: Float,
        val width: Float = 1f,
        val topLeft: Boolean = true,
        val bottomLeft: Boolean = true,
        val topRight: Boolean = true,
        val bottomRight: Boolean = true
    ) : QrVectorFrameShape
}

interface QrVectorLogoPadding {
    val value: Float

    object Empty : QrVectorLogoPadding {
        override val value: Float = 0f
    }

    data class Natural(override val value: Float) : QrVectorLogoPadding
}

interface QrVectorLogoShape {
    object Default : QrVectorLogoShape
    data class RoundCorners(val radius: Float) : QrVectorLogoShape
}
