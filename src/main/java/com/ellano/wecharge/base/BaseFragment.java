/*
 * Base for fragments. It captures the host activity on attach and returns the root view a subclass
 * builds. It reports page views and events through one StatsReporter kept for the fragment's life,
 * resetting it after each report.
 */
package com.ellano.wecharge.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellano.wecharge.common.StatsReporter;

/**
 * Base of the app's fragments: the host activity, the root view, a progress dialog, the
 * statistics tracker (posted by StatsReporter) and the back-key hook.
 */
public class BaseFragment extends Fragment {

    protected Activity activity;
    protected View rootView;
    protected Dialog progressDialog;
    protected StatsReporter statisticsInfo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        // Created once; a fragment attached again to a new host keeps the tracker built with the
        // first context.
        if (statisticsInfo == null) {
            statisticsInfo = new StatsReporter(context);
        }
    }

    /**
     * Subclasses set rootView (before or after this call); it is kept as it is.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null when the subclass has not set rootView, which leaves the fragment without a
        // view.
        return rootView;
    }

    /**
     * Key events forwarded by the host; true when handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected void reportPageView(String pageId, String pageName) {
        statisticsInfo.setPageId(pageId);
        statisticsInfo.setPageName(pageName);
        // Unlike BaseActivity.reportPageEvent, no status fields are set here. The reset after each
        // report is what keeps them empty.
        statisticsInfo.submit();
        statisticsInfo.reset();
    }

    protected void reportClick(String eventId, String eventName) {
        // Status and body are null for plain clicks.
        reportEvent(eventId, eventName, "click", null, null);
    }

    protected void reportEvent(String eventId, String event, String eventType, String eventStatus, String body) {
        statisticsInfo.setEventId(eventId);
        statisticsInfo.setEvent(event);
        statisticsInfo.setEventType(eventType);
        statisticsInfo.setEventStatus(eventStatus);
        statisticsInfo.setStatusName(body);
        statisticsInfo.initDeviceInfo();
        statisticsInfo.postEventView();
        statisticsInfo.reset();
    }
}
