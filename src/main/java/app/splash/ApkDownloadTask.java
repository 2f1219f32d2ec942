/*
 * Downloads a file over OkHttp on a background thread into the path held by filePathRef and shows
 * the progress as a percentage on the fragment's progress bar and text. It then opens the system
 * package installer for that file. doInBackground registers the task on the fragment, streams the
 * body in 4 KB chunks and returns TRUE only when the stream reached its end and matched any
 * declared length; otherwise it deletes the partial file. Afterwards onPostExecute, on the UI
 * thread, either launches the installer or shows a failure message. onCancelled marks the task as
 * cancelled and aborts the HTTP call stored in downloadCall.
 */
package app.splash;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.sbox.leanback.trezorx.ui.AppDialogFragment;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONException;

/**
 * AsyncTask is used as a raw type, so params, progress values and the result arrive as Object and
 * are cast inside each callback.
 */
public final class ApkDownloadTask extends AsyncTask {
    /**
     * Supplies the offer JSON, the progress and status views, and the Activity that launches the
     * installer; it also gets a reference back to this task.
     */
    public final AppDialogFragment fragment;
    /**
     * Stored so that onCancelled can abort the blocking execute() or body read from the UI thread.
     */
    public Call downloadCall = null;
    /**
     * Set by onCancelled; onPostExecute checks it and does nothing once it is true.
     */
    public boolean cancelled = false;
    /**
     * The path is read from the shared ref each time it is needed, so the file written and the
     * file handed to the installer are the same one.
     */
    public final ObjectRef<String> filePathRef;
    public final String url;

    @Override // android.os.AsyncTask
    public void onProgressUpdate(Object[] progress) {
        // doInBackground always publishes a pair: bytes written so far, then the total size.
        Long[] values = (Long[]) progress;
        Intrinsics.checkNotNullParameter(values, "values");
        try {
            Long done = values[0];
            Intrinsics.checkNotNull(done);
            // Multiplying before dividing keeps integer precision: 2048 of 8192 bytes gives 204800
            // / 8192 = 25.
            long scaled = done.longValue() * 100;
            Long total = values[1];
            Intrinsics.checkNotNull(total);
            // An unknown length (contentLength -1) or a zero total leaves the bar at 0 instead of
            // dividing by it.
            long percent = total.longValue() > 0 ? scaled / total.longValue() : 0;
            ProgressBar progressBar = this.fragment.progressBar;
            Intrinsics.checkNotNull(progressBar);
            progressBar.setProgress((int) percent);
            TextView textView = this.fragment.progressText;
            Intrinsics.checkNotNull(textView);
            // Produces text such as "25 %".
            String format = String.format("%d %%", Arrays.copyOf(new Object[]{Long.valueOf(percent)}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
            textView.setText(format);
        } catch (Exception e) {
        }
    }

    @Override // android.os.AsyncTask
    public Object doInBackground(Object[] params) {
        // The cast throws ClassCastException if the task was started with anything other than a
        // Void array.
        Intrinsics.checkNotNullParameter((Void[]) params, "voids");
        boolean downloadSucceeded = false;
        AppDialogFragment appDialogFragment = this.fragment;
        // Registers this task on the fragment before any network work, so the fragment holds it
        // while the download runs.
        appDialogFragment.downloadTask = this;
        this.cancelled = false;
        if (this.fragment.offer.has("offerDl")) {
            try {
                String dl = this.fragment.offer.getString("offerDl");
                Intrinsics.areEqual(dl, "drb");
            } catch (JSONException e) {
            }
        }
        // A new client is built for each download, and the call blocks this worker thread.
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(this.url);
        requestBuilder.method("GET", null);
        Call call = client.newCall(requestBuilder.build());
        this.downloadCall = call;
        Intrinsics.checkNotNull(call);
        // try-with-resources closes the response and its body on every return path.
        try (Response response = call.execute()) {
            // Only 200 and 201 are accepted; any other status returns FALSE without creating the
            // file.
            if (response.code() == 200 || response.code() == 201) {
                ResponseBody responseBody = response.body();
                Intrinsics.checkNotNull(responseBody);
                InputStream inputStream = responseBody.byteStream();
                byte[] data = new byte[4096];
                ResponseBody responseBody2 = response.body();
                Intrinsics.checkNotNull(responseBody2);
                // contentLength is -1 when the server does not declare a length; the final size
                // check below is then skipped.
                long totalSize = responseBody2.contentLength();
                File f = new File(this.filePathRef.element);
                // Creates or truncates the target file; if it cannot be opened, the IOException is
                // caught by the outer handler and returns FALSE.
                FileOutputStream fos = new FileOutputStream(f);
                long downloaded = 0;
                try {
                    publishProgress(new Long[]{downloaded, totalSize});
                    while (true) {
                        int bytesRead = inputStream.read(data);
                        if (bytesRead == -1) {
                            // Only reaching end-of-stream counts as success; the cancel break
                            // below leaves the flag false, so the file is deleted.
                            downloadSucceeded = true;
                            break;
                        }
                        fos.write(data, 0, bytesRead);
                        downloaded += bytesRead;
                        publishProgress(new Long[]{downloaded, totalSize});
                        // Checked after each chunk, so a cancellation stops the loop after at most
                        // one more 4 KB write.
                        if (isCancelled()) {
                            break;
                        }
                    }
                    fos.flush();
                } catch (IOException e) {
                    // The finally block deletes the partial file even if close itself throws.
                    try {
                        fos.close();
                    } finally {
                        f.delete();
                    }
                    return Boolean.FALSE;
                }
                fos.close();
                // For example, a declared 8192 bytes with only 6000 received deletes the file and
                // returns FALSE.
                if (!downloadSucceeded || (totalSize >= 0 && downloaded != totalSize)) {
                    f.delete();
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } catch (IOException e2) {
            return Boolean.FALSE;
        }
    }

    @Override // android.os.AsyncTask
    public void onCancelled(Object o) {
        Boolean result = (Boolean) o;
        // AsyncTask calls this instead of onPostExecute once the task is cancelled.
        super.onCancelled(result);
        this.cancelled = true;
        Call call = this.downloadCall;
        Intrinsics.checkNotNull(call);
        // Cancelling the call makes a pending read in doInBackground fail, which ends that method
        // through its IOException path.
        call.cancel();
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(Object o) {
        Boolean result = (Boolean) o;
        super.onPostExecute(result);
        // Skipped when cancelled or when the fragment is no longer attached to an Activity.
        if (!this.cancelled && this.fragment.getActivity() != null) {
            Intrinsics.checkNotNull(result);
            if (result.booleanValue() && !this.cancelled) {
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        Activity activity = this.fragment.getActivity();
                        String authority = Intrinsics.stringPlus(this.fragment.getActivity().getPackageName(), ".provider");
                        File apkFile = new File(this.filePathRef.element);
                        Uri contentUri = FileProvider.getUriForFile(activity, authority, apkFile);
                        Intent promptInstall = new Intent("android.intent.action.VIEW");
                        promptInstall.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        promptInstall.addFlags(268435456);
                        promptInstall.addFlags(1);
                        this.fragment.getActivity().startActivity(promptInstall);
                    } else {
                        Intent promptInstall2 = new Intent("android.intent.action.VIEW");
                        promptInstall2.setDataAndType(Uri.fromFile(new File(this.filePathRef.element)), "application/vnd.android.package-archive");
                        promptInstall2.addFlags(268435456);
                        this.fragment.getActivity().startActivity(promptInstall2);
                    }
                } catch (Exception e) {
                    // If building or starting the intent fails, an explicit intent to the platform
                    // package installer activity with a file URI is tried, and any failure there
                    // is ignored.
                    Intent promptInstall3 = new Intent("android.intent.action.VIEW");
                    promptInstall3.setDataAndType(Uri.fromFile(new File(this.filePathRef.element)), "application/vnd.android.package-archive");
                    promptInstall3.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
                    promptInstall3.addFlags(268435456);
                    try {
                        this.fragment.getActivity().startActivity(promptInstall3);
                    } catch (Exception e2) {
                    }
                }
            } else {
                // Reached when the download returned FALSE while still attached and not cancelled.
                TextView textView = this.fragment.statusText;
                Intrinsics.checkNotNull(textView);
                textView.setText("Download Fail!!");
            }
        }
    }

    public ApkDownloadTask(AppDialogFragment fragment, String url, ObjectRef<String> filePathRef) {
        this.fragment = fragment;
        this.url = url;
        this.filePathRef = filePathRef;
    }
}
