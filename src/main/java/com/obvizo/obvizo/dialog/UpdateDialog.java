/*
 * Shows an app-update prompt with the version and release notes, starts the update through a
 * confirm listener, and then displays download progress. Progress arrives as String events on the
 * default EventBus. The dialog subscribes in `onCreate` and unsubscribes in `dismiss` and
 * `cancel`. `create()` links the builder to the dialog with `setBuilder`, so `onProgress` can push
 * each value into the bar and text views the builder holds. The close icon either exits the app,
 * when the version is forced, or just closes the dialog.
 */
package com.obvizo.obvizo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseActivity;
import com.obvizo.obvizo.model.Version;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 升级对话框
 */

public class UpdateDialog extends Dialog {
    /**
     * `builder` is set by `create()`; until then `onProgress` ignores events.
     */
    UpdateDialogBuilder builder;

    public UpdateDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setBuilder(UpdateDialogBuilder b) {
        builder = b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens when the dialog is first created, and unregistration is paired in
        // both `dismiss` and `cancel`.
        EventBus.getDefault().register(this);
    }

    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    @Override
    public void cancel() {
        EventBus.getDefault().unregister(this);
        super.cancel();
    }

    /**
     * Every String posted to the default bus arrives here on the main thread. Text that does not
     * parse counts as 0. For "45" the bar moves to 45 and the text ends in "45%". For "99" the
     * view updates to 99 and then the dialog dismisses itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(String progress) {
        if (builder != null) {
            int p = 0;
            try {
                p = Integer.parseInt(progress);
            } catch (Exception e) {
            }
            builder.updateProgress(p);
            if ("99".equals(progress))
                dismiss();
        }
    }

    /**
     * `progressBar` and `progressText` are kept from `create()` so `updateProgress` can reach them
     * after the dialog is built.
     */
    public static class UpdateDialogBuilder {
        Context context;
        Version version;
        ProgressBar progressBar;
        TextView progressText;
        private OnClickListener confirmListener;

        public UpdateDialogBuilder(Context context) {
            this.context = context;
        }

        public UpdateDialogBuilder setConfirmListener(OnClickListener listener) {
            confirmListener = listener;
            return this;
        }

        public UpdateDialogBuilder setVersion(Version v) {
            version = v;
            return this;
        }

        /**
         * Before `create()` runs, both views are null and this does nothing.
         */
        public void updateProgress(int progress) {
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
            if (progressText != null) {
                progressText.setText("已下载" + progress + "%");
            }
        }

        public UpdateDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final UpdateDialog dialog = new UpdateDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_update_app, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView tvVersion = layout.findViewById(R.id.tvVersion);
            TextView tvVersionInfo = layout.findViewById(R.id.tvVersionInfo);
            TextView btnUpdate = layout.findViewById(R.id.btnUpdate);
            ImageView ivClose = layout.findViewById(R.id.ivClose);
            progressBar = layout.findViewById(R.id.progressBar);
            progressText = layout.findViewById(R.id.tvProgress);

            // Without a version, the texts stay as the layout has them and the update button gets
            // no click handler.
            if (version != null) {
                tvVersion.setText(version.clien_version + " 版本");
                // The notes may contain a literal backslash followed by n, which is turned into a
                // real line break here.
                tvVersionInfo.setText(version.explain.replace("\\n", "\n"));
                // set the confirm button
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    // After notifying the listener, the update button is hidden so it cannot be
                    // pressed again, and the progress views are shown in its place.
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                        v.setVisibility(View.GONE);
                        progressText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
            }

            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A `force` value of "1" exits the whole app through `BaseActivity`, so the
                    // context must be a `BaseActivity`; any other value, or no version, just
                    // closes the dialog.
                    if(version != null && "1".equals(version.force)) {
                        ((BaseActivity)context).appManager.exitApp();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            // Back key and outside taps cannot close the dialog, leaving the close icon or a "99"
            // progress event.
            dialog.setCancelable(false);
            dialog.setBuilder(this);
            return dialog;
        }
    }
}
