package app.splash

import android.graphics.drawable.Drawable
import android.view.View
import app.channels.ContentsManager
import app.util.QrUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The QR drawable is built on the calling thread. Only the view updates are posted to Main.
 */
private fun updateQrcode(scope: CoroutineScope, fragment: MainFragment) {
    val bit = p4.b_2.a_2(ContentsManager.getInstance().qrData)
    val builder = s4.c_2.a_2()
    // Options are configured through a scope that wraps the builder
    val optionsScope = t4.c_2(builder)
    optionsScope.a(GradientColorsBuilder())
    optionsScope.c(LogoConfigurator(fragment))
    // First argument left at its default value
    t4.g_2.a_2.a(optionsScope, false, ShapeConfigurator(), 1, null)
    val drawable: Drawable? = QrUtils.buildDrawable(bit, builder.a())
    // The drawable may be null, and the view is shown regardless.
    scope.launch(Dispatchers.Main) {
        fragment.qrCodeImg.setImageDrawable(drawable)
        fragment.qrCodeMsg.text = ContentsManager.getInstance().qrLabel
        fragment.qrCodeView.visibility = View.VISIBLE
    }
}
