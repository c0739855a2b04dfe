/*
 * Shows a dialog with a message, an optional title and up to two buttons, and reports which button
 * was pressed to a ButtonClickListener. The constructors only store texts and flags. No view is
 * touched until onCreate inflates the layout, applies the outside-touch setting and binds the
 * views in initViews. So values set through the chained setters take effect only if they are set
 * before the dialog is first created. A click on submit or cancel calls the listener with confirm
 * true or false and then dismisses the dialog.
 */
package com.ellano.wecharge.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ellano.wecharge.R;

public class CommonDialog extends Dialog implements View.OnClickListener{

    private Context context;
    private String title;
    private String message;

    private String cancelText;
    private String submitText;

    private View buttonLine;
    private TextView cancelButton;
    private TextView submitButton;

    private TextView contentView;
    private TextView titleView;

    /**
     * By default the title and both buttons are visible, unless a constructor turns them off.
     */
    private boolean showTitle = true;

    private ButtonClickListener listener;

    private boolean showCancel = true;

    private boolean showSubmit = true;

    /**
     * Applied in onCreate; only the last constructor can set it to false.
     */
    private boolean cancelOnTouchOutside=true;

    public CommonDialog(Context context, int theme, String message, ButtonClickListener listener) {
        super(context, theme);
        this.context = context;
        this.message = message;
        this.listener = listener;
    }

    /**
     * Button texts given here replace the layout's texts only when they are non-empty; the title
     * stays unset.
     */
    public CommonDialog(Context context, int theme, String message, String cancelText,String submitText, boolean showCancel, ButtonClickListener listener) {
        super(context, theme);
        this.context = context;
        this.message = message;
        this.cancelText = cancelText;
        this.submitText = submitText;
        this.showCancel=showCancel;
        this.listener = listener;
    }

    public CommonDialog(Context context, int theme, String title,String message, boolean showCancel, ButtonClickListener listener) {
        super(context, theme);
        this.context = context;
        this.title=title;
        this.message = message;
        this.showCancel=showCancel;
        this.listener = listener;
    }


    public CommonDialog(Context context, int theme, String message,boolean showCancel, ButtonClickListener listener) {
        super(context, theme);
        this.context = context;

        this.message = message;
        this.listener = listener;
        this.showCancel=showCancel;
    }

    public CommonDialog(Context context, int theme, boolean showTitle, String message, ButtonClickListener listener) {
        super(context, theme);
        this.context = context;
        this.showTitle=showTitle;
        this.message = message;
        this.listener = listener;
    }


    public CommonDialog(Context context, int theme, boolean showTitle, String message,String submitText, boolean cancelOnTouchOutside, boolean showCancel, ButtonClickListener listener) {
        super(context, theme);
        this.context = context;
        this.message = message;
        this.showTitle=showTitle;
        this.submitText=submitText;
        this.cancelOnTouchOutside=cancelOnTouchOutside;
        this.listener = listener;
        this.showCancel=showCancel;
    }

    /**
     * confirm is true for submit and false for cancel; the dialog dismisses itself after the
     * callback returns, so the callback need not dismiss it.
     */
    public interface ButtonClickListener{
        public abstract void onButtonClick(Dialog dialog, boolean confirm);
    }
    /**
     * Returns this for chaining. The text is read only in initViews, so a call made after the
     * dialog was first created does not change the button.
     */
    public CommonDialog setSubmitText(String submitText) {
        this.submitText = submitText;
        return this;
    }

    public CommonDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain the content, title, submit, cancel and v_btnLine views that
        // initViews casts and uses; a missing one fails with a null pointer error when its
        // listener is set.
        setContentView(R.layout.dialog_commom);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        initViews();
    }

    private void initViews() {
        contentView=(TextView)findViewById(R.id.content);
        titleView=(TextView)findViewById(R.id.title);
        submitButton =(TextView)findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        cancelButton =(TextView)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        buttonLine  = findViewById(R.id.v_btnLine);


        contentView.setText(message);
        // Null or empty texts keep whatever text the layout gives the buttons.
        if(!TextUtils.isEmpty(submitText)) submitButton.setText(submitText);
        if(!TextUtils.isEmpty(cancelText)) cancelButton.setText(cancelText);


        if(showTitle){
            titleView.setVisibility(View.VISIBLE);
        }else{
            titleView.setVisibility(View.GONE);
        }
        // The title text is set even when the title is hidden, and an empty title keeps the
        // layout's text.
        if(!TextUtils.isEmpty(title)) titleView.setText(title);

        // Hiding cancel also hides the divider line, so the submit button stands alone.
        if(!showCancel){
            buttonLine.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
        if(!showSubmit){
            buttonLine.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.submit:
                if(listener != null)
                    listener.onButtonClick(this, true);
                break;
            case R.id.cancel:
                if(listener != null)
                    listener.onButtonClick(this, false);
                break;
        }

        // Runs for every click, even with no listener, so either button closes the dialog.
        dismiss();
    }

}
