/*
 * Runs the screen that links the phone to a charging device and follows the charge to its end,
 * picking a stage from the params extra. The connect path asks the server for the device's
 * connection type. It then opens a Bluetooth link after a delay or, for 2G devices with network,
 * reads the latest order first; the 2G charge path polls that order and falls back to Bluetooth.
 * Paths that find or start a charge end in showCountdown, while those with no order to resume end
 * in requestPayDetail. Steps share state through static AppConfig fields and isLoadingOneShown,
 * and one Handler carries every delayed step.
 */
package com.ellano.wecharge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellano.wecharge.Bridge.GSWebViewActivity;
import com.ellano.wecharge.Entity.GSAdEntity;
import com.ellano.wecharge.Entity.GSDeviceTypeEntity;
import com.ellano.wecharge.Entity.GSLastHomeOrderEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.basecharge.ChargeCommand;
import com.ellano.wecharge.basecharge.ChargeHelper;
import com.ellano.wecharge.basecharge.ChargeListener;
import com.ellano.wecharge.basecharge.PermissionCallback;
import com.ellano.wecharge.response.AdvertResponse;
import com.ellano.wecharge.common.CommonDialog;
import com.ellano.wecharge.common.FadeInDisplayListener;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.NetworkUtils;
import com.ellano.wecharge.utils.SpUtils;
import com.ellano.wecharge.utils.ToastUtils;
import com.ellano.wecharge.view.DragCircleProgress;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.zxing.activity.CaptureActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSessionConfig;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener, but every view gets its own anonymous listener in
 * setupClickListeners, and the class-level onClick below has an empty body.
 */
public class GSConnectChargeActivity extends BaseActivity implements View.OnClickListener {
    private SimpleDraweeView loadingOneDraweeView, loadingTwoDraweeView, loadingTwoLoadDraweeView;
    private TextView loadingTipTv, chargingTipTv,titleTv,againChargeTv,homeTv,loadingAgainScanTv,loadingOneTipTv,loadingTwoAgainScanTv;
    private LinearLayout chargeFinishLayout;
    private DragCircleProgress chargeLoadingProgress;
    /**
     * Set to true by both connect-error views and read only by the back arrow, which sends its
     * failure click report only when this is set. Nothing in this class sets it back to false, so
     * one failure marks the rest of this screen's life.
     */
    private boolean bluetoothFailed=false;
    /**
     * Tells the ad banner click which event to send: Loading2 and ChargeTime each have their own
     * report, and Loading1, the starting value, sends none. The int locals named status inside the
     * order callbacks shadow this field and hold the server's order status instead.
     */
    public enum Status {
        Loading1, Loading2, ChargeTime
    }
    private boolean chargeFlag = false;
    private String macAddress;
    private String params;
    /**
     * Holds the last successful device/connect/type reply; a failed reply leaves the previous
     * value in place.
     */
    private GSDeviceTypeEntity mGsDeviceTypeEntity;
    /**
     * Routes shared error handling to the visible layout: true means stage one is showing and
     * errors go to showBluetoothConnectError, false means stage two and errors go to
     * showConnectError. showLoadingOne and the renew click set it, showLoadingTwo clears it.
     */
    private boolean isLoadingOneShown = false;
    private RelativeLayout loadingOneLayout;
    private RelativeLayout loadingTwoLayout;
    private boolean autoConnect = true;
    private boolean autoCharge = true;
    private RelativeLayout adLayout;
    private ImageView adImage;
    private ImageView adCloseIv;
    /**
     * Stays null until loadAdvert receives an ad with status 1 while ads are enabled; the banner
     * click checks for null and does nothing before that.
     */
    private GSAdEntity advertEntity;
    /**
     * Listener passed to every ad image display; the same instance is reused for each call.
     */
    private ImageLoadingListener displayListener = new FadeInDisplayListener();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private TextView wrongTipTv;
    /**
     * Holds only the most recent device-idle dialog so onPause can dismiss it; the update,
     * unavailable and pay-error dialogs are locals and are not reachable from onPause.
     */
    private CommonDialog mcommonDialog;
    private ImageView backIv;
    /**
     * Callback stored by the latest requestLocationPermission call; a later call replaces it, so
     * when a grant arrives only the newest pending step runs.
     */
    private PermissionCallback permissionCallback;
    private Status status = Status.Loading1;

    /**
     * Created while the activity object is built on the main thread, so every runnable posted here
     * runs on the UI thread; onDestroy removes all of them at once.
     */
    private Handler handler=new Handler();
    /**
     * Counts runs of pollRunnable from 0; nothing in this class resets it, including the renew
     * click.
     */
    private int pollCount=0;
    /**
     * Runs 1 to 5 each send one order poll and post themselves again 3 s later; run 6 stops and
     * hands over to Bluetooth. Started by startStatusPolling, polls go out at about 0, 3, 6, 9 and
     * 12 s, and the Bluetooth fallback begins at about 15 s plus the 100 ms delay inside
     * connect2GBluetoothDelayed.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollCount++;
            if(pollCount > 5) {
                //如果是轮询超过5次则走2G和蓝牙
                LogUtils.info("xyz", "轮询大于5次");
                handler.removeCallbacks(pollRunnable);
                reportPageEvent("1013", "loading2","4","10s后2G放电和蓝牙放电");
                connect2GBluetoothDelayed();
            } else {
                // The poll is asynchronous and the re-post below does not wait for its answer, so
                // a response that ends polling must remove the next run that has already been
                // posted.
                pollLastOrderStatus();
                LogUtils.info("xyz", "3s 执行一次");
                handler.postDelayed(this, 1000 * 3);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco has to be initialised before setContentView inflates the layout, because the
        // layout contains SimpleDraweeViews.
        Fresco.initialize(this);
        setContentView(R.layout.activity_connect_charge);
        macAddress = getIntent().getStringExtra("macAddress");
        params = getIntent().getStringExtra("params");
        // Tracking and every server request in this class use the shared AppConfig.macAddress
        // rather than the macAddress extra read above.
        pageTracker.setDeviceId(AppConfig.macAddress);
        // Options for the ad banner: an empty URI or a failed load both show bg_fail, images are
        // decoded with integer subsampling to fit the view, and they are cached both in memory and
        // on disk.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.bg_fail)
                .showImageOnFail(R.mipmap.bg_fail)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Views must be bound before listeners are attached and before dispatchIntentParams
        // touches the layouts; bindViews also starts the ad request and the H5 preload.
        bindViews();
        setupClickListeners();
        dispatchIntentParams();
    }

    /**
     * Picks the screen from the params extra, which must be present because equals is called on it
     * directly. The four known values are connect, charge, chargeCount and chargeFinish; any other
     * value leaves every layout as inflated and starts no request.
     */
    private void dispatchIntentParams() {
        // Stage one: copies the refer page from the extras into the tracker, shows the loading
        // strip and lets the device-type reply choose between Bluetooth and 2G.
        if (params.equals("connect")) {
            String referPageId = getIntent().getStringExtra("refer_page_id");
            String referPageName = getIntent().getStringExtra("refer_page_name");
            pageTracker.setReferPageId(referPageId);
            pageTracker.setReferPageName(referPageName);
            showLoadingOne();
            //检测类型
            requestDeviceType();
        } else if (params.equals("charge")) {
            status = Status.Loading2;
            String referPageId = getIntent().getStringExtra("refer_page_id");
            String referPageName = getIntent().getStringExtra("refer_page_name");
            pageTracker.setReferPageId(referPageId);
            pageTracker.setReferPageName(referPageName);
            showLoadingTwo();
            // GSChargeActivity sends its chosen time in seconds; without it the stored minutes stay.
            AppConfig.chargeTime = getIntent().getIntExtra("chargeTime", AppConfig.chargeTime * 60) / 60;

            LogUtils.info("xyz", "loading2返回类型:"+AppConfig.connectType);
            LogUtils.info("xyz", "loading2返回ChargeTime:"+AppConfig.chargeTime);
            // A 2G device is first polled through the server; a Bluetooth device is connected at
            // once, without the 5 s wait that connectBluetoothDelayed adds.
            if(AppConfig.connectType ==AppConfig.connectType2G){
                startStatusPolling();
            }else if(AppConfig.connectType ==AppConfig.connectTypeBluetooth){
                reportPageEvent("1013", "loading2","2","蓝牙放电");
                connectBluetoothDevice();
            }
        } else if (params.equals("chargeCount")) {
            // Resumes a running charge straight from the timeLength and chargeTime already held in
            // AppConfig; refer 2 makes showCountdown set the tracker's refer page to index.
            status = Status.ChargeTime;
            showCountdown(AppConfig.timeLength, AppConfig.chargeTime, "2","重新进入");
        } else if (params.equals("chargeFinish")) {
            pageTracker.setReferPageId("1001");
            pageTracker.setReferPageName("index");
            if (AppConfig.connectType == AppConfig.connectTypeBluetooth){
                reportPageView("1008", "orderfinish");
            }else if(AppConfig.connectType==AppConfig.connectType2G){
                reportPageView("1040", "2Gorderfinish");
            }
            loadingOneLayout.setVisibility(View.GONE);
            loadingTwoLayout.setVisibility(View.GONE);
            loadingTipTv.setVisibility(View.GONE);
            wrongTipTv.setVisibility(View.GONE);
            chargeLoadingProgress.setVisibility(View.GONE);
            titleTv.setText("充电完成");
            chargeFinishLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows stage one with the looping loading1.gif from the app assets; an aspect ratio of 40
     * makes the drawee a strip 40 times as wide as it is tall.
     */
    public void showLoadingOne() {
        isLoadingOneShown = true;
        loadingOneLayout.setVisibility(View.VISIBLE);
        loadingTwoLayout.setVisibility(View.GONE);
        AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true)
                .setUri(Uri.parse("asset://com.ellano.wecharge/loading1.gif"))
                .build();
        loadingOneDraweeView.setController(draweeController);
        loadingOneDraweeView.setAspectRatio(40);
    }
    //每次显示连接不上的时候都显示此字段
    public void showBluetoothConnectError() {
        // Each call repeats the tracker reset and sends another error event, so repeated failures
        // are all reported.
        bluetoothFailed = true;
        pageTracker.setReferPageId("1005");
        pageTracker.setReferPageName("loading");
        reportPageEvent("1010", "error","6","蓝牙连接失败");
        loadingOneTipTv.setText("连接不上？可尝试重启手机蓝牙后再次扫码");
        loadingAgainScanTv.setVisibility(View.VISIBLE);
    }
    /**
     * Stage-two version of the connect error: the text goes to loadingTipTv, the charging tip is
     * hidden and stage two's own rescan link is shown.
     */
    public void showConnectError() {
        bluetoothFailed = true;
        pageTracker.setReferPageId("1005");
        pageTracker.setReferPageName("loading");
        reportPageEvent("1010", "error","6","蓝牙连接失败");
        loadingTipTv.setText("连接不上？可尝试重启手机蓝牙后再次扫码");
        chargingTipTv.setVisibility(View.GONE);
        loadingTwoAgainScanTv.setVisibility(View.VISIBLE);
    }

    /**
     * Stage two has two animations: loading2.gif at aspect 1.2 above a loading1 strip at aspect
     * 40, each with its own controller.
     */
    public void showLoadingTwo() {
        isLoadingOneShown = false;
        loadingOneLayout.setVisibility(View.GONE);
        loadingTwoLayout.setVisibility(View.VISIBLE);
        AbstractDraweeController loadingTwoController = Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true)
                .setUri(Uri.parse("asset://com.ellano.wecharge/loading2.gif"))
                .build();
        AbstractDraweeController loadingTwoLoadController = Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true)
                .setUri(Uri.parse("asset://com.ellano.wecharge/loading1.gif"))
                .build();
        loadingTwoDraweeView.setController(loadingTwoController);
        loadingTwoLoadDraweeView.setController(loadingTwoLoadController);
        loadingTwoDraweeView.setAspectRatio(1.2f);
        loadingTwoLoadDraweeView.setAspectRatio(40);
    }


    private void setupClickListeners() {
        // Opens the QR scanner tagged as coming from the error page and closes this screen, so a
        // new scan starts a new flow rather than returning here.
        loadingAgainScanTv.setOnClickListener(new View.OnClickListener() {
            //点击扫描二维码
            @Override
            public void onClick(View v) {
                reportClick("1028", "error_BluetoothFail_TryAgain");
                Intent intent = new Intent(GSConnectChargeActivity.this, CaptureActivity.class);
                intent.putExtra("refer_page_id", "1010");
                intent.putExtra("refer_page_name", "error");
                startActivity(intent);
                finish();
            }
        });
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back click is reported only after a Bluetooth failure has been shown. The
                // countdown is always stopped and the link dropped before going to the map.
                if (bluetoothFailed) {
                    reportClick("1029", "error_BluetoothFail_index");
                }
                chargeLoadingProgress.stop();
                // Drops the shared Bluetooth link before leaving, so the map screen does not
                // inherit an open connection from this flow.
                MyApplication.getInstance().chargeHelper.disconnect();
                Intent intent = new Intent(GSConnectChargeActivity.this, GSMapActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Opens the fault feedback H5 page for this device; the click report and the refer page
        // passed on both follow the connection type.
        wrongTipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.connectType == AppConfig.connectTypeBluetooth) {
                    reportClick("1011", "time_feedback");
                }else if(AppConfig.connectType == AppConfig.connectType2G){
                    reportClick("1065", "2Gtime_feedback");
                }
                // The device address is passed as query parameter m inside the hash route of the
                // H5 URL.
                String url = ApiClient.buildH5Url("/#/MoreFault?m=" + AppConfig.macAddress);
                SonicSessionConfig sessionConfig = new SonicSessionConfig.Builder()
                        .build();
                // A Sonic session is pre-created for exactly this URL before the feedback activity
                // is started with it.
                SonicEngine.getInstance().preCreateSession(url, sessionConfig);
                Intent intent = new Intent(GSConnectChargeActivity.this, GSFAQContorlActivity.class);
                intent.putExtra("URL", url);
                intent.putExtra("Title", "更多问题反馈");
                // The current AppConfig.orderId goes with the feedback page, so it reflects the
                // latest order reply or the default if none arrived.
                intent.putExtra("orderID", AppConfig.orderId);
                intent.putExtra("param_mode", 2);
                if (AppConfig.connectType == AppConfig.connectTypeBluetooth){
                    intent.putExtra("refer_page_id", "1007");
                    intent.putExtra("refer_page_name", "time");
                }else if(AppConfig.connectType == AppConfig.connectType2G){
                    intent.putExtra("refer_page_id", "1039");
                    intent.putExtra("refer_page_name", "2Gtime");
                }
                startActivity(intent);
            }
        });

        // Restarts the flow on this same screen: hides the finished view, shows stage one with a
        // fresh loading animation and asks for the device type again, as the connect path does.
        againChargeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.connectType == AppConfig.connectTypeBluetooth) {
                    reportClick("1015", "orderfinish_renew");
                }else if(AppConfig.connectType == AppConfig.connectType2G){
                    reportClick("1066", "2Gorderfinish_renew");
                }
                chargeFinishLayout.setVisibility(View.GONE);
                isLoadingOneShown = true;
                loadingOneLayout.setVisibility(View.VISIBLE);
                loadingTwoLayout.setVisibility(View.GONE);
                AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                        .setAutoPlayAnimations(true)
                        .setUri(Uri.parse("asset://com.ellano.wecharge/loading1.gif"))
                        .build();
                loadingOneDraweeView.setController(draweeController);
                loadingOneDraweeView.setAspectRatio(30);
                requestDeviceType();
            }
        });
        // Returns to the map and closes this screen; the click report follows the connection type
        // and no report is sent for other types.
        homeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.connectType == AppConfig.connectTypeBluetooth){
                    reportClick("1016", "orderfinish_index");
                }else if(AppConfig.connectType==AppConfig.connectType2G){
                    reportClick("1067", "2Gorderfinish_index");
                }
                Intent intent = new Intent(GSConnectChargeActivity.this, GSMapActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // onCountdownComplete has an empty body; only onFinish changes the screen when the
        // countdown ends.
        chargeLoadingProgress.setOnCountDownListener(new DragCircleProgress.CountDownListener() {
            @Override
            public void onCountdownComplete(DragCircleProgress progress, long useTime, boolean isSuccess) {

            }


            @Override
            public void onFinish(DragCircleProgress progress) {
                LogUtils.info("xyz", "onFinish");
                if (AppConfig.connectType == AppConfig.connectTypeBluetooth) {
                    pageTracker.setReferPageId("1007");
                    pageTracker.setReferPageName("time");
                    reportPageView("1008", "orderfinish");
                }else if(AppConfig.connectType ==AppConfig.connectType2G){
                    pageTracker.setReferPageId("1039");
                    pageTracker.setReferPageName("2Gtime");
                    reportPageView("1040","2Gorderfinish");
                }
                titleTv.setText("充电完成");
                MyApplication.getInstance().chargeHelper.disconnect();
                wrongTipTv.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                chargeFinishLayout.setVisibility(View.VISIBLE);
            }
        });

        // Ignored until loadAdvert has stored an advert; the click report depends on the current
        // Status, and the target URL is opened in the web view screen.
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (advertEntity != null){
                    if (status == Status.Loading2) {
                        reportClick("1024", "loading2_banner_click");
                    } else if (status == Status.ChargeTime) {
                        reportClickDetail("1019", "time_banner", "1", null);
                    }
                    Intent intent = new Intent(GSConnectChargeActivity.this, GSWebViewActivity.class);
                    intent.putExtra("URL",advertEntity.getTarget_url());
                    startActivity(intent);
                }
            }
        });

        adCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭后不再显示广告
                SpUtils.putValue(MyApplication.getContext(), SpUtils.adShowKey, false);
                adLayout.setVisibility(View.GONE);
            }
        });

        // Stage-two rescan link, doing the same as stage one's: report the retry, open the scanner
        // and close this screen.
        loadingTwoAgainScanTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick("1028", "error_BluetoothFail_TryAgain");
                Intent intent = new Intent(GSConnectChargeActivity.this, CaptureActivity.class);
                intent.putExtra("refer_page_id", "1010");
                intent.putExtra("refer_page_name", "error");
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Body left empty; no listener set in this class routes to it.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Looks up each view by id; every cast must match the view type declared in
     * activity_connect_charge.
     */
    private void bindViews() {
        loadingOneDraweeView = (SimpleDraweeView) findViewById(R.id.loading_one_draweeview);
        loadingTwoDraweeView = (SimpleDraweeView) findViewById(R.id.loading_two_draweeview);
        loadingTwoLoadDraweeView = (SimpleDraweeView) findViewById(R.id.loading_twoload_draweeview);
        loadingTipTv = (TextView) findViewById(R.id.loading_tip);
        chargingTipTv = (TextView) findViewById(R.id.charging_tip);
        titleTv = (TextView) findViewById(R.id.title_tv);
        chargeFinishLayout = (LinearLayout) findViewById(R.id.charge_finish_layout);
        chargeLoadingProgress = (DragCircleProgress) findViewById(R.id.charge_loading);
        againChargeTv = (TextView) findViewById(R.id.again_charge_tv);
        homeTv = (TextView) findViewById(R.id.home_tv);
        loadingAgainScanTv = (TextView) findViewById(R.id.loading_again_scan_tv);
        loadingOneTipTv = (TextView) findViewById(R.id.loadingOne_tip);
        loadingTwoAgainScanTv = (TextView) findViewById(R.id.loading2_again_scan_tv);

        adLayout = (RelativeLayout) findViewById(R.id.rl_ad);
        adImage = (ImageView) findViewById(R.id.iv_ad);
        adCloseIv = (ImageView) findViewById(R.id.iv_close);

        wrongTipTv = (TextView) findViewById(R.id.wrongTipTv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        loadingOneLayout = (RelativeLayout) findViewById(R.id.loading_one_layout);
        loadingTwoLayout = (RelativeLayout) findViewById(R.id.loading_two_layout);

        // The ad request starts only after adLayout and adImage are bound, because its response
        // writes straight to them.
        loadAdvert();
        //默认打开H5灌一次
        SonicSessionConfig sessionConfig = new SonicSessionConfig.Builder()
                .build();
        SonicEngine.getInstance().preCreateSession(ApiClient.buildH5Url(""), sessionConfig);
    }

    /**
     * Asks device/connect/type about AppConfig.macAddress and stores the returned type in
     * AppConfig.connectType, which every later branch, report and countdown reads.
     */
    public void requestDeviceType() {
        RequestParams params = new RequestParams();
        params.put("mac_address",AppConfig.macAddress);
        ApiClient.sendRequest(this, params, "device/connect/type", new JsonCallback<GSDeviceTypeEntity>(new ResponseParser()) {

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);

            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Asked only while loading one shows.
                if (CommonUtils.isNetworkException(e)) {
                    showBluetoothConnectError();
                }
            }

            @Override
            public void onResponse(GSDeviceTypeEntity response, int index) {
                // Only a successful reply updates the device type; any other reply shows the
                // server's message in stage one along with the rescan link.
                if (isSuccess()) {
                    mGsDeviceTypeEntity = response;
                    AppConfig.connectType =mGsDeviceTypeEntity.getConnect_type();
                    LogUtils.info("jd",">>is_bind_shop>>"+mGsDeviceTypeEntity.is_bind_shop());
                    // Update mode is checked before the shop binding: the dialog sends the user to
                    // the map only on confirm.
                    if (mGsDeviceTypeEntity.isUpdating()) {
                        CommonDialog updatingDialog = new CommonDialog(GSConnectChargeActivity.this, R.style.dialog, getResources().getString(R.string.updating_tip), false, new CommonDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    Intent intent = new Intent(GSConnectChargeActivity.this, GSMapActivity.class);
                                    intent.putExtra("refer_page_id", "1005");
                                    intent.putExtra("refer_page_name", "loading");
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                        updatingDialog.show();
                    } else if(!mGsDeviceTypeEntity.is_bind_shop()){
                        CommonDialog unavailableDialog = new CommonDialog(GSConnectChargeActivity.this, R.style.dialog, false,
                                "设备不可用，请联系服务员更换设备","确定",  false, false,  new CommonDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    finish();
                                }
                            }
                        });
                        unavailableDialog.show();
                    }else{
                        // A Bluetooth device waits 5 s before connecting; any type other than
                        // Bluetooth or 2G takes no branch and stage one stays as it is.
                        if(AppConfig.connectType == AppConfig.connectTypeBluetooth){
                            //蓝牙连接
                            LogUtils.info("xyz", "type=0" + "   蓝牙连接");
                            reportPageEvent("1005","loading","1","蓝牙连接");
                            connectBluetoothDelayed();
                        }else if(AppConfig.connectType ==AppConfig.connectType2G){
                            // A 2G device is checked through the server only when the phone has
                            // network; without it the code falls back to a delayed Bluetooth
                            // connection and reports it as a Bluetooth connect.
                            if(NetworkUtils.isNetworkAvailable(GSConnectChargeActivity.this)) {
                            //2G
                                LogUtils.info("xyz", "type=1" + " 2G");
                                reportPageEvent("1005", "loading", "7", "2G连接");
                                connectVia2G();
                            }else{
                                LogUtils.info("xyz", "type=1"+ " 2G蓝牙");
                                reportPageEvent("1005","loading","1","蓝牙连接");
                                connectBluetoothDelayed();
                            }
                        }
                    }
                } else {
                    // A refused device, e.g. one the server does not know, offers a rescan.
                    loadingOneTipTv.setText(getMessage());
                    loadingAgainScanTv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Delegates to requestLastOrderSilently, whose errors are dropped, so a failing 2G check
     * leaves stage one as it is.
     */
    public void connectVia2G() {
        requestLastOrderSilently();
        //通过2G访问后台，获取设备的状态
        //获取设备状态为2，走蓝牙的流程
    }


    /**
     * Fetches the device's latest order while a Bluetooth link from connectDevice may still be
     * open. With status 2 and a used span it sends a charge command over that link; status 3 goes
     * straight to the countdown; any other status, or an array in data, leads to requestPayDetail.
     * handleDeviceStatus is its caller here.
     */
    public void requestLastOrderStatus() {
        RequestParams params = new RequestParams();
        params.put("mac_address",AppConfig.macAddress);
        LogUtils.info("xyz","mac_address:"+AppConfig.macAddress);
        ApiClient.sendRequest(this, params, "order/lastest", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Only network exceptions change the screen. The error text goes to whichever
                // loading layout is shown, tracked by isLoadingOneShown.
                if(CommonUtils.isNetworkException(e)) {
                    // The error text goes to whichever loading layout is visible at the time the
                    // error arrives.
                    if (isLoadingOneShown) {
                        showBluetoothConnectError();
                    } else {
                        showConnectError();
                    }
                }
            }

            @Override
            public void onResponse(String response, int index) {
                LogUtils.info("xyz","onResponse");
                // The reply is parsed by hand because data may be an object, an array, JSON null
                // or absent; the last two take no branch and leave the screen unchanged.
                try {
                    JSONObject jbo = new JSONObject(response);
                    if(!jbo.isNull("data")){
                        Object data = jbo.get("data");
                        //如果data下面是一个对象的话，不等于null
                        if(data instanceof JSONObject){
                            LogUtils.info("xyz","object");
                            LogUtils.info("xyz","jbg:"+data.toString());
                            Gson gson = new Gson();
                            GSLastHomeOrderEntity mGSOrderDetailEntity = gson.fromJson(data.toString(),GSLastHomeOrderEntity.class);
                            int status = mGSOrderDetailEntity.getStatus();
                            int useSpan = mGSOrderDetailEntity.getUseSpan();
                            // Every object reply overwrites the shared values: timeLength with the
                            // seconds left, chargeTime with useSpan in whole minutes through
                            // integer division (1800 gives 30, 90 gives 1, 59 gives 0), and
                            // orderId.
                            AppConfig.timeLength = mGSOrderDetailEntity.getLeftSeconds();
                            AppConfig.chargeTime = mGSOrderDetailEntity.getUseSpan()/60;
                            AppConfig.orderId=mGSOrderDetailEntity.getOrderId();
                            LogUtils.info("xyz","Constant.timeLength:"+AppConfig.timeLength);
                            LogUtils.info("xyz","Constant.chargeTime:"+AppConfig.chargeTime);
                            LogUtils.info("xyz","Constant.orderId:"+AppConfig.orderId);
                            LogUtils.info("xyz","status:"+status);
                            LogUtils.info("johndoe", ">>requestBloothLastStatus>>Constant.orderId:>>>" + AppConfig.orderId);
                            // Status 2 with a useSpan of 0 or less takes no branch, so the screen
                            // stays on the loading view.
                            if(status==2){
                                if (useSpan > 0) {
                                    //如果发现已经有正在使用中的了
                                    LogUtils.info("xyz","Constant.chargeTime:"+AppConfig.chargeTime);
                                    reportPageEvent("1005", "loading", "3","蓝牙二次扫码没放电");
                                    // Sends a charge of chargeTime minutes over the current link;
                                    // the countdown then uses the server's seconds left rather
                                    // than the full span.
                                    MyApplication.getInstance().chargeHelper.startCharge(AppConfig.chargeTime, new ChargeCommand() {
                                        @Override
                                        public void onSuccess() {
                                            super.onSuccess();
                                            reportChargeBegin(AppConfig.chargeTime);
                                            LogUtils.info("xyz","Constant.timeLength:"+AppConfig.timeLength);
                                            LogUtils.info("xyz","Constant.chargeTime:"+AppConfig.chargeTime);
                                            showCountdown(AppConfig.timeLength,AppConfig.chargeTime, "1", "首次放电");
                                        }
                                    });
                                }
                            }else if(status==3){
                                reportPageEvent("1005", "loading", "4","蓝牙二次扫码放过电");
                                reportChargeBegin(AppConfig.chargeTime);
                                showCountdown(AppConfig.timeLength,AppConfig.chargeTime, "1", "首次放电");
                            }else{
                                requestPayDetail();    //订单不存在
                            }
                        }else if(data instanceof JSONArray){
                            LogUtils.info("xyz","array");
                            //如果是数组的话直接跳至选择规格界面
                            requestPayDetail();
                        }

                    }
                } catch (JSONException e) {
                    LogUtils.info("xyz",">>>Exception e>>");
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Same latest-order request for the 2G connect path, with two differences: errors are dropped
     * without touching the screen, and status 2 with a used span hands over to a Bluetooth connect
     * through connect2GBluetoothDelayed instead of sending a charge command itself.
     */
    public void requestLastOrderSilently() {
        RequestParams params = new RequestParams();
        params.put("mac_address",AppConfig.macAddress);
        ApiClient.sendRequest(this, params, "order/lastest", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {  }

            @Override
            public void onResponse(String response, int index) {
                try {
                    JSONObject jbo = new JSONObject(response);
                    if(!jbo.isNull("data")){
                        Object data = jbo.get("data");
                        //如果data下面是一个对象的话，不等于null
                        if(data instanceof JSONObject){
                            LogUtils.info("xyz","object");
                            LogUtils.info("xyz","jbg:"+data.toString());
                            Gson gson = new Gson();
                            GSLastHomeOrderEntity mGSOrderDetailEntity = gson.fromJson(data.toString(),GSLastHomeOrderEntity.class);
                            int status = mGSOrderDetailEntity.getStatus();
                            int useSpan = mGSOrderDetailEntity.getUseSpan();
                            // These writes feed connect2GDevice and showCountdown, which read
                            // timeLength, chargeTime and orderId from AppConfig rather than from
                            // this reply.
                            AppConfig.timeLength = mGSOrderDetailEntity.getLeftSeconds();
                            AppConfig.chargeTime = mGSOrderDetailEntity.getUseSpan()/60;
                            AppConfig.orderId=mGSOrderDetailEntity.getOrderId();
                            LogUtils.info("xyz","Constant.timeLength:"+AppConfig.timeLength);
                            LogUtils.info("xyz","Constant.chargeTime:"+AppConfig.chargeTime);
                            LogUtils.info("orderid","Constant.orderId:"+AppConfig.orderId);
                            LogUtils.info("status","status:"+status);

                            // Status 2 with a useSpan of 0 or less takes no branch here either,
                            // leaving stage one on screen.
                            if(status==2){
                                if (useSpan > 0) {
                                    //如果发现已经有正在使用中的了
                                    LogUtils.info("xyz","Constant.chargeTime:"+AppConfig.chargeTime);
                                    reportPageEvent("1005", "loading", "8","2G流程二次扫码没放电");
                                    connect2GBluetoothDelayed();
                                }
                            }else if(status==3){
                                reportPageEvent("1005", "loading", "9","2G流程二次扫码放过电");
                                reportChargeBegin(AppConfig.chargeTime);
                                showCountdown(AppConfig.timeLength,AppConfig.chargeTime, "1", "首次放电");
                            }else{
                                // Any status other than 2 or 3 means there is no order to resume,
                                // so the pay detail flow takes over.
                                requestPayDetail();    //订单不存在
                            }
                        }else if(data instanceof JSONArray){
                            LogUtils.info("xyz","array");
                            //如果是数组的话直接跳至选择规格界面
                            requestPayDetail();
                        }

                    }
                } catch (JSONException e) {
                    LogUtils.info("xyz",">>>Exception e>>");
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Each response only updates AppConfig and branches. Status 2 leaves pollRunnable to ask
     * again, and errors are ignored until the poll limit triggers the fallback. Status 3, or no
     * order to charge, stops the polling.
     */
    public void pollLastOrderStatus() {
        RequestParams params = new RequestParams();
        params.put("mac_address",AppConfig.macAddress);
        ApiClient.sendRequest(this, params, "order/lastest", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int index) {
                //如果status是3 就停止轮询
                try {
                    JSONObject jbo = new JSONObject(response);
                    if(!jbo.isNull("data")){
                        Object data = jbo.get("data");
                        //如果data下面是一个对象的话，不等于null
                        if(data instanceof JSONObject){
                            LogUtils.info("xyz","object");
                            LogUtils.info("xyz","jbg:"+data.toString());
                            Gson gson = new Gson();
                            GSLastHomeOrderEntity mGSOrderDetailEntity = gson.fromJson(data.toString(),GSLastHomeOrderEntity.class);
                            int status = mGSOrderDetailEntity.getStatus();
                            // The shared values are overwritten on every poll, so the Bluetooth
                            // fallback after run 6 uses whatever the last answered poll stored.
                            AppConfig.timeLength = mGSOrderDetailEntity.getLeftSeconds();
                            AppConfig.chargeTime = mGSOrderDetailEntity.getUseSpan()/60;
                            AppConfig.orderId=mGSOrderDetailEntity.getOrderId();
                            LogUtils.info("xyz","Constant.timeLength:"+AppConfig.timeLength);
                            LogUtils.info("xyz","Constant.chargeTime:"+AppConfig.chargeTime);
                            LogUtils.info("orderid","Constant.orderId:"+AppConfig.orderId);
                            if(status==2){
                                // Status 2 only logs; the next poll comes from pollRunnable's own
                                // re-post.
                                if (AppConfig.chargeTime > 0) {
                                    //如果发现已经有正在使用中的了
                                    LogUtils.info("xyz","Constant.chargeTime:"+AppConfig.chargeTime);
                                }
                            }else if(status==3){
                                LogUtils.info("xyz","requestDischargeStatus status:"+status);
                                // Removes the next run that pollRunnable posted before this answer
                                // came in, so no further poll is sent.
                                handler.removeCallbacks(pollRunnable);
                                reportPageEvent("1013", "loading2", "3","10s内2G放电成功");
                                showCountdown(AppConfig.timeLength,AppConfig.chargeTime, "1", "首次放电");
                                reportChargeBegin(AppConfig.chargeTime);
                            }else{
                                //系统去支付
                                handler.removeCallbacks(pollRunnable);
                                requestPayDetail();    //订单不存在
                            }
                        }else if(data instanceof JSONArray){
                            LogUtils.info("xyz","array");
                            //如果是数组的话直接跳至选择规格界面
                            handler.removeCallbacks(pollRunnable);
                            requestPayDetail();
                        }

                    }
                } catch (JSONException e) {
                    LogUtils.info("xyz",">>>Exception e>>");
                    e.printStackTrace();
                }
            }
        });
    }

    //Runnable每隔3秒钟执行一次
    //如果扫码状态为2，每三秒更新一次，大于5次执行蓝牙放电
    public void startStatusPolling(){
        // A delay of 0 runs the first poll on the next main-loop pass rather than inline.
        // pollRunnable then reschedules itself until it sees status 3, no order to charge, or
        // more than 5 runs.
        handler.postDelayed(pollRunnable, 1000 * 0);
    }

    /**
     * Charge path for Bluetooth: once location permission is granted it reads the device at once
     * if Bluetooth is on, or asks to enable it and reads 5 s later. If enableBluetooth returns
     * false, nothing further happens and stage two keeps loading.
     */
    public void connectBluetoothDevice() {
        requestLocationPermission(new PermissionCallback() {
            @Override
            public void onGranted() {
                super.onGranted();
                if (MyApplication.getInstance().chargeHelper.isBluetoothEnabled()) {
                    readBluetoothDeviceStatus();
                } else if(MyApplication.getInstance().chargeHelper.enableBluetooth()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readBluetoothDeviceStatus();
                        }
                    }, 5000);
                }
            }
        });
    }

    /**
     * Connect path for Bluetooth: waits 5 s before the permission check, then goes through
     * connectDevice, so the server's latest order decides the next step. If Bluetooth is off and
     * cannot be enabled, the Bluetooth-closed screen opens and this one closes.
     */
    public void connectBluetoothDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLocationPermission(new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        super.onGranted();
                        if (MyApplication.getInstance().chargeHelper.isBluetoothEnabled()) {
                            LogUtils.info("xyz", "蓝牙开启");
                            connectDevice();
                        } else {
                            LogUtils.info("xyz", "蓝牙关闭");
                            if (MyApplication.getInstance().chargeHelper.enableBluetooth()) {
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        connectDevice();
                                    }
                                }, 5000);
                            } else {
                                Intent intent = new Intent(GSConnectChargeActivity.this, GSBlueToothCloseActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                });
            }
        }, 1000 * 5);
    }

    /**
     * Bluetooth fallback for 2G devices, starting after only 100 ms; if Bluetooth is off and
     * enableBluetooth returns false, nothing further happens.
     */
    public void connect2GBluetoothDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLocationPermission(new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        super.onGranted();
                        if (MyApplication.getInstance().chargeHelper.isBluetoothEnabled()) {
                            LogUtils.info("test", "2G下蓝牙打开");
                            connect2GDevice();
                        } else {
                            LogUtils.info("test", "2G下蓝牙没打开");
                            if (MyApplication.getInstance().chargeHelper.enableBluetooth()) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.info("test", "2G下蓝牙没打开再次连接");
                                        connect2GDevice();
                                    }
                                }, 5000);
                            }
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * Charge-path link: connects, reads the device status and acts on it without asking the
     * server, sending a charge for any status other than 80, 02 or 01.
     */
    public void readBluetoothDeviceStatus() {
        MyApplication.getInstance().chargeHelper.connectDevice(new ChargeListener() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                LogUtils.info("xyz", "连接蓝牙成功");
                MyApplication.getInstance().chargeHelper.readDeviceData(new ChargeHelper.ChargeCallback() {
                    @Override
                    public void onDeviceData(DeviceData deviceData) {
                        super.onDeviceData(deviceData);
                        //00 放电 01 倒计时 02 空闲状态 80 极低电量
                        if (deviceData.getStatus().equals("80")) {
                            MyApplication.getInstance().chargeHelper.disconnect();
                            Intent intent = new Intent(GSConnectChargeActivity.this, GSDeviceLowPowerActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // A status of 02 drops the link and shows a dialog built through
                            // runOnUiThread; on confirm the map opens with refer page loading2.
                            if (deviceData.getStatus().equals("02")) {
                                MyApplication.getInstance().chargeHelper.disconnect();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mcommonDialog = new CommonDialog(GSConnectChargeActivity.this, R.style.dialog, getResources().getString(R.string.charging_tip), false, new CommonDialog.ButtonClickListener() {
                                            @Override
                                            public void onButtonClick(Dialog dialog, boolean confirm) {
                                                if (confirm) {
                                                    Intent intent = new Intent(GSConnectChargeActivity.this, GSMapActivity.class);
                                                    intent.putExtra("refer_page_id", "1013");
                                                    intent.putExtra("refer_page_name", "loading2");
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }
                                        });
                                        mcommonDialog.show();
                                    }
                                });
                            } else {
                                LogUtils.info("xyz", "deviceStatus:" + deviceData.getStatus());
                                if(AppConfig.chargeTime <= 0){
                                    AppConfig.timeLength = Integer.valueOf(deviceData.getMinutesLeft());
                                }
                                // The device is already counting down, so no charge command is
                                // sent and the countdown resumes from the device's own minutes.
                                if (deviceData.getStatus().equals("01")) {
                                    LogUtils.info("xyz", "放电倒计时");
                                    // The device figure is in minutes, e.g. "30" gives 1800 s. It
                                    // throws if getMinutesLeft() is not numeric.
                                    AppConfig.timeLength = Integer.valueOf(deviceData.getMinutesLeft())*60;
                                    LogUtils.info("xyz","设备中device.getPbStatus() constant.timelength:"+AppConfig.timeLength);
                                    showCountdown(AppConfig.timeLength, AppConfig.chargeTime, "1", "首次放电");
                                    reportChargeBegin(AppConfig.chargeTime);
                                } else {
                                    // Any other status sends a charge for chargeTime minutes; on
                                    // success the countdown runs the full span, so 30 minutes
                                    // gives a timeLength of 1800 seconds.
                                    MyApplication.getInstance().chargeHelper.startCharge(AppConfig.chargeTime, new ChargeCommand() {
                                        @Override
                                        public void onSuccess() {
                                            super.onSuccess();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LogUtils.info("xyz", "放电上报");
                                                    reportChargeBegin(AppConfig.chargeTime);
                                                    LogUtils.info("xyz","Constant.timeLength:"+AppConfig.timeLength);
                                                    LogUtils.info("xyz","Constant.chargeTime:"+AppConfig.chargeTime);
                                                    AppConfig.timeLength = AppConfig.chargeTime * 60;
                                                    showCountdown(AppConfig.timeLength, AppConfig.chargeTime, "1", "首次放电");
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    }

                });
            }

            @Override
            public void onFail() {
                super.onFail();
                LogUtils.info("xyz", "ChargeBlueTooth connectDevice onFail DeviceWrong");
                // The error text goes to whichever loading layout is showing.
                if (isLoadingOneShown) {
                    showBluetoothConnectError();
                } else {
                    showConnectError();
                }
            }
        });

    }

    /**
     * Shows a running charge. Refer 2 sets the tracker's refer page to index and refer 1 to
     * loading2, and the page event follows the connection type. The Bluetooth link is dropped, the
     * countdown view is started on the UI thread, and a broadcast announces the running order.
     */
    public void showCountdown(final int timeLeft, final int chargingTime, final String refer, final String referName) {
        if (refer.equals("2")) {
            pageTracker.setReferPageId("1001");
            pageTracker.setReferPageName("index");
        } else if (refer.equals("1")) {
            pageTracker.setReferPageId("1013");
            pageTracker.setReferPageName("loading2");
        }
        if (AppConfig.connectType == AppConfig.connectTypeBluetooth){
            reportPageEvent("1007", "time", refer, referName);
        }else if(AppConfig.connectType == AppConfig.connectType2G){
            reportPageEvent("1039", "2Gtime", refer, referName);
        }
        // Disconnecting here means every path that reaches the countdown leaves no Bluetooth link
        // open while it runs.
        MyApplication.getInstance().chargeHelper.disconnect();
        // Callers include Bluetooth and charge-command callbacks, so the view changes go through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingOneLayout.setVisibility(View.GONE);
                loadingTwoLayout.setVisibility(View.GONE);
                loadingTipTv.setVisibility(View.GONE);
                titleTv.setText("倒计时");
                wrongTipTv.setVisibility(View.VISIBLE);
                chargeLoadingProgress.setVisibility(View.VISIBLE);
                // timeLeft is in seconds and chargingTime in minutes, matching how AppConfig holds
                // timeLength and chargeTime.
                chargeLoadingProgress.startCountdown(timeLeft, chargingTime);

            }
        });
        // The broadcast goes out after the UI update is posted, not after it has run.
        sendLastOrderBroadcast();
    }

    /**
     * Sends an ordinary broadcast with action getLastOrderCharging and a boolean extra of the same
     * name set to true; any receiver registered for that action gets it.
     */
    private void sendLastOrderBroadcast() {
        Intent intentGetLastOrder = new Intent("getLastOrderCharging");
        intentGetLastOrder.putExtra("getLastOrderCharging", true);
        sendBroadcast(intentGetLastOrder);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending polls and delayed connects, so no request or charge starts after this
        // screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Dismisses only the device-idle dialog when the screen goes to the background; the dialog is
     * created again only if the device is read again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mcommonDialog != null){
            mcommonDialog.dismiss();
        }
    }

    /**
     * Only request code 12 is handled; results are walked in step with permissions, so the stored
     * callback fires once when fine location is among the granted ones. A denial calls nothing,
     * and the waiting step never runs.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results){
        super.onRequestPermissionsResult(requestCode,permissions,results);
        switch(requestCode){
            case 12:
                if(results.length>0){
                    for(int i =0;i<results.length;i++){
                        if(results[i]==PackageManager.PERMISSION_GRANTED){
                            handlePermissionGranted(permissions[i]);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the callback first, then runs handlePermissionGranted at once for each permission
     * already granted and asks only for the rest. When fine location is already granted, the
     * callback runs synchronously inside this call, before any request dialog; when both
     * permissions are granted, no request is sent.
     */
    private void requestLocationPermission(PermissionCallback callback){
        this.permissionCallback =callback;
        String locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
        String locationExtraPermission = Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS;
        String[] permissions = new String[]{locationPermission,locationExtraPermission};
        List<String> permissionRequest = new ArrayList<>();

        for(String permission:permissions){
            if(ContextCompat.checkSelfPermission(this,permission)==PackageManager.PERMISSION_GRANTED){
                handlePermissionGranted(permission);
            }else{
                permissionRequest.add(permission);
            }
        }
        if(!permissionRequest.isEmpty()){
            CommonUtils.requestPermissions(GSConnectChargeActivity.this,permissionRequest.toArray(new String[permissionRequest.size()]),permissionRequestCode);
        }
    }
    /**
     * Only fine location runs the callback; a grant of the extra-commands permission does nothing.
     * The callback stays stored after it runs.
     */
    private void handlePermissionGranted(String permission) {
        switch (permission){
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if(permissionCallback != null){
                    permissionCallback.onGranted();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Tells device/use/notify that charging began, sending the device address and the current
     * AppConfig.orderId; the reply is only logged and errors are ignored, so no screen waits on
     * it.
     */
    public void reportChargeBegin(final int chargeTime) {
        RequestParams params = new RequestParams();
        params.put("mac_address", AppConfig.macAddress);
        params.put("order_id", String.valueOf(AppConfig.orderId));
        LogUtils.info("xyz","chargeBegin orderId:"+AppConfig.orderId);
        ApiClient.sendRequest(MyApplication.getContext(), params, "device/use/notify", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);

            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int index) {
                LogUtils.info("johndoe", ">>放点上报》》》>>" + response);
            }
        });
    }

    /**
     * Bluetooth fallback for 2G devices, handling status as readBluetoothDeviceStatus does, except
     * that the idle dialog has explicit confirm and cancel labels. The charge callback calls
     * showCountdown directly and relies on its own runOnUiThread for the view changes.
     */
    public void connect2GDevice() {
        MyApplication.getInstance().chargeHelper.connectDevice(new ChargeListener() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                LogUtils.info("test", "2G流程下蓝牙连接成功");

                MyApplication.getInstance().chargeHelper.readDeviceData(new ChargeHelper.ChargeCallback() {
                    @Override
                    public void onDeviceData(DeviceData deviceData) {
                        super.onDeviceData(deviceData);
                        //00 放电 01 倒计时 02 空闲状态 80 极低电量
                        if (deviceData.getStatus().equals("80")) {
                            MyApplication.getInstance().chargeHelper.disconnect();
                            Intent intent = new Intent(GSConnectChargeActivity.this, GSDeviceLowPowerActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            if (deviceData.getStatus().equals("02")) {
                                MyApplication.getInstance().chargeHelper.disconnect();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mcommonDialog = new CommonDialog(GSConnectChargeActivity.this, R.style.dialog, getResources().getString(R.string.charging_tip), new CommonDialog.ButtonClickListener() {
                                            @Override
                                            public void onButtonClick(Dialog dialog, boolean confirm) {
                                                if (confirm) {
                                                    Intent intent = new Intent(GSConnectChargeActivity.this, GSMapActivity.class);
                                                    intent.putExtra("refer_page_id", "1013");
                                                    intent.putExtra("refer_page_name", "loading2");
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }
                                        });
                                        mcommonDialog.setSubmitText("确定").setCancelText("取消").show();
                                    }
                                });
                            } else {
                                LogUtils.info("xyz", "deviceStatus:" + deviceData.getStatus());
                                if (AppConfig.chargeTime <= 0) {
                                    AppConfig.timeLength = Integer.valueOf(deviceData.getMinutesLeft());
                                }
                                // Already counting down: the start is reported before the
                                // countdown shows, and no charge command is sent.
                                if (deviceData.getStatus().equals("01")) {
                                    LogUtils.info("xyz", "放电倒计时01");
                                    // On this path the device figure is multiplied by 60, e.g.
                                    // "30" gives 1800. Integer.valueOf throws
                                    // NumberFormatException if getMinutesLeft() is not a plain integer.
                                    AppConfig.timeLength = Integer.valueOf(deviceData.getMinutesLeft())*60;
                                    LogUtils.info("xyz", "设备中device.getPbStatus() constant.timelength:" + AppConfig.timeLength);
                                    reportChargeBegin(AppConfig.chargeTime);
                                    showCountdown(AppConfig.timeLength, AppConfig.chargeTime, "1", "首次放电");
                                } else {
                                    LogUtils.info("xyz", "放电倒计时00");
                                    // Any other status sends a charge for chargeTime minutes, the
                                    // span stored from the last order reply; for example 1800
                                    // seconds of useSpan gives 30 minutes here and a countdown of
                                    // 1800 seconds on success.
                                    MyApplication.getInstance().chargeHelper.startCharge(AppConfig.chargeTime, new ChargeCommand() {
                                        @Override
                                        public void onSuccess() {
                                            super.onSuccess();
                                            LogUtils.info("xyz", "放电上报");
                                            reportChargeBegin(AppConfig.chargeTime);
                                            LogUtils.info("xyz", "Constant.timeLength:" + AppConfig.timeLength);
                                            LogUtils.info("xyz", "Constant.chargeTime:" + AppConfig.chargeTime);
                                            AppConfig.timeLength = AppConfig.chargeTime * 60;
                                            showCountdown(AppConfig.timeLength, AppConfig.chargeTime, "1", "首次放电");
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail() {
                super.onFail();
                LogUtils.info("test", "connect2GDevice onFail DeviceWrong");
                // A failed link reports to whichever loading layout is showing, stage one on the
                // connect path and stage two after polling.
                if (isLoadingOneShown) {
                    showBluetoothConnectError();
                } else {
                    showConnectError();
                }
            }
        });
    }

    /**
     * Connect-path link: once open, it reads the device and hands the status to handleDeviceStatus
     * with startChargeAtOnce false, so the server's latest order decides whether to charge. A
     * failed link reports to stage one regardless of which layout is showing.
     */
    public void connectDevice() {
        MyApplication.getInstance().chargeHelper.connectDevice(new ChargeListener() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                LogUtils.info("xyz", "连接蓝牙成功");
                MyApplication.getInstance().chargeHelper.readDeviceData(new ChargeHelper.ChargeCallback() {
                    @Override
                    public void onDeviceData(DeviceData deviceData) {
                        super.onDeviceData(deviceData);
                        LogUtils.info("xyz","getDeviceData:"+deviceData.getStatus());
                        handleDeviceStatus(deviceData, false);
                    }
                });
            }

            @Override
            public void onFail() {
                super.onFail();
                LogUtils.info("xyz","connectDevice onFail DeviceWrong");
                showBluetoothConnectError();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Does what the back arrow does, but sends no click report even after a Bluetooth failure.
        super.onBackPressed();
        chargeLoadingProgress.stop();
        MyApplication.getInstance().chargeHelper.disconnect();
        Intent intent = new Intent(this, GSMapActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Requests the ad for position 1. The banner shows only when the reply status is 1 and the
     * adShowKey flag, which defaults to true, has not been cleared by the close button; otherwise
     * the banner layout is hidden.
     */
    public void loadAdvert() {
        RequestParams params = new RequestParams();
        params.put("position", "1");
        ApiClient.sendRequest(this, params, "index/advert", new JsonCallback<AdvertResponse>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(AdvertResponse response, int index) {
                if (isSuccess()) {
                    // A successful reply with a null body leaves the banner as it was.
                    if (response != null) {
                        if (response.getStatus() == 1 && (boolean) SpUtils.getValue(MyApplication.getContext(), SpUtils.adShowKey, true)) {
                            adLayout.setVisibility(View.VISIBLE);
                            advertEntity = response.getAdvert();
                            LogUtils.info("jd",">>getAdvert>>"+advertEntity.getImage());
                            imageLoader.displayImage(advertEntity.getImage(), adImage, options, displayListener);
                        } else {
                            adLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A refused reply shows the server message as a toast and leaves the banner as
                    // it was.
                    ToastUtils.showToast(MyApplication.getContext(), getMessage());
                }
            }


        });
    }


    /**
     * Shared status handling after a Bluetooth read: 80 goes to the low-power screen, 02 shows the
     * dialog that returns to the map, and 01 asks the server for the latest order. Any other
     * status charges at once when startChargeAtOnce is true, or also asks the server;
     * connectDevice passes false.
     */
    public void handleDeviceStatus(DeviceData deviceData, boolean startChargeAtOnce) {
        //00 放电 01 倒计时 02 空闲状态 80 极低电量
        if (deviceData.getStatus().equals("80")) {
            MyApplication.getInstance().chargeHelper.disconnect();
            Intent intent = new Intent(GSConnectChargeActivity.this, GSDeviceLowPowerActivity.class);
            startActivity(intent);
            finish();
        } else if (deviceData.getStatus().equals("02")) {
            MyApplication.getInstance().chargeHelper.disconnect();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mcommonDialog = new CommonDialog(GSConnectChargeActivity.this, R.style.dialog, getResources().getString(R.string.charging_tip), false, new CommonDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                Intent intent = new Intent(GSConnectChargeActivity.this, GSMapActivity.class);
                                // This map return is tagged with refer page loading, unlike the 02
                                // dialogs in the two other Bluetooth paths, which use loading2.
                                intent.putExtra("refer_page_id", "1005");
                                intent.putExtra("refer_page_name", "loading");
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                    mcommonDialog.show();
                }
            });
        } else if(deviceData.getStatus().equals("01")){
            LogUtils.info("xyz", "deviceStatus:" + deviceData.getStatus());
            //如果是放电倒计时的话，先去请求最后订单接口
            requestLastOrderStatus();
        } else {
            LogUtils.info("xyz", "放电倒计时00");
            //如果是放电怎么走
            if(startChargeAtOnce) {
                // Charges for chargeTime minutes; on success the countdown runs the full span, as
                // chargeTime times 60 seconds.
                MyApplication.getInstance().chargeHelper.startCharge(AppConfig.chargeTime, new ChargeCommand() {
                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        LogUtils.info("xyz", "放电上报");
                        reportChargeBegin(AppConfig.chargeTime);
                        LogUtils.info("xyz", "Constant.timeLength:" + AppConfig.timeLength);
                        LogUtils.info("xyz", "Constant.chargeTime:" + AppConfig.chargeTime);
                        AppConfig.timeLength = AppConfig.chargeTime * 60;
                        showCountdown(AppConfig.timeLength, AppConfig.chargeTime, "1", "首次放电");
                    }
                });
            }else{
                LogUtils.info("xyz","requestBloothLastStatus");
                requestLastOrderStatus();
            }
        }
    }
    /**
     * deviceDetail is passed on as the raw "data" string from the pay detail response. This screen closes
     * afterwards.
     */
    public void startOrderControlActivity(String deviceDetail) {
        Intent intent = new Intent(GSConnectChargeActivity.this, GSOrderContorlActivity.class);
        intent.putExtra("refer_page_id", "1005");
        intent.putExtra("refer_page_name", "loading");

        intent.putExtra("deviceDetail", deviceDetail);
        intent.putExtra("param_mode",2);
        startActivity(intent);
        finish();
    }

    /**
     * Used when there is no order to resume: asks devices/pay/detail about the device and passes
     * its data string to the order screen, which also closes this one. A refused reply shows a
     * dialog whose confirm drops the Bluetooth link and returns to the map; network errors go to
     * the loading layout that is showing.
     */
    private void requestPayDetail() {
        RequestParams params = new RequestParams();
        params.put("mac_address", AppConfig.macAddress);
        ApiClient.sendRequest(this, params, "devices/pay/detail", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if(CommonUtils.isNetworkException(e)) {
                    if (isLoadingOneShown) {
                        showBluetoothConnectError();
                    } else {
                        showConnectError();
                    }
                }
            }

            @Override
            public void onResponse(String response, int index) {
                if (isSuccess()) {
                    LogUtils.info("jd", ">>GSDeviceDeatilEntity>>" + getData());
                    startOrderControlActivity(getData());
                } else {
                    CommonDialog errorDialog =new CommonDialog(GSConnectChargeActivity.this, R.style.dialog, false,
                            getMessage(),"返回首页", false, false, new CommonDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                MyApplication.getInstance().chargeHelper.disconnect();
                                Intent intent = new Intent(GSConnectChargeActivity.this, GSMapActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                    errorDialog.show();
                }
            }

        });
    }
}
