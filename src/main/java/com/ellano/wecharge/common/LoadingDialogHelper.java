/*
 * Builds a cancelable progress dialog, not yet shown, from the dialogProgress style and progress
 * layout, asking for garbage collection first.
 */
package com.ellano.wecharge.common;

import android.app.Dialog;
import android.content.Context;

import com.ellano.wecharge.R;

public class LoadingDialogHelper {

    public static Dialog createProgressDialog(Context context) {
        System.gc();
        Dialog progress = new Dialog(context, R.style.dialogProgress);
        progress.setContentView(R.layout.dialog_progress);
        progress.setCancelable(true);
        return progress;
    }

}
