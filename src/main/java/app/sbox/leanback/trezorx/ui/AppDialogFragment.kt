package app.sbox.leanback.trezorx.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.leanback.app.GuidedStepFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.sbox.leanback.trezorx.AppDialogActivity
import app.sbox.leanback.trezorx.R
import app.splash.ApkDownloadTask
import org.json.JSONObject
import java.io.File

/**
 * The app update offer (latestApp of the device check): "Update" downloads the APK with progress
 * through ApkDownloadTask, which then starts the installer; "Cancel" closes the offer unless the
 * update is mandatory.
 */
class AppDialogFragment(@JvmField val offer: JSONObject) : GuidedStepFragment() {
    @JvmField var progressBar: ProgressBar? = null
    @JvmField var progressText: TextView? = null
    @JvmField var statusText: TextView? = null
    @JvmField var downloadTask: ApkDownloadTask? = null

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            getString(R.string.app_name),
            getString(R.string.msg_app_update, offer.optString("version", "")),
            "",
            activity.getDrawable(app.resources.AppResources.getAppIconResId())
        )
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(GuidedAction.Builder(activity).id(ACTION_UPDATE).title(getString(R.string.update)).build())
        if (!offer.optBoolean("mustUpdate", false)) {
            actions.add(GuidedAction.Builder(activity).id(ACTION_CANCEL).title(getString(R.string.cancel)).build())
        }
    }

    override fun onCreateBackgroundView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.app_update_progress, container, false)
        progressBar = v.findViewById(R.id.updateProgressBar)
        progressText = v.findViewById(R.id.updateProgressLbl)
        statusText = v.findViewById(R.id.updateStatusLbl)
        return v
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        if (action.id == ACTION_UPDATE) {
            if (downloadTask != null) return
            val file = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "update.apk")
            val path = kotlin.jvm.internal.Ref.ObjectRef<String>()
            path.element = file.absolutePath
            statusText?.setText(R.string.downloading)
            ApkDownloadTask(this, offer.optString("url", ""), path).execute(*arrayOfNulls<Void>(0))
        } else {
            (activity as? AppDialogActivity)?.onBackPressed() ?: activity.finish()
        }
    }

    override fun onDestroy() {
        downloadTask?.cancel(true)
        super.onDestroy()
    }

    companion object {
        const val ACTION_UPDATE = 1L
        const val ACTION_CANCEL = 2L
    }
}
