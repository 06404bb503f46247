/*
 * Builds a dialog from one fixed layout with an optional header, title, message and up to two
 * buttons. The builder's setters only store values. `create()` inflates a fresh layout and fills
 * in only the parts that were set. It shows the divider only when both buttons exist, and it wires
 * each button to a listener that receives the dialog and the matching `Dialog` button constant.
 * Button taps do not close the dialog on their own, so a listener has to do that.
 */
package com.obvizo.obvizo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvizo.obvizo.R;

public class CustomDialog extends Dialog {

    /**
     * The builder always passes `R.style.Dialog` here, so a different theme needs this constructor
     * called directly.
     */
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each setter returns the builder for chaining, and calling the same setter again overwrites
     * the earlier value.
     */
    public static class CustomDialogBuilder{
        Context context;
        private OnClickListener positiveListener, negativeListener;

        /**
         * A null value means that part was never set, and `create()` then leaves it as the layout
         * defines it or hides it.
         */
        CharSequence positiveText, negativeText, title, message, header;

        public CustomDialogBuilder(Context context) {
            this.context = context;
        }

        public CustomDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }
        public CustomDialogBuilder setHeader(CharSequence header) {
            this.header = header;
            return this;
        }
        public CustomDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * The text decides whether the button appears at all, while the listener may be null.
         */
        public CustomDialogBuilder setPositiveButton(CharSequence text, OnClickListener listener) {
            this.positiveText = text;
            positiveListener = listener;
            return this;
        }

        public CustomDialogBuilder setNegativeButton(CharSequence text, OnClickListener listener) {
            this.negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog and layout. The click handlers read the builder's listener
         * fields when tapped, not when created, so setting a new listener later also changes
         * dialogs built earlier.
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context,
                    R.style.Dialog);
            // The layout is inflated without a parent and then added as content at full width and
            // wrapped height.
            View layout = inflater.inflate(R.layout.dialog_view_layout, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView tvDialogText1 = layout.findViewById(R.id.tvDialogText1);
            TextView tvDialogText2 = layout.findViewById(R.id.tvDialogText2);
            TextView tvDialogText3 = layout.findViewById(R.id.tvDialogText3);
            TextView btn1 = layout.findViewById(R.id.btn1);
            TextView btn2 = layout.findViewById(R.id.btn2);
            View viewLine1 = layout.findViewById(R.id.viewDiving);
            // Only header and message are switched to visible here; the title text is set but its
            // visibility stays as the layout has it.
            if(header != null) {
                tvDialogText1.setVisibility(View.VISIBLE);
                tvDialogText1.setText(header);
            }
            if(title != null) {
                tvDialogText2.setText(title);
            }
            if(message != null) {
                tvDialogText3.setText(message);
                tvDialogText3.setVisibility(View.VISIBLE);
            }
            // The divider only separates two buttons: with just a positive button set, it is
            // `GONE`.
            if(positiveText != null && negativeText != null)
                viewLine1.setVisibility(View.VISIBLE);
            else
                viewLine1.setVisibility(View.GONE);
            // set the confirm button
            if (positiveText != null) {
                btn1.setVisibility(View.VISIBLE);
                btn1.setText(positiveText);
                // With text but no listener, the button shows yet has no click handler.
                if(positiveListener != null)
                    btn1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The listener gets this dialog and `BUTTON_POSITIVE`, matching the
                            // standard `DialogInterface.OnClickListener` contract.
                            positiveListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                        }
                    });
            } else {
                // if no confirm button just set the visibility to GONE
                btn1.setVisibility(View.GONE);
            }
            // set the cancel button
            if (negativeText != null) {
                btn2.setVisibility(View.VISIBLE);
                btn2.setText(negativeText);
                if(negativeListener != null)
                    btn2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
                        }
                    });
            } else {
                // if no cancel button just set the visibility to GONE
                btn2.setVisibility(View.GONE);
            }
            // Back key and outside taps cannot close the dialog, leaving the button listeners as
            // the way out.
            dialog.setCancelable(false);

            return dialog;
        }
    }
}
