/*
 * Helpers that build and show support-library AlertDialogs and Alerter error banners. Each dialog
 * method makes the same theme choice: the device default light alert theme on Lollipop and later,
 * otherwise the builder's default. The showMessage overloads differ only in which buttons, labels
 * and cancel behaviour they set, and each calls show() itself. dialogBuilder stops before that
 * step and leaves showing to the caller.
 */
package com.miverex.wso2.uitls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.tapadoo.alerter.Alerter;
import com.miverex.wso2.R;

public class DialogManager {

    /**
     * Returns a builder that is configured but not shown, with only title and message set, so
     * callers can add buttons and must then call show() or create() themselves.
     */
    public static android.support.v7.app.AlertDialog.Builder dialogBuilder(String title, String message, Context context) {
        android.support.v7.app.AlertDialog.Builder builder;
        // The explicit theme is applied only from API 21 on; older devices fall back to the theme
        // of the given context.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.support.v7.app.AlertDialog.Builder(context,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new android.support.v7.app.AlertDialog.Builder(context);
        }
        return builder
                .setTitle(title)
                .setMessage(message);
    }

    public static android.support.v7.app.AlertDialog showMessage(String title, String message) {
        // Delegates with the application context and a null listener, so tapping OK just dismisses
        // the dialog without any callback.
        return showMessage(title, message, WSO2Application.getAppContext(), null);
    }

    public static android.support.v7.app.AlertDialog showMessage(final String title, final String message,
                                                                 Context context, DialogInterface.OnClickListener listenter) {
        android.support.v7.app.AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.support.v7.app.AlertDialog.Builder(context,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new android.support.v7.app.AlertDialog.Builder(context);
        }
        // This overload is always cancelable, and its OK label comes from a string resource rather
        // than a parameter.
        builder.setCancelable(true);
        builder.setPositiveButton(context.getText(R.string.ok), listenter);
        return builder.setTitle(title).setMessage(message).show();
    }

    public static android.support.v7.app.AlertDialog showMessage(final String title, final String message,
                                                                 String okButtonTxt,
                                                                 Context context, Boolean cancelable,
                                                                 DialogInterface.OnClickListener listenter) {
        android.support.v7.app.AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.support.v7.app.AlertDialog.Builder(context,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new android.support.v7.app.AlertDialog.Builder(context);
        }
        // cancelable is a boxed Boolean passed to a primitive parameter, so a null value throws
        // NullPointerException when it is unboxed.
        builder.setCancelable(cancelable);
        builder.setPositiveButton(okButtonTxt, listenter);
        return builder.setTitle(title).setMessage(message).show();
    }

    public static android.support.v7.app.AlertDialog showMessage(String title, String message,
                                                                 String yesBtn, String noBtn, Context context,
                                                                 Boolean cancelable,
                                                                 DialogInterface.OnClickListener listenterYes,
                                                                 DialogInterface.OnClickListener listenerNo) {
        android.support.v7.app.AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.support.v7.app.AlertDialog.Builder(context,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new android.support.v7.app.AlertDialog.Builder(context);
        }
        builder.setCancelable(cancelable);
        builder.setPositiveButton(yesBtn, listenterYes);
        // Either listener may be null; the button then still dismisses the dialog, but no callback
        // runs.
        builder.setNegativeButton(noBtn, listenerNo);
        return builder.setTitle(title).setMessage(message).show();
    }

    /**
     * Shows a banner for 1000 ms with the error colour as background; title and message are string
     * resource ids, not text.
     */
    public static void showErrorAlerter(int title, int message, Activity activity) {

        Alerter.create(activity)
                .setTitle(title)
                .setText(message)
                .setDuration(1000)
                .setBackgroundColorRes(R.color.error)
                .show();
    }

}
