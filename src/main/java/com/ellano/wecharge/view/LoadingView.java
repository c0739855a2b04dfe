/*
 * Inflates a loading panel and a failure panel into this layout. showLoading makes this view and
 * the loading panel visible while hiding the failure panel, and hide makes the view GONE and
 * starts a zoom-out animation on it.
 */
package com.ellano.wecharge.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.inteface.LoadingListener;

public class LoadingView extends RelativeLayout {
    private LoadingListener listener;
    ViewGroup loadingView;
    ViewGroup loadFailView;

    private Animation fadeOutAnim;

    private TextView subtitleView = null;
    private TextView titleView;


    public LoadingView(Context context) {
        super(context);
        initView(context);
        this.setBackgroundColor(getResources().getColor(R.color.white_color));
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        this.setBackgroundColor(getResources().getColor(R.color.white_color));
    }

    /**
     * Unlike the other two constructors, this one leaves the background unset.
     */
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setOnHandlerListener(LoadingListener listener){
        this.listener = listener;
    }



    /**
     * Inflating with this view as root attaches loading_view's children directly here, so the
     * lookups below find them. The animation is loaded from the application context.
     */
    private void initView(Context context) {
        fadeOutAnim = AnimationUtils.loadAnimation(MyApplication.getAppContext(), R.anim.zoom_transparent_out);
        //加载布局
        LayoutInflater.from(context).inflate(R.layout.loading_view, this);
        //绑定控件
        loadingView = (ViewGroup) findViewById(R.id.view_loading);
        titleView = (TextView) findViewById(R.id.title);
        loadFailView = (ViewGroup) findViewById(R.id.view_load_fail);
    }

    public void setLoadingTxt(String text){
        titleView.setText(text);
    }

    /**
     * 隐藏加载控件
     */
    public void hide() {
        this.setVisibility(GONE);
        startAnimation(fadeOutAnim);
    }

    /**
     * 显示加载中状态，隐藏出错控件
     */
    public void showLoading() {
        // Showing the loading state also hides any failure panel left visible from an earlier
        // state.
        this.setVisibility(VISIBLE);
        loadingView.setVisibility(VISIBLE);
        loadFailView.setVisibility(GONE);
    }

}
