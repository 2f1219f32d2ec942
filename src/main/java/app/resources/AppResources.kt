package app.resources

import app.sbox.leanback.trezorx.R

/**
 * Resource ids of the app's name, icon, logo and default thumbnail, for dialogs, the splash and
 * the QR logo.
 */
class AppResources {
    /** The app's label ids, for the title and icon of message dialogs. */
    object PackageLabels {
        @JvmStatic
        fun getAppNameResId(): Int = R.string.app_name

        @JvmStatic
        fun getAppIconResId(): Int = R.drawable.app_icon
    }

    companion object {
        @JvmField
        val packageLabels = PackageLabels

        /** Logo drawables by app id. */
        @JvmField
        val drawableIds: Map<String, Int> = mapOf("trezorx" to R.drawable.app_logo)

        @JvmStatic
        val defaultLogo: Int = R.drawable.app_logo

        @JvmStatic
        val defaultThumb: Int = R.drawable.default_thumb

        @JvmStatic
        fun getAppNameResId(): Int = PackageLabels.getAppNameResId()

        @JvmStatic
        fun getAppIconResId(): Int = PackageLabels.getAppIconResId()
    }
}
