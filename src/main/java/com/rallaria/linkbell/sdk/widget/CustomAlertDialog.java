/*
 * A Builder collects the texts, an optional custom view and the button listeners. create then
 * loads one layout and fills it in: title and message rows hide when they are unset, the custom
 * view goes into a frame, and each button is either wired or hidden. Nothing appears until the
 * caller shows the returned dialog.
 */
package com.rallaria.linkbell.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;

/**
 * The app's alert dialog: a title, a message or a custom view, and up to two buttons. A button is
 * shown only when its listener is set; the listener dismisses the dialog itself.
 */
public class CustomAlertDialog extends Dialog {
    public CustomAlertDialog(Context context) {
        // The style comes from the SDK's resources and gives every dialog of this kind the same
        // look.
        super(context, R.style.CustomAlertDialogStyle);
    }

    public static class Builder {
        private final Context mContext;
        private String mTitle;
        private String mMessage;
        private View mContentView;
        private String mPositiveText;
        private String mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The resource id is resolved right away through the builder's context.
         */
        public Builder setTitle(int title) {
            return setTitle(mContext.getString(title));
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int message) {
            return setMessage(mContext.getString(message));
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setContentView(View view) {
            mContentView = view;
            return this;
        }

        /**
         * The text is resolved now, but the button only appears if the listener is not null.
         */
        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            mPositiveText = mContext.getString(text);
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            mNegativeText = mContext.getString(text);
            mNegativeListener = listener;
            return this;
        }

        public CustomAlertDialog create() {
            final CustomAlertDialog dialog = new CustomAlertDialog(mContext);
            // The layout must be set first, because the findViewById calls below look inside it.
            dialog.setContentView(R.layout.custom_alert_dialog);

            TextView title = dialog.findViewById(R.id.tv_custom_alert_dialog_title);
            title.setText(mTitle);
            // Only null hides the row; an empty string still shows an empty title.
            title.setVisibility(mTitle == null ? View.GONE : View.VISIBLE);

            TextView message = dialog.findViewById(R.id.tv_custom_alert_dialog_message);
            message.setText(mMessage);
            message.setVisibility(mMessage == null ? View.GONE : View.VISIBLE);

            if (mContentView != null) {
                ((FrameLayout) dialog.findViewById(R.id.layout_custom_alert_dialog_content)).addView(mContentView);
            }

            // Both buttons go through setButton, so each one is shown or hidden on its own.
            setButton(dialog, (Button) dialog.findViewById(R.id.btn_custom_alert_dialog_positive), mPositiveText,
                    mPositiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, (Button) dialog.findViewById(R.id.btn_custom_alert_dialog_negative), mNegativeText,
                    mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        /**
         * The listener receives this dialog and which, for example BUTTON_NEGATIVE. A button with
         * text but no listener stays hidden.
         */
        private static void setButton(final CustomAlertDialog dialog, Button button, String text,
                                      final DialogInterface.OnClickListener listener, final int which) {
            if (listener == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(v -> listener.onClick(dialog, which));
        }
    }
}
