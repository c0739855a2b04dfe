package com.ellano.wecharge.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * One shared Toast is built from the application context of the first context passed, so it
     * keeps no activity alive. Later calls only swap its text, so
     * a new message replaces the visible one instead of queueing.
     */
    public static Toast toast;

    public static void showToast(Context context, String message) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

}
