/*
 * Builds a QR code drawable from the contents manager's QR data, encoded as a URL, with gradient
 * colours, a logo and custom shapes. It then shows the code with its label in the main fragment.
 * The drawable is built on the calling thread. Only the view updates run on the main dispatcher,
 * where they set the image and the message text and make the QR view visible.
 */
package app.splash

import android.graphics.drawable.Drawable
import android.view.View
import app.channels.ContentsManager
import com.github.alexzhirkevich.customqrgenerator.QrData
import com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable
import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorOptions
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorColorsBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorLogoBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorOptionsBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorShapesBuilderScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("UNCHECKED_CAST")
fun updateQrcode(scope: CoroutineScope, fragment: MainFragment) {
    val bit = QrData.Url(ContentsManager.getInstance().qrData)
    val builder = QrVectorOptions.Builder()
    // Options are configured through a scope that wraps the builder
    val optionsScope = QrVectorOptionsBuilderScope(builder)
    // Each configurator object is cast to the builder-scope lambda type the DSL expects. These
    // casts are unchecked, which the suppression on the function covers.
    optionsScope.colors(GradientColorsBuilder() as QrVectorColorsBuilderScope.() -> Unit)
    optionsScope.logo(LogoConfigurator(fragment) as QrVectorLogoBuilderScope.() -> Unit)
    optionsScope.shapes(false, ShapeConfigurator() as QrVectorShapesBuilderScope.() -> Unit)
    // build() must come after the three scope calls, because they configure the same builder that
    // optionsScope wraps.
    val drawable: Drawable? = QrCodeDrawable(bit, builder.build())
    scope.launch(Dispatchers.Main) {
        fragment.qrCodeImg.setImageDrawable(drawable)
        fragment.qrCodeMsg.text = ContentsManager.getInstance().qrLabel
        fragment.qrCodeView.visibility = View.VISIBLE
    }
}
