/*
 * Gives every screen shared fields set in onCreate, and helpers that report page views and clicks
 * through one StatsReporter per screen. Each report fills the tracker's fields, sends them, then
 * resets the tracker so the next report starts empty. Permission results are reduced to granted or
 * refused for the whole request. They then go to empty hooks, chosen by outcome, that subclasses
 * override, and the request code is passed along.
 */
package com.ellano.wecharge.base;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ellano.wecharge.common.StatsReporter;

/**
 * Base of every screen: context fields, the support FragmentManager, the page tracker (page views
 * and clicks posted by StatsReporter) and the permission result hooks.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Both point at this activity; they are set in onCreate and are null before it runs.
     */
    protected Context context;
    protected Context activityContext;
    /** Request code of the permissions asked for by the splash screen. */
    protected int requestCode = 11;
    /** Request code of the location permissions asked for by the connect flow. */
    protected int permissionRequestCode = 12;
    /**
     * Not created here; subclasses assign and show it.
     */
    protected Dialog loadingDialog;
    protected FragmentManager fragmentManager;
    protected StatsReporter pageTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activityContext = this;
        fragmentManager = getSupportFragmentManager();
        pageTracker = new StatsReporter(this);
    }

    /**
     * Reports a page view of this page (id and name), with the referrer set on pageTracker.
     */
    protected void reportPageView(String pageId, String pageName) {
        // Null status id and name, so the view is reported with no status.
        reportPageEvent(pageId, pageName, null, null);
    }

    /**
     * Reports a page view of this page with a status (id and text).
     */
    protected void reportPageEvent(String pageId, String pageName, String statusId, String statusName) {
        pageTracker.setPageId(pageId);
        pageTracker.setPageName(pageName);
        pageTracker.setStatusId(statusId);
        pageTracker.setStatusName(statusName);
        pageTracker.submit();
        // Reset after each submit so fields of one report never leak into the next, for example a
        // status left from an earlier call.
        pageTracker.reset();
    }

    protected void reportClick(String eventId, String eventName) {
        reportClickDetail(eventId, eventName, null, null);
    }

    /**
     * Reports a click event with a status and a text.
     */
    protected void reportClickDetail(String eventId, String eventName, String status, String body) {
        pageTracker.setEventId(eventId);
        pageTracker.setEvent(eventName);
        pageTracker.setEventType("click");
        pageTracker.setEventStatus(status);
        // The body text is stored in the status-name field of the tracker.
        pageTracker.setStatusName(body);
        // Device details are added only for events; page views go through submit without this
        // call.
        pageTracker.initDeviceInfo();
        pageTracker.postEventView();
        pageTracker.reset();
    }

    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Either may be missing, e.g. when no view has focus, and the call is then skipped.
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as refused; Android gives empty arrays when the request is
        // interrupted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        // All three granted hooks run, in this order, for every request code, so an override must
        // check requestCode to act only on its own request.
        if (granted) {
            onPermissionsGranted(requestCode);
            launchCamera(requestCode);
            onRefreshPage(requestCode);
        } else {
            // A single refused permission is enough to take this branch.
            onPermissionsDenied(requestCode);
            onClearPage(requestCode);
        }
    }

    /** All permissions of the request were granted. */
    protected void onPermissionsGranted(int requestCode) {
    }

    /** At least one permission of the request was refused. */
    protected void onPermissionsDenied(int requestCode) {
    }

    /** The camera permissions of this request were granted: open the camera. */
    protected void launchCamera(int requestCode) {
    }

    /** The permissions a page asked for with this request code were granted: reload it. */
    protected void onRefreshPage(int requestCode) {
    }

    /** The permissions a page asked for with this request code were refused. */
    protected void onClearPage(int requestCode) {
    }
}
