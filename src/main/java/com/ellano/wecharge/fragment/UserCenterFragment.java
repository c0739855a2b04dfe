/*
 * Builds the user-center screen. It inflates the layout, fills the inherited statisticsInfo with
 * this page's and the referring page's identifiers, and shows the mobile number from the
 * GSUserInfoEntity singleton with its middle four digits masked. It also makes the order row and
 * the about row report a click and then open their activities. onCreateView has to run before
 * updateMobileText, because that method writes into the TextView that initViews looks up.
 */
package com.ellano.wecharge.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellano.wecharge.Entity.GSUserInfoEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.activity.GSAboutActivity;
import com.ellano.wecharge.activity.GSOrderListActivity;
import com.ellano.wecharge.base.BaseFragment;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.view.CircleImageView;

/**
 * 用户中心
 */
public class UserCenterFragment extends BaseFragment {
    private CircleImageView avatarView;
    private TextView mobileView;
    private RelativeLayout orderLayout;
    private RelativeLayout aboutLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null parent means the root's layout params are not resolved against
        // container; rootView is the inherited field that initViews searches.
        rootView = inflater.inflate(R.layout.activity_map_menu, null);
        statisticsInfo.setReferPageId("1001");
        statisticsInfo.setReferPageName("index");
        // The same page id and name are passed as refer_page_id and refer_page_name when the order
        // list is opened, so that screen can attribute its visit to this one.
        statisticsInfo.setPageId("1023");
        statisticsInfo.setPageName("UserCenter");
        initViews();
        return rootView;
    }

    private void initViews() {
        avatarView = (CircleImageView) rootView.findViewById(R.id.user_photo);
        mobileView = (TextView) rootView.findViewById(R.id.user_name);
        orderLayout = (RelativeLayout) rootView.findViewById(R.id.order_layout);
        aboutLayout = (RelativeLayout) rootView.findViewById(R.id.about_layout);
        // Logs true when no user entity exists yet.
        LogUtils.info("ak", "getInstance:" + (null == GSUserInfoEntity.getInstance()));
        updateMobileText();
        avatarView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }

        });
        // The click is reported before the activity starts, and this page's identifiers travel as
        // referrer extras.
        orderLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reportClick("1043", "UserCenter_OrderList");
                Intent i = new Intent(getActivity(), GSOrderListActivity.class);
                i.putExtra("refer_page_id", "1023");
                i.putExtra("refer_page_name", "UserCenter");
                startActivity(i);
            }
        });
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GSAboutActivity.class);
                reportClick("1044", "UserCenter_AboutUs");
                startActivity(intent);
            }
        });

    }

    /**
     * 显示中间四位打码的手机号
     */
    public void updateMobileText() {
        // Starts empty, so with no user entity the text view is cleared rather than keeping an old
        // number.
        String mobile = "";
        if (null != GSUserInfoEntity.getInstance()) {
            mobile = GSUserInfoEntity.getInstance().getMobile();
        }
        // Any run of three, four and four digits is masked: for example "13812345678" becomes
        // "138****5678", while a string with fewer than 11 consecutive digits finds no match and
        // is shown as is.
        mobile = mobile.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        mobileView.setText(mobile);
    }

}
