/*
 * Runs the app's home screen: a map centred on the device's position that shows nearby charging
 * shops, a charge-status bubble for the user's latest order, an advert, a user-centre drawer and
 * an in-app upgrade. One location fix from onLocationChanged sets currentLatLng. After that, every
 * finished camera move calls requestNearbyShops, whose response becomes shopItems and is drawn by
 * loadShopPages through addShopMarkers or addPageMarkers on the UI thread. Login state decides
 * whether loadLastOrder runs, and updateChargeState turns the order status into bubble visibility
 * plus one of two one-second Timer countdowns that report back through Handlers. GPS settings,
 * store list, search and login screens return through onActivityResult with request codes 0, 1, 2
 * and 3.
 */
package com.ellano.wecharge.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellano.wecharge.Bridge.GSWebViewActivity;
import com.ellano.wecharge.Entity.GSAdEntity;
import com.ellano.wecharge.Entity.GSLastHomeOrderEntity;
import com.ellano.wecharge.Entity.GSShopItemEntity;
import com.ellano.wecharge.Entity.GSUserInfoEntity;
import com.ellano.wecharge.Entity.GSVersionEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.common.CommonDialog;
import com.ellano.wecharge.common.FadeInDisplayListener;
import com.ellano.wecharge.fragment.UserCenterFragment;
import com.ellano.wecharge.listener.menu.OnMenuSlideListener;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.response.AdvertResponse;
import com.ellano.wecharge.utils.ApkDownloader;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.AppInfoUtils;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.DensityUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.SpUtils;
import com.ellano.wecharge.utils.ToastUtils;
import com.ellano.wecharge.view.LeftDrawerLayout;
import com.google.gson.Gson;
import com.google.zxing.activity.CaptureActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.Circle;
import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSessionConfig;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.Projection;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地图主界面
 */
public class GSMapActivity extends BaseActivity implements OnMenuSlideListener, TencentLocationListener {
    /**
     * Refer page id and name that onRestart copies into the page tracker. Because they are public
     * and static, they outlive any one instance and can be set without holding a reference to it.
     */
    public static String referPageId = "";
    public static String referPageName = "";
    private MapView mapView;
    private ImageView centerImage;
    private ImageButton locationButton;
    private ImageButton helpButton;

    private ImageView qrCodeButton;
    private LinearLayout markerInfoLayout;
    private TextView storeNameText;
    private TextView addressText;
    private TextView totalNumText;
    private TextView useNumText;
    private TextView distanceText;
    private ImageButton ticButton;
    private LinearLayout distanceLayout;
    private RelativeLayout chargeTipLayout;
    private View shadowView;
    private RelativeLayout personLayout;
    private LinearLayout startChargingLayout;
    private LinearLayout chargingLayout;
    private TextView chargingButtonText;
    private TextView tipStatusText;
    private TextView underFlagText;
    private ImageView adImage;
    private TextView serverUrlText;
    private TextView searchText;
    private RelativeLayout storeLayout;
    private Marker locationMarker;
    /**
     * True between onCameraChange and onCameraChangeFinish. While it is set, addShopMarkers and
     * addPageMarkers drop their input, and the next finished move requests the shops again.
     */
    private boolean mapBusy;
    /**
     * Tag of the latest nearby-shop request, in the form longitude_latitude. A newer camera
     * position uses it to cancel that request before sending its own.
     */
    private String lastRequestKey;
    /**
     * Countdown task for an order that is charging. loadLastOrder cancels and nulls this task and
     * chargeTimer before updateChargeState can start a new one, so a fresh order response does not
     * leave an older task ticking.
     */
    private TimerTask chargeCountTask;
    private TimerTask keepTimeTask;
    private Timer chargeTimer;
    private Timer keepTimer;
    /**
     * Decides what a tap on the charging bubble opens. It is true after the countdown reaches zero
     * or when a finished order is inside its ten-minute window, and false while charging or once
     * the keep window has run out.
     */
    private boolean chargeFinished = false;

    /**
     * Set from the version response. When true, neither the upgrade dialog nor the download dialog
     * can be cancelled, and declining or a failed download exits the app.
     */
    private boolean forceUpgrade;
    private File apkFile;
    private ProgressDialog downloadDialog;
    private com.tencent.tencentmap.mapsdk.map.TencentMap tencentMap;
    private Circle accuracyCircle;
    private TencentLocation tencentLocation;

    private TencentLocationManager locationManager;
    private TencentLocationRequest locationRequest;
    private LatLng currentLatLng;
    private LatLng selectedLatLng;
    private ArrayList<GSShopItemEntity> shopItems;
    private UserCenterFragment leftMenuFragment;
    private Marker selectedMarker;
    private LatLng cameraCenter;

    private DisplayImageOptions imageOptions;
    private ImageLoadingListener displayListener = new FadeInDisplayListener();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private GSAdEntity adEntity;
    private GSLastHomeOrderEntity lastOrder;
    private LocationManager systemLocationManager;
    /**
     * The string "location" equals Context.LOCATION_SERVICE, so getSystemService returns the
     * platform LocationManager. locationTitle is the title of the own-position marker, and the
     * marker click listener compares against it to ignore taps on that marker.
     */
    private String locationServiceName = "location";
    private String locationTitle = "location";
    private String selectedShopName;
    private String cityName;
    TencentSearch tencentSearch;
    /**
     * Counts onCameraChange calls within one move. Only the first call sets markerSelected and
     * later calls clear it; onCameraChangeFinish resets the count to zero.
     */
    private int cameraChangeCount = 0;
    /**
     * Whether the shop info panel may reappear after a camera move. A marker tap sets it, the
     * locate button clears it, and onResume sets it from returnedFromStoreList.
     */
    private boolean showInfoWindow = false;

    public LeftDrawerLayout drawerLayout;
    private boolean returnedFromStoreList = false;
    /**
     * Markers are drawn in pages of pageSize shops; loadShopPages does the splitting.
     */
    private List<PageLoaderThread> pageLoaders = new ArrayList<>();
    private int pageSize = 10;
    /**
     * Seconds the finished bubble stays visible: 600, that is 10 × 60. keepTimeTask counts it down
     * once per second.
     */
    private int keepCountdown = 10 * 60;
    /**
     * Cached login flag that decides whether the QR button scans or opens login. refreshLoginState
     * sets it, and so does a successful login result.
     */
    private boolean loggedIn = false;
    private boolean markerSelected = false;
    private boolean cameraMoved = false;


    /**
     * Forwards the restart to the MapView and puts the static refer page back into the tracker. It
     * then re-checks login, which also reloads the last order when the user is logged in.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.info("zhangsan", ">>did GSMapActivity onRestart>>referPageId>>" + referPageId + ">>referPageName>>" + referPageName);
        LogUtils.info("fxg", "map onRestart");
        mapView.onRestart();
        mapView.onResume();
        pageTracker.setReferPageId(referPageId);
        pageTracker.setReferPageName(referPageName);
        refreshLoginState();
    }

    /**
     * Setup runs in a fixed order. Image options and tracker ids come first, so the report from
     * refreshLoginState carries page 1001/index. Views come before initLocation and bindListeners
     * because both use tencentMap and the views. The advert, listener and version requests follow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_content);
        LogUtils.info("dadian", "onCreate");
        // Adverts show bg_fail for an empty URI or a failed load. Images are cached in memory and
        // on disk and are down-sampled by integer factors.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.bg_fail)
                .showImageOnFail(R.mipmap.bg_fail)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true).build();
        // The launching screen's page id and name become the tracker's refer page.
        String fromPageId = getIntent().getStringExtra("refer_page_id");
        String fromPageName = getIntent().getStringExtra("refer_page_name");
        pageTracker.setReferPageId(fromPageId);
        pageTracker.setReferPageName(fromPageName);
        pageTracker.setPageId("1001");
        pageTracker.setPageName("index");//pageName
        initViews();
        initLocation();
        hideServerUrl();

        refreshLoginState();

        loadAdvert();
        bindListeners();
        checkVersion();

    }

    /**
     * Sends one status event for this page: it sets the status id and name, submits, then resets
     * the tracker. Callers pair a numeric id with a label, for example 1 with not logged in and 4
     * with charging.
     */
    private void reportPageInfo(String statusId, String statusName) {
        pageTracker.setStatusId(statusId);
        pageTracker.setStatusName(statusName);
        pageTracker.submit();
        pageTracker.reset();
    }

    /**
     * Binds every view by id, underlines the tv_under_flag text with anti-aliasing and sets the
     * map to zoom 15.
     */
    public void initViews() {
        mapView = (MapView) findViewById(R.id.map);
        centerImage = (ImageView) findViewById(R.id.center_img);
        locationButton = (ImageButton) findViewById(R.id.btn_show_location);
        qrCodeButton = (ImageView) findViewById(R.id.btn_qr_code);
        markerInfoLayout = (LinearLayout) findViewById(R.id.marker_showinfo_layout);
        addressText = (TextView) findViewById(R.id.address_tv);
        totalNumText = (TextView) findViewById(R.id.totalnum_tv);
        useNumText = (TextView) findViewById(R.id.usenum_tv);
        distanceText = (TextView) findViewById(R.id.distance_tv);
        distanceLayout = (LinearLayout) findViewById(R.id.distance_layout);
        drawerLayout = (LeftDrawerLayout) findViewById(R.id.id_drawerlayout);
        chargeTipLayout = (RelativeLayout) findViewById(R.id.charge_tip_layout);
        shadowView = findViewById(R.id.shadow);
        ticButton = (ImageButton) findViewById(R.id.btn_show_tic);
        storeNameText = (TextView) findViewById(R.id.store_tv);
        helpButton = (ImageButton) findViewById(R.id.btn_show_tic);
        personLayout = (RelativeLayout) findViewById(R.id.person_layout);
        startChargingLayout = (LinearLayout) findViewById(R.id.ll_startCharging);
        chargingLayout = (LinearLayout) findViewById(R.id.ll_charging);
        underFlagText = (TextView) findViewById(R.id.tv_under_flag);
        tipStatusText = (TextView) findViewById(R.id.tv_tipStatus);
        adImage = (ImageView) findViewById(R.id.iv_ad);
        serverUrlText = (TextView) findViewById(R.id.tv_serverURL);
        chargingButtonText = (TextView) findViewById(R.id.btn_charging);
        storeLayout = (RelativeLayout) findViewById(R.id.store_rl);
        underFlagText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        underFlagText.getPaint().setAntiAlias(true);
        searchText = (TextView) findViewById(R.id.search_text);


        tencentMap = mapView.getMap();
        tencentMap.setZoom(15);

        // Pre-creates a Sonic session for the same fault-help URL that the help button later opens
        // in GSWebViewActivity.
        SonicSessionConfig sessionConfig = new SonicSessionConfig.Builder().build();
        SonicEngine.getInstance().preCreateSession(ApiClient.buildH5Url("/#/Fault"), sessionConfig);
    }


    /**
     * Requests location updates only when the GPS provider is enabled. Otherwise it shows the GPS
     * dialog and leaves tencentSearch unset. onActivityResult calls this method again when request
     * code 0 returns RESULT_CANCELED, and because the manager and request are rebuilt on every
     * call, a repeat call after GPS is enabled starts updates.
     */
    private void initLocation() {
        systemLocationManager = (LocationManager) getSystemService(locationServiceName);
        locationManager = TencentLocationManager.getInstance(this);
        locationRequest = TencentLocationRequest.create();
        if (!systemLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            LogUtils.info("fxg", "当前未打开GPS");
            showGpsDialog();
        } else {
            LogUtils.info("fxg", "已经打开GPS");
            locationManager.requestLocationUpdates(locationRequest, this);
            tencentSearch = new TencentSearch(this);
        }
    }

    /**
     * Mirrors CommonUtils.isLoggedIn in loggedIn and in the QR button icon. When logged out it
     * hides the charge bubble and reports status 1. When logged in it fetches the latest order,
     * whose response decides the bubble and reports its own status.
     */
    private void refreshLoginState() {
        if (!CommonUtils.isLoggedIn()) {
            loggedIn = false;
            qrCodeButton.setBackgroundResource(R.mipmap.icon_login);
            // 初始登录状态隐藏充电按钮
            chargeTipLayout.setVisibility(View.GONE);
            reportPageInfo("1", "未登录");
        } else {
            loggedIn = true;
            qrCodeButton.setBackgroundResource(R.mipmap.scan_qr_code);
            //登陆成功后也要请求last订单
            loadLastOrder();
        }
    }

    private void hideServerUrl() {
        serverUrlText.setVisibility(View.GONE);
        serverUrlText.setVisibility(View.GONE);
    }

    /**
     * Calls the version endpoint with empty params. Errors are ignored, and any response goes to
     * showUpgradeDialog, which decides whether to prompt.
     */
    private void checkVersion() {
        RequestParams params = new RequestParams();
        ApiClient.sendRequest(this, params, "version", new JsonCallback<GSVersionEntity>(new ResponseParser()) {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(GSVersionEntity versionUrlEntity, int id) {
                showUpgradeDialog(versionUrlEntity);
            }

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }
        });
    }


    /**
     * Confirm opens the system location settings with request code 0; cancel only closes the
     * dialog.
     */
    public void showGpsDialog() {
        new CommonDialog(this, R.style.dialog, false, "请在手机系统设置中打开GPS定位",
                new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                        }
                    }
                }).setSubmitText("确定").setCancelText("取消").show();
    }

    /**
     * Adds the UserCenterFragment to the menu container the first time. Later calls find it by id
     * and only refresh its mobile text. It registers this activity as the slide listener on every
     * call, so onMenuSlide reports both opening and closing.
     */
    private void showLeftMenu() {
        FragmentManager ft = getSupportFragmentManager();
        leftMenuFragment = (UserCenterFragment) ft.findFragmentById(R.id.id_container_menu);
        drawerLayout.setOnMenuSlideListener(this);
        if (null == leftMenuFragment) {
            LogUtils.info("fxg", "mLeftMenuFragment == null");
            leftMenuFragment = new UserCenterFragment();
            ft.beginTransaction().add(R.id.id_container_menu, leftMenuFragment).commit();
        } else {
            LogUtils.info("fxg", "mLeftMenuFragment != null");
            leftMenuFragment.updateMobileText();
        }
    }


    /**
     * shadowView covers the map while the drawer is open, and its click listener closes the drawer
     * again.
     */
    public void openDrawer() {
        drawerLayout.openMenu();
        shadowView.setVisibility(View.VISIBLE);
    }


    public void closeDrawer() {
        drawerLayout.closeMenu();
        shadowView.setVisibility(View.GONE);
    }

    /**
     * 根据服务器返回的公共充电桩列表，添加Marker，并展示在地图上
     */
    private synchronized void addShopMarkers(final ArrayList<GSShopItemEntity> shopList) {
        // Synchronized with addPageMarkers and checked against mapBusy on the calling thread; the
        // drawing itself is posted to the UI thread. Clearing all overlays also removes the
        // own-position marker and accuracy circle, so updateLocationMarker adds them back after
        // the shop markers. Each marker carries its shop's DevicesBean as its tag, and its
        // coordinates are parsed from strings.
        if (!mapBusy) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //必须每次重新addMarker之前，clear所有的覆盖物，否则会跟之前的重叠
                    tencentMap.clearAllOverlays();
                    LogUtils.info("fxg", "clearAllOverlays");
                    LogUtils.info("fxg", "itemsBeanList size:" + shopList.size());
                    for (int i = 0; i < shopList.size(); i++) {
                        GSShopItemEntity shopItemEntity = shopList.get(i);
                        String title = shopItemEntity.getShop_name();
                        String snippet = shopItemEntity.getAddress();
                        GSShopItemEntity.DevicesBean devicesBean = shopItemEntity.getDevices();
                        String longitude = shopItemEntity.getLongitude();
                        String latitude = shopItemEntity.getLatitude();
                        double lon = Double.parseDouble(longitude);
                        double lat = Double.parseDouble(latitude);
                        LatLng latLng = new LatLng(lat, lon);
                        tencentMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_home_desk)).anchor(0.5f, 0.5f)
                                .title(title).snippet(snippet).tag(devicesBean));
                    }
                    updateLocationMarker();
                }
            });
        }
    }

    /**
     * 根据服务器返回的公共充电桩列表，添加Marker，并展示在地图上
     */
    private synchronized void addPageMarkers(final int pageIndex, final ArrayList<GSShopItemEntity> shops) {
        // Draws one page of shops. Only page 0 clears the map and restores the own-position
        // marker, so later pages are added on top of it. The pages must therefore reach the UI
        // thread in index order, which holds when loadShopPages posts them from one loop.
        if (!mapBusy) {
            LogUtils.info("wx", ">>addPageMarkers>>" + pageIndex + ",>>" + shops.size());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pageIndex == 0) {
                        //必须每次重新addMarker之前，clear所有的覆盖物，否则会跟之前的重叠
                        tencentMap.clearAllOverlays();
                        updateLocationMarker();
                    }

                    for (int i = 0; i < shops.size(); i++) {
                        GSShopItemEntity shopItemEntity = shops.get(i);
                        String title = shopItemEntity.getShop_name();
                        String snippet = shopItemEntity.getAddress();
                        GSShopItemEntity.DevicesBean devicesBean = shopItemEntity.getDevices();
                        String longitude = shopItemEntity.getLongitude();
                        String latitude = shopItemEntity.getLatitude();
                        double lon = Double.parseDouble(longitude);
                        double lat = Double.parseDouble(latitude);
                        LatLng latLng = new LatLng(lat, lon);
                        tencentMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_home_desk)).anchor(0.5f, 0.5f)
                                .title(title).snippet(snippet).tag(devicesBean));
                    }
                }
            });
        }
    }

    /**
     * Needs currentLatLng and tencentLocation from a successful onLocationChanged. It adds a fresh
     * own-position marker and circle, replacing the field references after clearAllOverlays
     * removed the old ones. The circle radius is the fix accuracy in metres, and 0x440000FF is
     * blue at alpha 0x44, about 27 percent opaque.
     */
    private void updateLocationMarker() {
        locationMarker = tencentMap.addMarker(new MarkerOptions().position(currentLatLng).icon(BitmapDescriptorFactory
                .fromResource(R.mipmap.icon_location_map)).anchor(0.5f, 0.5f).title(locationTitle));
        accuracyCircle = tencentMap.addCircle(new CircleOptions().center(currentLatLng).radius(tencentLocation.getAccuracy()).fillColor(0x440000FF).strokeWidth(0));

        locationMarker.setPosition(currentLatLng);
        locationMarker.setRotation(tencentLocation.getBearing());
        accuracyCircle.setCenter(currentLatLng);
        accuracyCircle.setRadius(tencentLocation.getAccuracy());
    }

    /**
     * 绑定各种控件的事件
     */
    private void bindListeners() {
        // Opens search with request code 2 only once a fix exists, passing the current coordinates
        // and the city from reverse geocoding. Before the first fix, a tap only sends the click
        // report.
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClick("1005", "index_search");
                Intent intent = new Intent(GSMapActivity.this, GSSearchActivity.class);
                if (currentLatLng != null) {
                    intent.putExtra("locationlat", currentLatLng.getLatitude());
                    intent.putExtra("locationlng", currentLatLng.getLongitude());
                    intent.putExtra("locationCity", cityName);
                    startActivityForResult(intent, 2);
                }

            }
        });
        // When logged in, the avatar opens the drawer. Otherwise it opens login with request code
        // 3, with index (1001) as the refer page.
        personLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonUtils.isLoggedIn()) {
                    reportClick("1033", "index_UserCenter");
                    showLeftMenu();
                    openDrawer();
                } else {
                    Intent intent = new Intent(GSMapActivity.this, GSLoginActivity.class);
                    //手动设置refer_id和refer_name,为1001,index
                    intent.putExtra("refer_page_id", "1001");
                    intent.putExtra("refer_page_name", "index");
                    startActivityForResult(intent, 3);
                }
            }
        });

        shadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });

        // Navigation uses selectedLatLng from a marker tap or a store-list result. The marker
        // title overrides selectedShopName only when the panel was filled from a marker; a
        // store-list result nulls selectedMarker so that its shop name is kept.
        distanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClick("1034", "index_poi_navigation");
                double lat = selectedLatLng.getLatitude();
                double lng = selectedLatLng.getLongitude();
                if (selectedMarker != null) {
                    selectedShopName = selectedMarker.getTitle();
                }
                navigateToShop(activityContext, lat, lng, selectedShopName);
            }
        });

        storeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClick("1006", "index_shoplist");
                openStoreList();
            }
        });

        tencentMap.setOnMapClickListener(new TencentMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                //隐藏结果信息
                if (markerInfoLayout.getVisibility() == View.VISIBLE)
                    markerInfoLayout.setVisibility(View.GONE);
            }
        });

        // GPS is re-checked on each tap. With GPS on, the tap hides the panel and clears
        // showInfoWindow so the panel does not return after the move. It then animates to the
        // stored fix, which is the position from the first fix because updates are paused after
        // it.
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClick("1003", "index_location");
                boolean gpsOpen = systemLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
                if (!gpsOpen) {
                    showGpsDialog();
                } else {
                    mapView.setVisibility(View.VISIBLE);
                    if (markerInfoLayout.getVisibility() == View.VISIBLE)
                        markerInfoLayout.setVisibility(View.GONE);
                    showInfoWindow = false;
                    if (currentLatLng != null)
                        tencentMap.animateTo(currentLatLng);
                }


            }
        });
        // Uses the cached loggedIn flag. When logged in, it scans with CaptureActivity if a camera
        // is available and otherwise shows a permission toast. When logged out, it opens login
        // with request code 3.
        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) {
                    reportClick("1002", "index_scan");
                    // 检查手机摄像头是否可用
                    if (CommonUtils.isCameraAvailable()) {
                        Intent intent = new Intent(GSMapActivity.this, CaptureActivity.class);
                        //手动设置fromPageIdf和fromPageName,为1001,index
                        intent.putExtra("refer_page_id", "1001");
                        intent.putExtra("refer_page_name", "index");
                        startActivity(intent);
                    } else {
                        Toast.makeText(GSMapActivity.this, "请打开此应用的摄像头权限！", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    reportClick("1001", "index_register");
                    Intent intent = new Intent(GSMapActivity.this, GSLoginActivity.class);
                    //手动设置fromPageIdf和fromPageName,为1001,index
                    intent.putExtra("refer_page_id", "1001");
                    intent.putExtra("refer_page_name", "index");
                    startActivityForResult(intent, 3);
                }
            }
        });

        // A move that raises onCameraChange exactly once, such as setCenter after a marker tap,
        // leaves markerSelected true. A move that raises it two or more times ends with
        // markerSelected false. On finish, the panel is hidden and shown again only in the first
        // case, and only while showInfoWindow is set.
        tencentMap.setOnMapCameraChangeListener(new TencentMap.OnMapCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LogUtils.info("fxg", "onCameraChange");
                mapBusy = true;

                if (cameraChangeCount == 0) {
                    markerSelected = true;
                    cameraChangeCount++;
                } else {
                    markerSelected = false;
                }
                cameraMoved = true;

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                LogUtils.info("fxg", "onCameraChangeFinish");
                mapBusy = false;

                if (cameraMoved) {
                    if (markerInfoLayout.getVisibility() == View.VISIBLE) {
                        markerInfoLayout.setVisibility(View.GONE);
                    }

                    if (markerSelected && showInfoWindow) {
                        markerInfoLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Reset here so the next move counts from zero again.
                cameraChangeCount = 0;

                // 地图移动结束，发送 API 请求
                double cameraLatitude = cameraPosition.getTarget().getLatitude();
                // The new centre is stored, and shops are requested only once a fix exists,
                // because each shop's distance is measured from currentLatLng.
                double cameraLongitude = cameraPosition.getTarget().getLongitude();
                LatLng latLng = new LatLng(cameraLatitude, cameraLongitude);
                cameraCenter = latLng;
                if (currentLatLng != null) {
                    requestNearbyShops(latLng);
                }
            }
        });

        // Fills the info panel from the tapped shop marker: title, address snippet, a fixed
        // availability text and the straight-line distance from the current fix through
        // formatDistance. It then centres the map on the shop, which runs the camera flow with
        // markerSelected still true.
        tencentMap.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                reportClick("1007", "index_poi");

                // The own-position marker shares the click listener, so its title is used to skip
                // it.
                if (!marker.getTitle().equals(locationTitle)) {
                    markerSelected = true;
                    showInfoWindow = true;
                    selectedMarker = marker;
                    selectedLatLng = marker.getPosition();
                    double distance = mapView.getProjection().distanceBetween(currentLatLng, selectedLatLng);
                    storeNameText.setText(marker.getTitle());
                    addressText.setText(marker.getSnippet());
                    //TODO:添加剩余可用桩的数量
                    totalNumText.setText("可用");
                    distanceText.setText(formatDistance((float) distance));

                    markerInfoLayout.setVisibility(View.VISIBLE);
                    tencentMap.setCenter(selectedLatLng);
                }

                return false;
            }
        });

        // Does nothing until loadAdvert has stored adEntity. It opens the advert target URL in
        // GSWebViewActivity with param_mode 1.
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adEntity != null) {
                    reportClick("1021", "index_ad2_click");
                    Intent intent = new Intent(GSMapActivity.this, GSWebViewActivity.class);
                    intent.putExtra("URL", adEntity.getTarget_url());
                    intent.putExtra("param_mode", 1);
                    startActivity(intent);
                }
            }
        });

        // The start-charging bubble opens GSConnectChargeActivity in connect mode, with index as
        // the refer page.
        startChargingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClickDetail("1018", "index_bubble", "1", "点击首页左上角气泡“您已付款 点我立即 开始充电”");
                // 冲电气泡
                Intent intent = new Intent(GSMapActivity.this, GSConnectChargeActivity.class);
                //手动设置fromPageId和fromPageName,为1001,index
                intent.putExtra("refer_page_id", "1001");
                intent.putExtra("refer_page_name", "index");
                intent.putExtra("params", "connect");
                startActivity(intent);
            }
        });

        // Opens the fault-help page whose Sonic session initViews pre-created, with param_mode 2.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick("1004", "index_help");
                Intent intent = new Intent(GSMapActivity.this, GSWebViewActivity.class);
                intent.putExtra("URL", ApiClient.buildH5Url("/#/Fault"));
                intent.putExtra("Title", "常见问题");
                intent.putExtra("refer_page_id", "1001");
                intent.putExtra("refer_page_name", "index");
                intent.putExtra("param_mode", 2);
                startActivity(intent);
            }
        });

        // Ignored until loadLastOrder has set lastOrder. When charging is finished, it opens the
        // connect screen in chargeFinish mode. While charging, it passes the remaining seconds and
        // the used span divided by 60 through AppConfig; a span of 3600 gives 60.
        chargingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastOrder != null) {
                    if (chargeFinished) {//若充电完成
                        reportClickDetail("1018", "index_bubble", "3", "点击首页左上角气泡“充电完成”");
                        // 挑转停止充电界面
                        Intent intent = new Intent(GSMapActivity.this, GSConnectChargeActivity.class);
                        intent.putExtra("params", "chargeFinish");
                        startActivity(intent);

                    } else {
                        reportClickDetail("1018", "index_bubble", "2", "点击首页左上角气泡“充电中 点击查看”");
                        Intent intent = new Intent(GSMapActivity.this, GSConnectChargeActivity.class);
                        //充电剩余时间
                        AppConfig.timeLength = lastOrder.lastSeconds;
                        AppConfig.chargeTime = lastOrder.getUseSpan() / 60;
                        intent.putExtra("params", "chargeCount");
                        startActivity(intent);
                    }
                }
            }
        });
    }


    /**
     * Passes the current shop list to GSStoreListActivity through shared preferences, as Gson JSON
     * under storeListDataKey, then waits for request code 1. Before the first nearby-shop response
     * shopItems is null, and the tap does nothing.
     */
    private void openStoreList() {
        if (shopItems != null) {
            Intent intent = new Intent(this, GSStoreListActivity.class);
            Gson gson = new Gson();
            String storeListData = gson.toJson(shopItems);
            SpUtils.putValue(MyApplication.getContext(), SpUtils.storeListDataKey, storeListData);
            startActivityForResult(intent, 1);
        }
    }


    /**
     * Sets showInfoWindow from returnedFromStoreList, so a panel filled from a chosen store
     * survives the camera move that centres on it. It also registers this screen as
     * AppConfig.currentActivity.
     */
    @Override
    protected void onResume() {
        LogUtils.info("fxg", "map onResume");
        LogUtils.info("dadian", "onResume");
        super.onResume();
        mapView.onResume();
        if (returnedFromStoreList) {
            showInfoWindow = true;
        } else {
            showInfoWindow = false;
        }
        AppConfig.currentActivity = this;
    }


    @Override
    protected void onPause() {
        LogUtils.info("fxg", "map onPause");
        LogUtils.info("dadian", "onPause");
        super.onPause();
        mapView.onPause();
    }

    /**
     * Clears the map cache and overlays, destroys the MapView and detaches this activity from
     * location updates.
     */
    @Override
    protected void onDestroy() {
        LogUtils.info("fxg", "map onDestroy");
        super.onDestroy();
        tencentMap.clearCache();
        tencentMap.clearAllOverlays();
        mapView.onDestroy();
        locationManager.removeUpdates(this);
    }


    /**
     * Acts only when error equals ERROR_OK; otherwise it logs the reason. It stores the fix,
     * starts an asynchronous reverse geocode, creates the marker and circle once, moves them to
     * the fix and centres the map. It then pauses updates, so the rest of the screen works from
     * this single fix.
     */
    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        if (error == TencentLocation.ERROR_OK) {
            LogUtils.error("location", "onLocationChanged");
            mapView.setVisibility(View.VISIBLE);
            tencentLocation = location;
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            currentLatLng = new LatLng(lat, lng);
            Geo2AddressParam param = new Geo2AddressParam().location(new Location().lat((float) lat).lng((float) lng));
            new TencentSearch(this).geo2address(param, new HttpResponseListener() {
                @Override
                public void onSuccess(int statusCode, BaseObject obj) {
                    Geo2AddressResultObject object = (Geo2AddressResultObject) obj;
                    if (object.result != null) {
                        // The city is the address text before the first 市. For example, 上海市浦东新区
                        // gives 上海, and an address without 市 sets cityName to null.
                        String cityAddr = object.result.address;
                        int cityPos = cityAddr.indexOf("市");
                        cityName = cityPos < 0 ? null : cityAddr.substring(0, cityPos);
                    }
                }

                @Override
                public void onFailure(int i, String s, Throwable throwable) {
                }
            });


            if (locationMarker == null)
                locationMarker = tencentMap.addMarker(new MarkerOptions().position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_location_map))
                        .anchor(0.5f, 0.5f).title(locationTitle));

            if (accuracyCircle == null)
                accuracyCircle = tencentMap.addCircle(new CircleOptions().center(currentLatLng).radius(tencentLocation.getAccuracy()).fillColor(0x440000FF).strokeWidth(10));
            locationMarker.setPosition(currentLatLng);
            locationMarker.setRotation(tencentLocation.getBearing());
            accuracyCircle.setCenter(currentLatLng);
            accuracyCircle.setRadius(tencentLocation.getAccuracy());
            // Once currentLatLng is set, a finished camera move requests the shops around the map
            // centre.
            tencentMap.setCenter(currentLatLng);
            locationManager.pauseLocationUpdates();
        } else {
            LogUtils.error("location", "location failed:" + reason);
        }
    }

    /**
     * 根据地图中心点发送获取周边充电站的请求
     */
    public void requestNearbyShops(LatLng latLng) {
        // Sends longitude and latitude as strings and tags the request as longitude_latitude, for
        // example 121.5_31.2. The previous tag is cancelled first so that responses for older
        // centres are dropped. The data.items array is parsed with Gson into a new shopItems list,
        // each item gets a formatted distance, and the list goes to loadShopPages. Request errors
        // are ignored, and parse exceptions are only printed.
        LogUtils.info("fxg", "requestMarker");
        double lat = latLng.getLatitude();
        double lng = latLng.getLongitude();

        RequestParams params = new RequestParams();
        params.put("longitude", String.valueOf(lng));
        params.put("latitude", String.valueOf(lat));
        params.setTag(lng + "_" + lat);

        //此处设置params的字符串为key，根据key取消request
        if (!TextUtils.isEmpty(lastRequestKey)) {
            ApiClient.cancelRequests(lastRequestKey);
        }
        lastRequestKey = lng + "_" + lat;

        ApiClient.sendRequest(this, params, "shop/near", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String result, int id) {
                if (isSuccess()) {
                    String json = null;
                    try {
                        json = getData();
                        JSONObject obj = new JSONObject(json);
                        json = (obj.isNull("items")) ? null : obj
                                .getString("items");
                        JSONArray itemsJsonArray = new JSONArray(json);

                        Gson gson = new Gson();
                        GSShopItemEntity shopItemEntity;

                        Projection projection = mapView.getProjection();
                        double distance = 0.0f;

                        LatLng shopLatLng;
                        String shopLatitude;
                        String shopLongitude;
                        if (itemsJsonArray != null) {
                            shopItems = new ArrayList<>();
                            LogUtils.info("fxg", "before itemsBeanArrayList size:" + shopItems.size());
                            for (int i = 0; i < itemsJsonArray.length(); i++) {
                                shopItemEntity = gson.fromJson(itemsJsonArray.getJSONObject(i).toString(), GSShopItemEntity.class);
                                shopLongitude = shopItemEntity.getLongitude();
                                shopLatitude = shopItemEntity.getLatitude();
                                double lon = Double.parseDouble(shopLongitude);
                                double lat = Double.parseDouble(shopLatitude);
                                shopLatLng = new LatLng(lat, lon);
                                if (currentLatLng != null) {
                                    distance = projection.distanceBetween(currentLatLng, shopLatLng);
                                    shopItemEntity.setDistance(formatDistance((float) distance));
                                }
                                //以marker为单位存储
                                shopItems.add(shopItemEntity);
                            }
                            LogUtils.info("fxg", "after itemsBeanArrayList size:" + shopItems.size());
                            loadShopPages(shopItems);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }
        });
    }

    /**
     * Fewer than pageSize shops are drawn by one addShopMarkers call. Otherwise the list is split
     * into pages: 25 shops give 25 / 10 = 2 pages plus 1 for the remainder of 5, so the ranges
     * [0,10), [10,20) and [20,25) go to addPageMarkers as pages 0 to 2. Exactly 20 shops give two
     * pages. An empty list goes to addShopMarkers and leaves only the own-position marker.
     */
    private void loadShopPages(List<GSShopItemEntity> shopItems) {
        if (pageLoaders != null && pageLoaders.size() > 0) {
            for (int i = 0; i < pageLoaders.size(); i++) {
                pageLoaders.get(i).interrupt();
                pageLoaders.clear();
            }
        }

        if (shopItems != null) {
            int total = shopItems.size();
            if (total < pageSize) {
                addShopMarkers(GSMapActivity.this.shopItems);
            } else {
                int times = total / pageSize;
                LogUtils.info("wx", ">>before>>times>>" + times);
                if (total % pageSize > 0) {
                    times += 1;
                }
                LogUtils.info("wx", ">>after>>times>>" + times);
                for (int i = 0; i < times; i++) {
                    ArrayList<GSShopItemEntity> shops = subShopList(shopItems, i * pageSize, (i + 1) * pageSize);
                    addPageMarkers(i, shops);
                }
            }
        }
    }

    /**
     * Draws one page on its own thread. It slices shops by pageIndex the same way loadShopPages
     * does and passes the slice to addPageMarkers, which posts the drawing to the UI thread.
     * activity, shops and pageIndex must be set before start.
     */
    public class PageLoaderThread extends Thread {
        GSMapActivity activity;
        private List<GSShopItemEntity> shops;
        private int pageIndex;

        @Override
        public void run() {
            super.run();
            ArrayList<GSShopItemEntity> page = activity.subShopList(shops, pageIndex * activity.pageSize, (pageIndex + 1) * activity.pageSize);
            activity.addPageMarkers(pageIndex, page);
        }
    }

    /**
     * Copies indices start through end - 1, clamping end to the list size. For example, 25 items
     * with 20 and 30 give five items, and a start at or past the size gives an empty list.
     */
    private ArrayList<GSShopItemEntity> subShopList(List<GSShopItemEntity> shops, int start, int end) {
        ArrayList<GSShopItemEntity> shopEntities = new ArrayList<>();
        if (end > shops.size()) {
            end = shops.size();
        }
        for (int i = start; i < end; i++) {
            shopEntities.add(shops.get(i));
        }
        return shopEntities;
    }


    /**
     * Maps the location module's status codes 0 to 5 to descriptions for the log only. Unknown
     * codes log an empty description, and no state changes either way.
     */
    @Override
    public void onStatusUpdate(String name, int status, String desc) {
        String statusDesc = "";
        switch (status) {
            case 0:
                statusDesc = "模块关闭";
                break;
            case 1:
                statusDesc = "模块开启";
                break;
            case 2:
                statusDesc = "权限被禁止";
                break;
            case 3:
                statusDesc = "GPS可用，代表GPS开关打开，且搜星定位成功";
                break;
            case 4:
                statusDesc = "GPS不可用，可能 gps 权限被禁止或无法成功搜星";
                break;
            case 5:
                statusDesc = "位置信息开关关闭，在android M系统中，此时禁止进行wifi扫描";
                break;
            default:
                break;
        }
        LogUtils.error("location", "location status:" + name + ", " + desc + " " + statusDesc);
    }

    /**
     * Handles RESULT_OK by request code first. Next, result code 1010 from any screen re-reads
     * login state. Last comes the return from GPS settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.info("onActivityResult", "requestCode:" + requestCode);
        LogUtils.info("onActivityResult", "resultCode:" + resultCode);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Store-list choice: records shoplist as the refer page, fills the panel from the
                // extras and centres on the shop. markerSelected, together with
                // returnedFromStoreList read in onResume, lets the following camera finish show
                // the panel. selectedMarker is nulled so that navigation keeps this shop name.
                case 1:
                    LogUtils.info("fxg", "REQUEST_CODE_STORELIST");
                    //代表从最后一步选取中跳转到首页
                    pageTracker.setReferPageId("1004");
                    pageTracker.setReferPageName("shoplist");
                    reportPageView("1001", "index");
                    returnedFromStoreList = true;
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        String name = extras.getString("shopName");
                        String address = extras.getString("shopAddress");
                        double latitude = extras.getDouble("latitude");
                        double longitude = extras.getDouble("longitude");

                        selectedShopName = name;
                        selectedMarker = null;
                        storeNameText.setText(name);
                        addressText.setText(address);
                        //TODO:处理充电桩数量
                        totalNumText.setText("可用");

                        markerSelected = true;
                        LatLng latLng = new LatLng(latitude, longitude);
                        // The distance is measured from the fix, so currentLatLng has to be set by
                        // the time a store is chosen.
                        double distance = mapView.getProjection().distanceBetween(currentLatLng, latLng);
                        distanceText.setText(formatDistance((float) distance));

                        selectedLatLng = latLng;
                        tencentMap.setCenter(latLng);
                    }

                    break;
                // Search choice: only recentres on the returned coordinates. The camera finish
                // then loads the shops around them.
                case 2:
                    returnedFromStoreList = false;
                    Bundle extras = data.getExtras();
                    double latitude = extras.getDouble("latitude");
                    double longitude = extras.getDouble("longitude");

                    LatLng latLng = new LatLng(latitude, longitude);
                    tencentMap.setCenter(latLng);
                    break;
                // Successful login: reports the page view with login as the refer page and
                // switches the QR button to scan mode. loadLastOrder is not called here; it runs
                // on the next refreshLoginState, such as the one in onRestart.
                case 3:
                    pageTracker.setReferPageId("1002");
                    pageTracker.setReferPageName("login");//pageName
                    reportPageView("1001", "index");

                    qrCodeButton.setBackgroundResource(R.mipmap.scan_qr_code);
                    //扫码状态是从登陆状态开始导航的
                    loggedIn = true;
                    break;
                default:
                    break;
            }
        }
        switch (resultCode) {
            case 1010:
                refreshLoginState();

                break;
            default:
                break;
        }
        // Returning from the settings screen opened by showGpsDialog re-runs the GPS check and, if
        // GPS is now on, starts location updates.
        if (requestCode == 0 && resultCode == RESULT_CANCELED) {
            initLocation();
        }
    }


    /**
     * Metres above 1000 become kilometres with two decimals, so 2500 gives 2.50km. Values of 1000
     * or less stay in metres: 850 gives 850.00m and exactly 1000 gives 1000.00m. The # integer
     * digit is optional, so 0.5 gives .50m.
     */
    public String formatDistance(float distance) {
        String formatedDis;
        DecimalFormat df = new DecimalFormat("#.00");
        if (distance > 1000) {
            formatedDis = df.format(distance / 1000) + "km";
        } else {
            formatedDis = df.format(distance) + "m";
        }
        return formatedDis;
    }


    /**
     * Reacts only to the fully closed offset 0 and the fully open offset 1; offsets in between are
     * ignored. Closing reports index viewed from UserCenter (1023) and hides the shadow. Opening
     * reports UserCenter viewed from index.
     */
    @Override
    public void onMenuSlide(float offset) {
        if (offset == 0) {
            //偏离0，用户关闭了用户中心
            pageTracker.setReferPageId("1023");//pageId,当前页面换为UserCenter,指定为用户中心
            pageTracker.setReferPageName("UserCenter");//pageName
            reportPageView("1001", "index");
            shadowView.setVisibility(View.GONE);
        } else if (offset == 1) {
            //偏离1，用户点开了用户中心
            //手动指定点开侧边栏目的页面id为：1001，名称为：index
            pageTracker.setReferPageId("1001");
            pageTracker.setReferPageName("index");
            reportPageView("1023", "UserCenter");
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Requests the advert for position 1. Status 1 shows adImage and loads the image with the
     * fade-in listener, any other status hides it, and a failed call shows the server message.
     * Until this succeeds adEntity stays null, so the advert click does nothing.
     */
    private void loadAdvert() {
        RequestParams params = new RequestParams();
        params.put("position", "1");

        ApiClient.sendRequest(this, params, "index/advert", new JsonCallback<AdvertResponse>(new ResponseParser()) {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(AdvertResponse response, int id) {
                if (isSuccess()) {
                    if (response != null) {
                        if (response.getStatus() == 1) {
                            adImage.setVisibility(View.VISIBLE);
                            adEntity = response.getAdvert();
                            LogUtils.info("wx", ">>getAdvert>>" + adEntity.getImage());
                            imageLoader.displayImage(adEntity.getImage(), adImage, imageOptions, displayListener);
                        } else {
                            adImage.setVisibility(View.GONE);
                        }
                    }
                } else {
                    ToastUtils.showToast(MyApplication.getContext(), getMessage());
                }

            }

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }
        });
    }


    /**
     * Stores the order and its MAC in AppConfig, then cancels any running charge or keep countdown
     * before updateChargeState, which may start a new one. Without this, repeated responses would
     * leave several tasks driving the same bubble. Code 1403 overwrites the cached user info and
     * re-runs refreshLoginState; other failures show the server message.
     */
    private void loadLastOrder() {
        RequestParams params = new RequestParams();
        ApiClient.sendRequest(this, params, "order/lastest", new JsonCallback<GSLastHomeOrderEntity>(new ResponseParser()) {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(GSLastHomeOrderEntity orderEntity, int id) {
                if (isSuccess()) {
                    if (orderEntity != null) {
                        lastOrder = orderEntity;
                        AppConfig.macAddress = lastOrder.getMac();
                        //充电中计时状态
                        if (chargeCountTask != null) {
                            //取消正在运行的线程
                            chargeCountTask.cancel();
                            chargeCountTask = null;
                            chargeTimer.cancel();
                            chargeTimer = null;
                        }

                        //如果显示充电完成状态的话，研究停止计时的线程
                        if (keepTimeTask != null) {
                            keepTimeTask.cancel();
                            keepTimeTask = null;
                            keepTimer.cancel();
                            keepTimer = null;
                        }

                    }
                    updateChargeState(orderEntity);
                } else if (getCode() == 1403) {
                    GSUserInfoEntity.saveCache("");
                    refreshLoginState();
                } else {
                    ToastUtils.showToast(MyApplication.getContext(), getMessage());
                }
            }

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

        });
    }


    /**
     * Hides the bubble first, then acts on the status. Status 1 keeps it hidden, 2 shows start
     * charging, 3 shows the charging bubble with a countdown, and 4 shows it and checks the
     * ten-minute finished window. A null order or any other status is reported as normal (status
     * 2).
     */
    private void updateChargeState(GSLastHomeOrderEntity order) {
        chargeTipLayout.setVisibility(View.GONE);
        if (order != null) {
            switch (order.getStatus()) {
                case 1:
                    chargeTipLayout.setVisibility(View.GONE);
                    reportPageInfo("2", "正常");
                    break;

                case 2:
                    chargeTipLayout.setVisibility(View.VISIBLE);
                    startChargingLayout.setVisibility(View.VISIBLE);
                    chargingLayout.setVisibility(View.GONE);
                    reportPageInfo("3", "付款未放电");
                    break;
                case 3:
                    // 充电中状态

                    chargeTipLayout.setVisibility(View.VISIBLE);
                    startChargingLayout.setVisibility(View.GONE);
                    chargingLayout.setVisibility(View.VISIBLE);
                    reportPageInfo("4", "充电中");
                    //验证充电中定时器
                    startChargeCountdown(order);
                    break;

                case 4:
                    // 充电完成状态
                    chargeTipLayout.setVisibility(View.VISIBLE);
                    startChargingLayout.setVisibility(View.GONE);
                    chargingLayout.setVisibility(View.VISIBLE);
                    checkFinishedCharge(order);

                    break;

                default:
                    reportPageInfo("2", "正常");
                    break;
            }

        } else {
            chargeTipLayout.setVisibility(View.GONE);
            reportPageInfo("2", "正常");
        }
    }

    /**
     * Copies the server's remaining seconds into lastSeconds. With time left, it schedules a task
     * every 1000 ms, starting now, that posts lastSeconds to chargeCountdownHandler and then
     * decrements it. For example, 3 seconds left posts 3, 2, 1 and 0, and the task cancels itself
     * once the value reaches -1. With no time left, the ten-minute rule below decides.
     */
    public void startChargeCountdown(final GSLastHomeOrderEntity orderEntity) {
        orderEntity.lastSeconds = orderEntity.getLeftSeconds();
        if (orderEntity.lastSeconds <= 0) {
            //时间过期
            //1、如果剩余时间<=0，判断是否停止充电后10分钟
            Date endDate = null;
            try {
                endDate = CommonUtils.dateTimeFormat.parse(orderEntity
                        .getGmtUseStart());
                LogUtils.info("wx", ">>endDate>>>" + endDate.getTime());
            } catch (ParseException e) {
            }
            // The stop time is the start timestamp plus useSpan seconds. A start of 10:00 with
            // 3600 s gives 11:00. At 11:05 the interval of 300000 ms is under 600000 and the
            // finished bubble shows; at 11:15 the bubble is hidden.
            long stopTime = endDate.getTime() + orderEntity.getUseSpan() * 1000;
            long interval = System.currentTimeMillis() - stopTime;
            if (interval < 10 * 60 * 1000) {//如果是10分钟内，显示，否则不显示
                chargingButtonText.setText("充电完成");
                chargeFinished = true;
                startKeepCountdown();
            } else {
                //隐藏充电按钮
                reportPageInfo("2", "正常");
                chargeTipLayout.setVisibility(View.GONE);
            }
        } else {
            chargeFinished = false;
            if (orderEntity.lastSeconds > 0) {
                chargeCountTask = new TimerTask() {
                    private boolean running = true;

                    @Override
                    public void run() {
                        if (running) {
                            Message msg = new Message();
                            msg.what = 0;
                            Bundle bundle = new Bundle();
                            bundle.putInt("time", orderEntity.lastSeconds);
                            msg.setData(bundle);
                            chargeCountdownHandler.sendMessage(msg);
                            orderEntity.lastSeconds--;
                            if (orderEntity.lastSeconds < 0) {
                                running = false;
                                if (chargeCountTask != null) {
                                    //取消正在运行的线程
                                    chargeCountTask.cancel();
                                    chargeCountTask = null;
                                    chargeTimer = null;
                                }
                            }
                        }
                    }

                };
            }

            if (orderEntity.lastSeconds >= 0) {
                //3、充电中，启动计时
                chargeTimer = new Timer();
                chargeTimer.schedule(chargeCountTask, 0, 1000);
            }
        }


    }


    /**
     * Created during construction with the no-argument Handler constructor, so it is bound to the
     * main looper and can update views for the Timer thread. A message with time 0 switches the
     * bubble to finished and starts the keep window.
     */
    Handler chargeCountdownHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    int time = (int) bundle.get("time");
                    // Formats the remaining seconds as a time of day in GMT, so that an offset
                    // from the epoch reads directly as hours, minutes and seconds.
                    CommonUtils.timeOnlyFormat.setTimeZone(TimeZone
                            .getTimeZone("GMT"));
                    chargingButtonText.setText("充电中 "
                            + (CommonUtils.timeOnlyFormat.format(new Date(time * 1000))));
                    if (time <= 0) {
                        chargingButtonText.setText("充电完成");
                        chargeFinished = true;
                        startKeepCountdown();
                    }
                    break;

            }
        }
    };

    /**
     * For an order already in finished status, it shows the finished bubble with a new keep window
     * if charging stopped less than ten minutes ago; otherwise it hides the bubble and reports
     * normal. A stop time still in the future gives a negative interval and also shows the bubble.
     * The keep window always restarts at the full 600 seconds.
     */
    public void checkFinishedCharge(final GSLastHomeOrderEntity orderEntity) {
        Date endDate = null;
        try {
            endDate = CommonUtils.dateTimeFormat.parse(orderEntity
                    .getGmtUseStart());
            LogUtils.info("wx", ">>startDate>>>" + endDate.getTime());
        } catch (ParseException e) {
        }
        long stopTime = endDate.getTime()
                + orderEntity.getUseSpan() * 1000;
        long interval = System.currentTimeMillis() - stopTime;
        if (interval < 10 * 60 * 1000) {//如果是10分钟内，显示，否则不显示
            chargingButtonText.setText("充电完成");
            chargeFinished = true;
            //继续显示充电10分钟
            startKeepCountdown();
        } else {
            //隐藏充电按钮
            reportPageInfo("2", "正常");
            chargeTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts keepCountdown at 600 and ticks once per second, posting the value before
     * decrementing it. After 601 ticks, from 600 down to 0, the task cancels itself, and
     * keepTimeHandler hides the bubble on the 0 message.
     */
    public void startKeepCountdown() {
        keepCountdown = 10 * 60;
        keepTimer = new Timer();
        if (keepCountdown > 0) {
            keepTimeTask = new TimerTask() {
                private boolean running = true;

                @Override
                public void run() {
                    if (running) {
                        Message msg = new Message();
                        msg.what = 0;
                        Bundle bundle = new Bundle();
                        bundle.putInt("keepTime", keepCountdown);
                        msg.setData(bundle);
                        keepTimeHandler.sendMessage(msg);
                        keepCountdown--;
                        if (keepCountdown < 0) {
                            running = false;
                            if (keepTimeTask != null) {
                                //取消正在运行的线程
                                keepTimeTask.cancel();
                                keepTimeTask = null;
                                keepTimer = null;
                            }
                        }
                    }

                }

            };
        }

        if (keepCountdown >= 0) {
            keepTimer.schedule(keepTimeTask, 0, 1000);
        }
    }

    /**
     * Only the final 0 tick changes anything: it clears chargeFinished and hides the bubble.
     */
    Handler keepTimeHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    int time = (int) bundle.get("keepTime");
                    if (time <= 0) {
                        chargeFinished = false;
                        chargeTipLayout.setVisibility(View.GONE);
                    }
                    break;

            }
        }
    };

    /**
     * 检测设备是否按下返回键,相应退出逻辑
     *
     * @param keyCode 按下按键值
     * @param event   监听事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back first closes an open drawer and consumes the key; every other case gets the
            // default handling.
            if (drawerLayout.getStatus() == LeftDrawerLayout.Status.Open) {
                shadowView.setVisibility(View.GONE);
                drawerLayout.closeMenu();
                handled = true;
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Names of the installed navigation apps, replaced on every navigateToShop call. The chooser
     * buttons carry these names as their tags.
     */
    ArrayList<String> mapAppNames = new ArrayList<>();

    /**
     * Shows a toast when no navigation app is installed; otherwise it opens the chooser with the
     * shop's coordinates and name.
     */
    public void navigateToShop(Context context, double latitude, double longitude, String name) {
        mapAppNames.clear();
        //获取手机安装的导航地图列表
        mapAppNames = AppInfoUtils.getInstalledMapApps(MyApplication.getContext());
        if (mapAppNames.size() == 0) {
            Toast.makeText(context, "您的手机未安装导航地图", Toast.LENGTH_SHORT).show();
        } else {
            showMapChooser(mapAppNames, latitude, longitude, name);
        }
    }

    /**
     * Receives the download thread's outcome on the main thread. Message 1 dismisses the progress
     * dialog and installs apkFile. Message 2 dismisses it, shows a failure toast and exits the app
     * when the upgrade is forced.
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    downloadDialog.dismiss();
                    ToastUtils.showToast(MyApplication.getContext(), "下载新版本成功");
                    installApk(apkFile);
                    break;
                case 2:
                    downloadDialog.dismiss();
                    ToastUtils.showToast(MyApplication.getContext(), "下载新版本失败");
                    //如果是强制更新，安装失败的话，点击取消也要强行退出
                    if (forceUpgrade) {
                        MyApplication.getInstance().exitApp();
                    }
                    break;
            }
        }
    };

    /**
     * Builds a bottom action sheet with one button per app name plus a cancel button. Backgrounds
     * follow position: a single app gets the fully rounded item, the first of several the top
     * style, the last the bottom style and middle ones plain white. A 1 px divider follows every
     * button except the last, so three apps give top, divider, white, divider, bottom.
     */
    public void showMapChooser(final ArrayList<String> mapNames, final double latitude, final double longitude, final String shopName) {
        // 第一步：创建Dialog所要加载的视图布局
        if (mapNames != null) {
            final Dialog actionsheetDlg = new Dialog(activityContext, R.style.ActionSheetDialogStyle);
            LinearLayout customView = (LinearLayout) LayoutInflater.from(activityContext).inflate(R.layout.dialog_maplist, null);
            LinearLayout actionLayout = new LinearLayout(activityContext);
            Button btn;
            View divideLine;
            LinearLayout.LayoutParams divideParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams cancelParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            for (int i = 0; i < mapNames.size(); i++) {
                btn = new Button(activityContext);
                //设置地图列表信息并保存
                btn.setText(mapNames.get(i));
                btn.setTag(mapNames.get(i));
                btn.setLayoutParams(param);
                btn.setTextColor(activityContext.getResources().getColor(R.color.confirm_bg_color));
                if (i == 0) {
                    //如果只存在一个地图
                    if (mapNames.size() == 1) {
                        btn.setBackgroundResource(R.drawable.dialog_item_selector);
                        actionLayout.addView(btn);
                    } else {
                        //设置按钮的背景颜色为上部按钮的效果图
                        btn.setBackgroundResource(R.drawable.dialog_item_top_selector);
                        actionLayout.addView(btn);
                        //添加分割线
                        divideLine = new View(activityContext);
                        divideLine.setLayoutParams(divideParam);
                        divideLine.setBackgroundColor(activityContext.getResources().getColor(R.color.bg_color));
                        actionLayout.addView(divideLine);
                    }

                } else if (i == mapNames.size() - 1) {
                    btn.setBackgroundResource(R.drawable.dialog_item_bottom_selector);
                    actionLayout.addView(btn);
                } else {
                    btn.setBackgroundColor(activityContext.getResources().getColor(R.color.white_color));
                    actionLayout.addView(btn);
                    //添加分割线
                    divideLine = new View(activityContext);
                    divideLine.setLayoutParams(divideParam);
                    divideLine.setBackgroundColor(activityContext.getResources().getColor(R.color.bg_color));
                    actionLayout.addView(divideLine);
                }
                //设置监听事件
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap dismisses the sheet, matches the tag against the known app
                        // names and launches that app's navigation URI to the coordinates. A
                        // launch failure shows a not-installed toast, and an unmatched name does
                        // nothing.
                        LogUtils.info("fxg", "view getTag:" + v.getTag());
                        actionsheetDlg.dismiss();
                        //开启百度地图导航
                        if (v.getTag().equals("百度地图")) {
                            try {
                                String uri = "intent://map/direction?destination=latlng:" + latitude + "," + longitude +
                                        "|name:我的目的地&coord_type=gcj02&mode=driving&region=上海&src=示例应用#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
                                Intent intent = Intent.getIntent(uri);
                                activityContext.startActivity(intent);
                            } catch (Exception e) {
                                LogUtils.error("intent", e.getMessage());
                                ToastUtils.showToast(activityContext, "您未安装百度地图或已关闭百度地图");
                            }

                        }//开启高德地图导航
                        else if (v.getTag().equals("高德地图")) {
                            try {
                                String uri = "androidamap://navi?sourceApplication=示例应用&poiname=我的目的地&lat=" + latitude + "&lon=" + longitude + "&dev=0";
                                Intent intent = Intent.getIntent(uri);
                                activityContext.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.showToast(activityContext, "您未安装高德地图或已关闭高德地图");
                            }

                        }//开启谷歌地图导航
                        else if (v.getTag().equals("谷歌地图")) {
                            try {
                                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                activityContext.startActivity(mapIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.showToast(activityContext, "您未安装谷歌地图或已关闭谷歌地图");
                            }

                        }//开启腾讯地图导航
                        else if (v.getTag().equals("腾讯地图")) {
                            try {
                                // This URI is started from the application context, which needs
                                // FLAG_ACTIVITY_NEW_TASK.
                                String url = "qqmap://map/routeplan?type=drive&to=" + shopName + "&tocoord="
                                        + latitude + "," + longitude + "&policy=0&referer="
                                        + MyApplication.getInstance().getResources().getString(R.string.app_name);
                                Intent intent = new Intent();
                                intent.setData(Uri.parse(url));
                                intent.setPackage("com.tencent.map");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MyApplication.getInstance().startActivity(intent);
                            } catch (Exception e) {
                                LogUtils.error("wx", e.toString());
                                ToastUtils.showToast(activityContext, "您未安装腾讯地图或已关闭腾讯地图");
                            }
                        }
                    }
                });
            }
            actionLayout.setOrientation(LinearLayout.VERTICAL);
            actionLayout.setGravity(Gravity.TOP);
            customView.addView(actionLayout);
            //取消按钮
            btn = new Button(activityContext);
            cancelParam.setMargins(0, 20, 0, 0);
            btn.setBackgroundResource(R.drawable.dialog_item_selector);
            btn.setText("取消");
            btn.setTextColor(activityContext.getResources().getColor(R.color.confirm_bg_color));
            btn.setLayoutParams(cancelParam);
            customView.addView(btn);
            //取消按钮监听事件
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionsheetDlg.dismiss();
                }
            });
            //将布局设置给Dialog
            actionsheetDlg.setContentView(customView);
            Window dialogWindow = actionsheetDlg.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);//设置Dialog从窗体底部弹出

            WindowManager.LayoutParams lp = dialogWindow.getAttributes();//获取窗口属性
            // The width is 90 percent of the screen, so a 1080 px screen gives 972. A y of 20
            // lifts the sheet off the bottom edge.
            lp.width = (DensityUtils.getScreenWidth() * 9 / 10);//设置窗口宽度(占屏幕宽度90%)
            lp.y = 20;//设置Dialog距离底部的距离
            dialogWindow.setAttributes(lp); //将属性设置给窗体
            actionsheetDlg.show();//显示Dialog
        }
    }

    private void showUpgradeDialog(final GSVersionEntity versionEntity) {
        if (versionEntity != null) {
            if (TextUtils.isEmpty(versionEntity.getUrl())) {
                return;
            }
            String url = versionEntity.getUrl().toLowerCase();
            if (versionEntity.getVersion() > 0) {
                if (versionEntity.getVersion() > CommonUtils
                        .getVersionCode()) {
                    if (url.startsWith("http") && url.endsWith(".apk")) {
                        if (versionEntity.getIs_force_upgrade() == 1) {
                            forceUpgrade = true;
                        } else {
                            forceUpgrade = false;
                        }
                        String negativeStr = forceUpgrade ? "退出程序" : "稍后再说";
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                this);
                        builder.setTitle(
                                "检测到新版本V" + versionEntity.getVersion_name());
                        builder.setMessage(TextUtils.isEmpty(versionEntity.getDesc()) ? "" : versionEntity.getDesc());
                        builder.setPositiveButton("立即更新",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The rapid-click check keeps a double tap from starting
                                        // two downloads.
                                        if (!CommonUtils.isRapidClick()) {
                                            downloadApk(versionEntity);
                                        }
                                    }
                                });
                        builder.setNegativeButton(negativeStr,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // 如果强制更新用户点开始取消，则退出整个程序
                                        if (forceUpgrade) {
                                            MyApplication.getInstance().exitApp();
                                        }
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        if (!TextUtils.isEmpty(versionEntity.getDesc())) {
                            dialog.setMessage(versionEntity.getDesc());
                        }
                        dialog.setCancelable(!forceUpgrade);
                        dialog.show();
                    } else
                        ToastUtils.showToast(
                                MyApplication.getContext(), "下载地址错误");
                }
            }
        }
    }

    /**
     * Shows a horizontal progress dialog, which is handed to ApkDownloader, and downloads on a new
     * thread. The outcome reaches downloadHandler as message 1 when a file came back, and as 2 on
     * null or an exception, because dismissing the dialog and installing must run on the main
     * thread.
     */
    private void downloadApk(final GSVersionEntity versionEntity) {
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setMessage("正在下载最新版本，请稍等");
        // The %1d and %2d placeholders take the current progress and the maximum, each followed by
        // M.
        downloadDialog.setProgressNumberFormat("%1d M/%2d M"); // 设置格式为 1/总M
        downloadDialog.setCancelable(!forceUpgrade);
        downloadDialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    apkFile = ApkDownloader.downloadApk(
                            versionEntity.getUrl(), downloadDialog);
                    Message message = new Message();
                    message.what = apkFile != null ? 1 : 2;
                    downloadHandler.sendMessage(message);
                } catch (Exception e) {
                    Message message = new Message();
                    message.what = 2;
                    downloadHandler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * On Android 7.0 and later a file URI cannot be handed to another app, so the file is shared
     * through the FileProvider authority with read permission granted. Older versions use the file
     * URI directly, and NEW_TASK starts the installer in its own task.
     */
    protected void installApk(File file) {
        Intent intent = new Intent();
        // 执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        Uri uri;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(this,
                    "com.ellano.wecharge.provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
