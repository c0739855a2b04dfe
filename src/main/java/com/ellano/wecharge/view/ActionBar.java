/*
 * Custom title bar that inflates R.layout.actionbar, with a home area on one side, an action area
 * on the other and a title area between them. The attribute constructor applies its styled
 * attributes through the same setters callers use at runtime, and each slot's setters switch
 * between a text form and an image form. After the first layout, two one-shot listeners record the
 * widths of the side areas and give the title area whatever screen width remains. A touch released
 * on the home area runs the home listener, a fragment back step or an activity finish; a touch
 * released on the action area runs only the action listener.
 */
package com.ellano.wecharge.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.base.BaseFragment;

/**
 * 标题栏
 */
public class ActionBar extends RelativeLayout implements View.OnTouchListener {

    private RelativeLayout homeLayout;
    private RelativeLayout actionLayout;
    private RelativeLayout titleLayout;
    private TextView titleView;
    private ImageView titleIcon;
    private TextView homeTextView;
    private ImageView homeIcon;
    private TextView actionTextView;
    private ImageView actionIcon;
    /**
     * Pixel widths of the side areas, captured by the one-shot layout listeners; 0 means not yet
     * measured.
     */
    int homeWidth;
    int actionWidth;
    /**
     * Full display width from the default display, not this view's own width.
     */
    int screenWidth;
    /**
     * Set through setFragment, and used only when home is tapped with no home listener, to pass
     * the back press to a BaseFragment.
     */
    private Fragment fragment;

    /**
     * Last icon passed to setHomeDrawable, 0 until one is set; getHomeDrawableResId returns it.
     */
    private int homeDrawableResId;
    private OnClickListener homeClickListener;
    private OnClickListener actionClickListener;
    /**
     * Text colours applied by the title and action setters. They stay 0 with the one-argument
     * constructor, and actionColor is read from attrs only when applyActionAttrs is true.
     */
    int titleColor;
    int actionColor;

    public ActionBar(Context context) {
        super(context);
        initViews(context);
    }

    public ActionBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
        String title = typedArray.getString(R.styleable.ActionBar_barTitle);
        // Read before setTitle runs, because setTitle applies the current titleColor to the text.
        titleColor = typedArray.getColor(R.styleable.ActionBar_titleColor, context.getResources().getColor(android.R.color.white));
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        boolean showHome = typedArray.getBoolean(R.styleable.ActionBar_showHome, true);
        setShowHome(showHome);
        // Defaults to true; when false, actionImage, actionText and actionColor are skipped, but
        // showAction still applies.
        boolean applyActionAttrs = typedArray.getBoolean(R.styleable.ActionBar_applyActionAttrs, true);
        boolean showAction = typedArray.getBoolean(R.styleable.ActionBar_showAction, false);
        setShowAction(showAction);
        if (applyActionAttrs) {
            int actionImage = typedArray.getResourceId(R.styleable.ActionBar_actionImage, 0);
            if (actionImage != 0) {
                setActionDrawable(actionImage);
            }
            String actionText = typedArray.getString(R.styleable.ActionBar_actionText);
            // Read before setActionTitle, which applies actionColor to the action text.
            actionColor = typedArray.getColor(R.styleable.ActionBar_actionColor, context.getResources().getColor(android.R.color.white));
            if (!TextUtils.isEmpty(actionText)) {
                setActionTitle(actionText);
            }
        }
        // The home icon is set only if showHome left the area visible; R.mipmap.icon_back is the
        // default icon.
        if (homeLayout.getVisibility() == VISIBLE) {
            int homeImage = typedArray.getResourceId(R.styleable.ActionBar_homeImage, R.mipmap.icon_back);
            setHomeDrawable(homeImage);
        }
        // The attribute is read as a string and passed to Color.parseColor, so it must be a colour
        // string such as "#RRGGBB"; a string parseColor cannot read makes it throw
        // IllegalArgumentException.
        String backColor = typedArray.getString(R.styleable.ActionBar_barBackground);
        if (TextUtils.isEmpty(backColor)) {
            setBackgroundColor(Color.parseColor("#585858"));
        } else {
            setBackgroundColor(Color.parseColor(backColor));
        }
        typedArray.recycle();
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.actionbar, this);
        homeLayout = (RelativeLayout) findViewById(R.id.btnHome_lay);
        actionLayout = (RelativeLayout) findViewById(R.id.btnAction_lay);
        titleLayout = (RelativeLayout) findViewById(R.id.title_lay);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleIcon = (ImageView) findViewById(R.id.imgTitle);
        homeTextView = (TextView) findViewById(R.id.txtHome);
        homeIcon = (ImageView) findViewById(R.id.btnHome);
        actionTextView = (TextView) findViewById(R.id.txtAction);
        actionIcon = (ImageView) findViewById(R.id.btnAction);
        homeLayout.setOnTouchListener(this);
        actionLayout.setOnTouchListener(this);
        // Screen width in pixels, captured once during construction.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // 两侧按钮区域都测量完后，标题宽度取屏幕剩余宽度
        ViewTreeObserver vtoh = homeLayout.getViewTreeObserver();
        // Whichever listener fires second finds the other width nonzero and sizes the title; for
        // example, home 120 px and action 120 px on a 1080 px screen give an 840 px title area.
        // Each listener removes itself after its first call, so if either area measures 0 the
        // title width is never set.
        vtoh.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                homeWidth = homeLayout.getWidth();
                if (actionWidth != 0) {
                    updateTitleWidth();
                }
                homeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        ViewTreeObserver vtoa = actionLayout.getViewTreeObserver();
        vtoa.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                actionWidth = actionLayout.getWidth();
                if (homeWidth != 0) {
                    updateTitleWidth();
                }
                actionLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void updateTitleWidth() {
        RelativeLayout.LayoutParams titleParams = (LayoutParams) titleLayout.getLayoutParams();
        titleParams.width = screenWidth - homeWidth - actionWidth;
        titleLayout.setLayoutParams(titleParams);
    }

    public int getHomeDrawableResId() {
        return homeDrawableResId;
    }

    public void setOnClickHomeListener(OnClickListener listener) {
        this.homeClickListener = listener;
    }

    public void setOnClickActionListener(OnClickListener listener) {
        this.actionClickListener = listener;

    }

    /**
     * 返回设置为true，设置为false则不显示返回按钮，默认true
     */
    public void setShowHome(boolean setShow) {
        // INVISIBLE, not GONE, so a hidden area keeps its space and the measured widths still
        // include it.
        homeLayout.setVisibility(setShow ? VISIBLE : INVISIBLE);
    }

    public void setShowAction(boolean setShow) {
        actionLayout.setVisibility(setShow ? VISIBLE : INVISIBLE);
    }

    /**
     * Switches the title slot to its text form and hides the icon; the two setTitle overloads
     * differ only in taking a string or a resource id.
     */
    public void setTitle(String title) {
        titleIcon.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
        titleView.setTextColor(titleColor);

    }

    public void setTitle(int titleId) {
        titleIcon.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
        titleView.setText(titleId);
        titleView.setTextColor(titleColor);
    }

    public void setTitleDrawAble(int iconId) {
        titleIcon.setVisibility(VISIBLE);
        titleView.setVisibility(GONE);
        titleIcon.setImageResource(iconId);
    }

    public void setHomeTitle(String title) {
        homeIcon.setVisibility(GONE);
        homeTextView.setVisibility(VISIBLE);
        homeTextView.setText(title);
    }

    /**
     * Also records iconId for getHomeDrawableResId; setHomeTitle hides the icon but leaves the
     * recorded id unchanged.
     */
    public void setHomeDrawable(int iconId) {
        homeIcon.setVisibility(VISIBLE);
        homeTextView.setVisibility(GONE);
        homeIcon.setImageResource(iconId);
        homeDrawableResId = iconId;
    }

    public void setActionTitle(String title) {
        actionIcon.setVisibility(GONE);
        actionTextView.setVisibility(VISIBLE);
        actionTextView.setText(title);
        actionTextView.setTextColor(actionColor);
    }

    public void setActionTitle(int title) {
        actionIcon.setVisibility(GONE);
        actionTextView.setVisibility(VISIBLE);
        actionTextView.setText(title);
        actionTextView.setTextColor(actionColor);
    }

    public void setActionDrawable(int iconId) {
        actionIcon.setVisibility(VISIBLE);
        actionTextView.setVisibility(GONE);
        actionIcon.setImageResource(iconId);
    }

    public TextView getTitleView() {
        if (titleView != null)
            return titleView;
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Only ACTION_UP does anything, so a press acts once, on release; returning false leaves
        // the event to the normal touch handling.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                if (v == homeLayout) {
                    if (homeClickListener != null) {
                        homeClickListener.onClick(v);
                    } else if (fragment != null && fragment instanceof BaseFragment && fragment.getFragmentManager().getBackStackEntryCount() > 0) {
                        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, -1);
                        ((BaseFragment) fragment).onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
                    } else {
                        ((Activity) getContext()).finish();
                    }

                } else if (v == actionLayout) {
                    if (actionClickListener != null) {
                        actionClickListener.onClick(v);
                    }
                }
                break;
        }
        return false;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
