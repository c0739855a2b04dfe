package com.ellano.wecharge.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * One shared Toast is built from the first context passed. Later calls only swap its text, so
     * a new message replaces the visible one instead of queueing.
     */
    public static Toast toast;

    public static void showToast(Context context, String message) {
        if (toast == null) {
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

}
