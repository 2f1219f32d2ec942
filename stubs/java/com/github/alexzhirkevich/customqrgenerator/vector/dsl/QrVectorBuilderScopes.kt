// Stand-in for the custom-qr-generator library (not served): the option builder scopes.
package com.github.alexzhirkevich.customqrgenerator.vector.dsl

import android.graphics.drawable.Drawable
import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorOptions
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape

class QrVectorColorsBuilderScope(private val builder: QrVectorOptions.Builder) {
    var dark: QrVectorColor
        get() = builder.dark
        set(value) { builder.dark = value }
    var light: QrVectorColor
        get() = builder.light
        set(value) { builder.light = value }
}

class QrVectorLogoBuilderScope(private val builder: QrVectorOptions.Builder) {
    var drawable: Drawable?
        get() = builder.logo
        set(value) { builder.logo = value }
    /** Share of the QR's side that the logo takes. */
    var size: Float
        get() = builder.logoSize
        set(value) { builder.logoSize = value }
    var padding: QrVectorLogoPadding
        get() = builder.logoPadding
        set(value) { builder.logoPadding = value }
    var shape: QrVectorLogoShape = QrVectorLogoShape.Default
}

class QrVectorShapesBuilderScope(private val builder: QrVectorOptions.Builder, val centralSymmetry: Boolean) {
    var darkPixel: QrVectorPixelShape = QrVectorPixelShape.Default
    var ball: QrVectorBallShape = QrVectorBallShape.Default
    var frame: QrVectorFrameShape = QrVectorFrameShape.Default
}

class QrVectorOptionsBuilderScope(val builder: QrVectorOptions.Builder) {
    fun colors(block: QrVectorColorsBuilderScope.() -> Unit) {
        QrVectorColorsBuilderScope(builder).block()
    }

    fun logo(block: QrVectorLogoBuilderScope.() -> Unit) {
        QrVectorLogoBuilderScope(builder).block()
    }

    @JvmOverloads
    fun shapes(centralSymmetry: Boolean = true, block: QrVectorShapesBuilderScope.() -> Unit) {
        QrVectorShapesBuilderScope(builder, centralSymmetry).block()
    }
}
