/*
 * Shows one charging order's status and details, plus an optional advert, and leads on to charging
 * or to the advert's web page. onCreate reads the order, order number and caller tag from the
 * Intent, then initViews binds the views and starts two requests: order/info for the order and
 * index/advert for the advert. showOrderStatus draws the Intent's order at once and again each
 * time order/info succeeds, choosing one of four row lists by show_status. The retry button
 * repeats both requests, and the fields networkError and fromActivity only decide which click
 * events are reported when the user leaves through the home button.
 */
package com.ellano.wecharge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellano.wecharge.Bridge.GSWebViewActivity;
import com.ellano.wecharge.Entity.GSAdEntity;
import com.ellano.wecharge.Entity.GSOrderDetailShowItemEntity;
import com.ellano.wecharge.Entity.GSOrderInfoDetail;
import com.ellano.wecharge.R;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.common.FadeInDisplayListener;
import com.ellano.wecharge.response.AdvertResponse;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.ToastUtils;
import com.ellano.wecharge.view.ActionBar;
import com.ellano.wecharge.view.LoadingView;
import com.ellano.wecharge.view.OrderDetailListLay;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

public class GSOrderResultActivity extends BaseActivity implements View.OnClickListener {

    private ActionBar actionBar;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView priceText;
    private TextView payButton;
    private OrderDetailListLay detailList;
    private ImageView adImage; // 广告
    private LinearLayout contentLayout;
    private RelativeLayout networkErrorLayout; // 网络异常显示布局
    private TextView retryButton; // 网络异常重试按钮
    private LoadingView loadingView;

    /**
     * Order number from the Intent, sent to order/info only while orderDetail is null; once a
     * detail is held, its own order_no is sent instead.
     */
    private String orderId;
    /**
     * Set only by a network-type failure of order/info and cleared before each new order/info
     * request; the home button reads it to report an extra click.
     */
    private boolean networkError;
    /**
     * Caller tag from the Intent: "home" and "orderList" each pick a different click report on
     * leaving, and any other value or null reports neither.
     */
    private String fromActivity;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in onCreate before initViews, so it is ready by the time loadAdvert hands it to the
     * image loader; an empty URL or a failed load both show bg_fail, and results are cached in
     * memory and on disk.
     */
    private DisplayImageOptions imageOptions;
    private ImageLoadingListener displayListener = new FadeInDisplayListener();

    /**
     * Starts as the Intent's serialized order and may be null; a successful order/info response
     * replaces it, and every row builder and the pay click read it without a null check.
     */
    private GSOrderInfoDetail orderDetail;
    /**
     * Set only when the advert response has status 1; the advert click opens its target URL and
     * does nothing while it is null.
     */
    private GSAdEntity adEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordersult);

        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.bg_fail)
                .showImageOnFail(R.mipmap.bg_fail)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // A missing "GSOrderInfoDetail" extra leaves orderDetail null, so the page stays blank
        // until order/info answers, and loadOrderDetail falls back to the "orderId" extra.
        Intent intent = getIntent();
        orderDetail = (GSOrderInfoDetail) intent.getSerializableExtra("GSOrderInfoDetail");
        orderId = intent.getStringExtra("orderId");
        fromActivity = intent.getStringExtra("FromActivity");
        reportPageView("1026", "OrderDetail");
        initViews();
    }

    private void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        statusIcon = (ImageView) findViewById(R.id.iv_orderStatus);
        statusText = (TextView) findViewById(R.id.tv_orderStatus);
        priceText = (TextView) findViewById(R.id.tv_headerOrderPrice);
        payButton = (TextView) findViewById(R.id.tv_pay);
        detailList = (OrderDetailListLay) findViewById(R.id.lay_detail);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        networkErrorLayout = (RelativeLayout) findViewById(R.id.rl_netError);
        retryButton = (TextView) findViewById(R.id.tv_reTry);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        adImage = (ImageView) findViewById(R.id.iv_ad);

        adImage.setOnClickListener(this);
        payButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        // Hidden until showOrderStatus finds status 2 or 3, since only those two states offer an
        // action.
        payButton.setVisibility(View.GONE);

        // Both requests go out before the first draw; showOrderStatus then renders the Intent
        // data, and a later successful order/info response draws the page again with fresh data.
        loadOrderDetail();
        loadAdvert();
        showOrderStatus();
        actionBar.setOnClickHomeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extra click report for leaving from the no-network screen, made in addition to
                // the caller-based report below.
                if (networkError) {
                    reportClick("1031", "NoNetwork_index");
                }

                if (!TextUtils.isEmpty(fromActivity)) {
                    if (fromActivity.equals("home")) {
                        reportClick("1047", "OrderDetail_index");
                    } else if (fromActivity.equals("orderList")) {
                        reportClick("1048", "OrderDetail_Orderlist");
                    }
                }

                finish();
            }
        });
    }

    private void showOrderStatus() {
        if (orderDetail != null) {
            LogUtils.info("wx", ">>GSOrderResultActivity != null>>");
            // Zero or negative skips drawing entirely, and a positive status other than 2, 3, 4 or
            // 8 matches no case, so the views keep whatever they last showed.
            if (orderDetail.getShow_status() > 0) {
                switch (orderDetail.getShow_status()) {
                    // Status 2: paid but not yet charging; the header prompts the user to charge
                    // and the button leads to the connect screen.
                    case 2:
                        statusText.setText("待充电");
                        priceText.setText("订单已支付，请立即充电");
                        priceText.setVisibility(View.VISIBLE);
                        payButton.setVisibility(View.VISIBLE);
                        payButton.setText("立即充电");
                        detailList.setData(buildUnchargedItems());
                        break;
                    // Status 3: charging; the header price line is hidden and the button leads to
                    // the same connect screen, labelled to check the remaining time.
                    case 3:
                        statusText.setText("充电中");
                        payButton.setVisibility(View.VISIBLE);
                        priceText.setVisibility(View.GONE);
                        payButton.setText("查看剩余时间");
                        detailList.setData(buildChargingItems());
                        break;
                    // Status 4: finished; a thank-you line is shown and the action button is
                    // hidden.
                    case 4:
                        statusText.setText("充电完成");
                        priceText.setText("感谢您的使用");
                        priceText.setVisibility(View.VISIBLE);
                        payButton.setVisibility(View.GONE);
                        detailList.setData(buildConsumedItems());
                        break;
                    // Status 8: refunded; the header explains the refund and the button is hidden.
                    case 8:
                        statusText.setText("已退款");
                        priceText.setText("订单全额退款，退款0-3天返回到原支付账户");
                        payButton.setVisibility(View.GONE);
                        priceText.setVisibility(View.VISIBLE);
                        detailList.setData(buildRefundItems());
                        break;
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Every click on this page comes here, because initViews registers this activity as the
        // listener for the pay button, the retry button and the advert image.
        switch (v.getId()) {
            case R.id.tv_pay:
                // Both status 2 and status 3 open the same screen with the same extras; the status
                // only picks which click event is reported.
                Intent intent = new Intent(this, GSConnectChargeActivity.class);
                if (orderDetail.getShow_status() == 2) {//立即充电
                    reportClick("1046", "OrderDetail_uncharged_btn");
                } else if (orderDetail.getShow_status() == 3) {//充电中
                    reportClick("1045", "OrderDetail_charged_btn");
                }
                intent.putExtra("params", "connect");
                intent.putExtra("refer_page_id", "1026");
                intent.putExtra("refer_page_name", "OrderDetail");
                // The order's device id is written to the static AppConfig.macAddress before the
                // next activity starts, so that static field carries the device to whatever reads
                // it next.
                AppConfig.macAddress = orderDetail.getDevice_id();
                startActivity(intent);
                break;
            case R.id.tv_reTry:
                reportClick("1030", "NoNetwork_TryAgain");
                // Retry repeats both requests; the error layout stays visible until order/info
                // succeeds, because only its success branch hides it.
                loadOrderDetail();
                loadAdvert();
                break;
            case R.id.iv_ad:
                if (adEntity != null) {
                    Intent intentAd = new Intent(this, GSWebViewActivity.class);
                    intentAd.putExtra("URL", adEntity.getTarget_url());
                    // The web page gets the advert's target URL plus a fixed param_mode of 1.
                    intentAd.putExtra("param_mode", 1);
                    startActivity(intentAd);
                }
                break;
        }
    }

    /**
     * Requests order/info for the current order and switches between the content layout and the
     * no-network layout according to the outcome.
     */
    public void loadOrderDetail() {
        RequestParams params = new RequestParams();
        // The order number from a held detail wins over the Intent's orderId, so after the first
        // success each retry asks for response.getOrder_no().
        params.put("order_no", orderDetail == null ? orderId : orderDetail.getOrder_no());
        ApiClient.sendRequest(this, params, "order/info", new JsonCallback<GSOrderInfoDetail>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // Cleared before each request, so a retry that reaches the server no longer counts
                // as no-network for the home-button report.
                networkError = false;
                loadingView.showLoading();
            }

            @Override
            public void onResponse(GSOrderInfoDetail response, int id) {
                loadingView.hide();
                // A reply that arrives but reports failure only shows a toast with the server
                // message and leaves the layouts and orderDetail as they were.
                if (isSuccess()) {
                    networkErrorLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    // The new detail must be stored before showOrderStatus runs, because every row
                    // builder reads the field and not the response.
                    orderDetail = response;
                    showOrderStatus();
                } else {
                    ToastUtils.showToast(MyApplication.getAppContext(), getMessage());
                }

            }

            @Override
            public void onError(Call call, Exception e, int id) {
                loadingView.hide();
                // Only network-type exceptions swap in the no-network layout and report the
                // NoNetwork page; any other exception just shows a toast and keeps the current
                // layout.
                if (CommonUtils.isNetworkException(e)) {
                    networkError = true;
                    networkErrorLayout.setVisibility(View.VISIBLE);
                    reportPageView("1027", "NoNetwork");
                    contentLayout.setVisibility(View.GONE);
                } else {
                    ToastUtils.showToast(MyApplication.getAppContext(), getMessage());
                }
            }
        });
    }

    /**
     * Fetches the advert for position "1" and shows or hides the advert image by the returned
     * status.
     */
    private void loadAdvert() {
        RequestParams params = new RequestParams();
        params.put("position", "1");
        ApiClient.sendRequest(this, params, "index/advert", new JsonCallback<AdvertResponse>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onResponse(AdvertResponse response, int id) {
                if (!isSuccess()) {
                    // A failure with code 1403 sends the user to the login flow through
                    // CommonUtils.goToLogin rather than showing a toast.
                    if (getCode() == 1403) {
                        CommonUtils.goToLogin(GSOrderResultActivity.this);
                    } else {
                        ToastUtils.showToast(MyApplication.getAppContext(), getMessage());
                    }
                } else {//显示广告
                    // A null body on success changes nothing, so the image keeps its layout
                    // visibility.
                    if (response != null) {
                        if (response.getStatus() == 1) {
                            adImage.setVisibility(View.VISIBLE);
                            // Stored before the image loads, so a tap on the advert works even
                            // while the image is still loading or after it has failed.
                            adEntity = response.getAdvert();
                            LogUtils.info("wx", ">>getAdvert>>" + adEntity.getImage());
                            imageLoader.displayImage(adEntity.getImage(), adImage, imageOptions, displayListener);
                        } else {
                            adImage.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

        });

    }

    /**
     * Payment code 1 and 2 each map to a fixed label; any other code gives an empty string, so the
     * row shows no value.
     */
    private String getPaymentName() {
        String paymentName = "";
        switch (orderDetail.getPayment()) {
            case 1:
                paymentName = "微信支付";
                break;
            case 2:
                paymentName = "支付宝支付";
                break;
        }
        return paymentName;
    }

    /**
     * Integer division by 10 drops the remainder. For example, 125 gives "12元" and 9 gives "0元".
     */
    private String formatPrice(int price) {
        return price / 10 + "元";
    }

    /**
     * Reads the parameter as seconds and multiplies by 1000 to get the milliseconds Date expects,
     * so 1500000000 becomes Date(1500000000000). Whether a date is shown is decided by
     * orderDetail.getPaid_at() > 0; otherwise the result is an empty string.
     */
    private String formatPaidTime(long paidTime) {
        String paidTimeStr = "";
        if (orderDetail.getPaid_at() > 0) {
            Date date = new Date(paidTime * 1000);
            paidTimeStr = CommonUtils.chineseDateFormat.format(date);
        }
        return paidTimeStr;
    }

    /**
     * 未充电页面数据
     */
    private List<GSOrderDetailShowItemEntity> buildUnchargedItems() {
        List<GSOrderDetailShowItemEntity> itemEntities = new ArrayList<>();

        GSOrderDetailShowItemEntity item1 = new GSOrderDetailShowItemEntity();
        item1.setItemName("充电时长");
        // The value is divided by 60 and the remainder dropped, so 150 shows "2分钟" and 59 shows
        // "0分钟"; zero or negative leaves the row with no value.
        if (orderDetail.getTime_length() > 0) {
            item1.setItemValue(orderDetail.getTime_length() / 60 + "分钟");
        }
        itemEntities.add(item1);

        GSOrderDetailShowItemEntity item2 = new GSOrderDetailShowItemEntity();
        item2.setItemName("支付金额");
        // Unlike the other three builders, a price of 0 leaves the amount row with no value here,
        // because this test is > 0 and not >= 0.
        if (orderDetail.getOrder_price() > 0) {
            item2.setItemValue(formatPrice(orderDetail.getOrder_price()));
        }
        itemEntities.add(item2);

        GSOrderDetailShowItemEntity item3 = new GSOrderDetailShowItemEntity();
        item3.setItemName("支付方式");
        item3.setItemValue(getPaymentName());
        itemEntities.add(item3);

        // Rows appear in the order they are added: duration, amount, payment, paid time, order
        // number, device type.
        GSOrderDetailShowItemEntity item4 = new GSOrderDetailShowItemEntity();
        item4.setItemName("支付时间");
        item4.setItemValue(formatPaidTime(orderDetail.getPaid_at()));
        itemEntities.add(item4);

        GSOrderDetailShowItemEntity item5 = new GSOrderDetailShowItemEntity();
        item5.setItemName("订单编号");
        item5.setItemValue(orderDetail.getOrder_no());
        itemEntities.add(item5);

        GSOrderDetailShowItemEntity item6 = new GSOrderDetailShowItemEntity();
        item6.setItemName("设备类型");
        item6.setItemValue("桌面充电器");
        itemEntities.add(item6);
        return itemEntities;
    }

    /**
     * 已消费订单详情页面数据
     */
    private List<GSOrderDetailShowItemEntity> buildConsumedItems() {
        List<GSOrderDetailShowItemEntity> itemEntities = new ArrayList<>();

        GSOrderDetailShowItemEntity item1 = new GSOrderDetailShowItemEntity();
        item1.setItemName("充电时长");
        if (orderDetail.getTime_length() > 0) {
            item1.setItemValue(orderDetail.getTime_length() / 60 + "分钟");
        }
        itemEntities.add(item1);

        GSOrderDetailShowItemEntity item2 = new GSOrderDetailShowItemEntity();
        item2.setItemName("消费金额");
        // A zero price is still formatted here, so it shows "0元" instead of an empty value.
        if (orderDetail.getOrder_price() >= 0) {
            item2.setItemValue(formatPrice(orderDetail.getOrder_price()));
        }
        itemEntities.add(item2);

        GSOrderDetailShowItemEntity item3 = new GSOrderDetailShowItemEntity();
        item3.setItemName("支付方式");
        item3.setItemValue(getPaymentName());
        itemEntities.add(item3);

        GSOrderDetailShowItemEntity item4 = new GSOrderDetailShowItemEntity();
        item4.setItemName("支付时间");
        item4.setItemValue(formatPaidTime(orderDetail.getPaid_at()));
        itemEntities.add(item4);

        GSOrderDetailShowItemEntity item5 = new GSOrderDetailShowItemEntity();
        item5.setItemName("订单编号");
        item5.setItemValue(orderDetail.getOrder_no());
        itemEntities.add(item5);

        // The device type is a fixed text and not read from the order.
        GSOrderDetailShowItemEntity item6 = new GSOrderDetailShowItemEntity();
        item6.setItemName("设备类型");
        item6.setItemValue("桌面充电器");
        itemEntities.add(item6);
        return itemEntities;
    }

    /**
     * 充电中页面数据
     */
    private List<GSOrderDetailShowItemEntity> buildChargingItems() {
        List<GSOrderDetailShowItemEntity> itemEntities = new ArrayList<>();

        GSOrderDetailShowItemEntity item1 = new GSOrderDetailShowItemEntity();
        item1.setItemName("充电时长");
        if (orderDetail.getTime_length() > 0) {
            item1.setItemValue(orderDetail.getTime_length() / 60 + "分钟");
        }
        itemEntities.add(item1);

        GSOrderDetailShowItemEntity item2 = new GSOrderDetailShowItemEntity();
        item2.setItemName("开始时间");
        item2.setItemValue(formatPaidTime(orderDetail.getPaid_at()));
        itemEntities.add(item2);

        GSOrderDetailShowItemEntity item3 = new GSOrderDetailShowItemEntity();
        item3.setItemName("结束时间");
        item3.setItemValue(formatPaidTime(orderDetail.getPaid_at()));
        itemEntities.add(item3);

        GSOrderDetailShowItemEntity item4 = new GSOrderDetailShowItemEntity();
        item4.setItemName("消费金额");
        if (orderDetail.getOrder_price() >= 0) {
            item4.setItemValue(formatPrice(orderDetail.getOrder_price()));
        }
        itemEntities.add(item4);

        GSOrderDetailShowItemEntity item5 = new GSOrderDetailShowItemEntity();
        item5.setItemName("支付方式");
        item5.setItemValue(getPaymentName());
        itemEntities.add(item5);

        GSOrderDetailShowItemEntity item6 = new GSOrderDetailShowItemEntity();
        item6.setItemName("支付时间");
        item6.setItemValue(formatPaidTime(orderDetail.getPaid_at()));
        itemEntities.add(item6);

        GSOrderDetailShowItemEntity item7 = new GSOrderDetailShowItemEntity();
        item7.setItemName("订单编号");
        item7.setItemValue(orderDetail.getOrder_no());
        itemEntities.add(item7);

        GSOrderDetailShowItemEntity item8 = new GSOrderDetailShowItemEntity();
        item8.setItemName("设备类型");
        item8.setItemValue("桌面充电器");
        itemEntities.add(item8);
        return itemEntities;
    }

    /**
     * 已退款页面数据
     */
    private List<GSOrderDetailShowItemEntity> buildRefundItems() {
        List<GSOrderDetailShowItemEntity> itemEntities = new ArrayList<>();

        GSOrderDetailShowItemEntity item1 = new GSOrderDetailShowItemEntity();
        item1.setItemName("充电时长");
        if (orderDetail.getTime_length() > 0) {
            item1.setItemValue(orderDetail.getTime_length() / 60 + "分钟");
        }
        itemEntities.add(item1);

        GSOrderDetailShowItemEntity item2 = new GSOrderDetailShowItemEntity();
        item2.setItemName("开始时间");
        item2.setItemValue(formatPaidTime(orderDetail.getPaid_at()));
        itemEntities.add(item2);

        GSOrderDetailShowItemEntity item3 = new GSOrderDetailShowItemEntity();
        item3.setItemName("结束时间");
        item3.setItemValue(formatPaidTime(orderDetail.getPaid_at()));
        itemEntities.add(item3);

        GSOrderDetailShowItemEntity item4 = new GSOrderDetailShowItemEntity();
        item4.setItemName("支付金额");
        // A zero price is formatted as "0元"; only a negative price leaves this row with no value.
        if (orderDetail.getOrder_price() >= 0) {
            item4.setItemValue(formatPrice(orderDetail.getOrder_price()));
        }
        itemEntities.add(item4);

        GSOrderDetailShowItemEntity item5 = new GSOrderDetailShowItemEntity();
        item5.setItemName("支付方式");
        item5.setItemValue(getPaymentName());
        itemEntities.add(item5);

        GSOrderDetailShowItemEntity item6 = new GSOrderDetailShowItemEntity();
        item6.setItemName("支付时间");
        item6.setItemValue(formatPaidTime(orderDetail.getPaid_at()));
        itemEntities.add(item6);

        GSOrderDetailShowItemEntity item7 = new GSOrderDetailShowItemEntity();
        item7.setItemName("订单编号");
        item7.setItemValue(orderDetail.getOrder_no());
        itemEntities.add(item7);

        GSOrderDetailShowItemEntity item8 = new GSOrderDetailShowItemEntity();
        item8.setItemName("设备类型");
        item8.setItemValue("桌面充电器");
        itemEntities.add(item8);
        return itemEntities;
    }
}
