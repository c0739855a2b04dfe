/*
 * Lets the user type a place keyword, queries the Tencent place search service page by page, and
 * returns the chosen result's latitude and longitude to the caller through setResult. Each text
 * change resets pageIndex to 1 and starts a search. Scrolling to the end searches again with the
 * same keyword while hasMore is set, and showResults appends that page and advances pageIndex.
 * Search results are posted through SearchHandler so that showResults runs on the handler's
 * looper. Meanwhile each location fix is reverse-geocoded into city, which switches later searches
 * from a radius around the start point to a search bounded by that city.
 */
package com.ellano.wecharge.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.adapter.SearchSuggestionAdapter;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.inteface.IOnRecycleViewScrollListener;
import com.ellano.wecharge.inteface.OnItemClickListener;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.view.WrapContentLinearLayoutManager;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class GSSearchActivity extends BaseActivity implements TencentLocationListener {

    /**
     * The handler holds the activity only through a WeakReference, so a message that arrives after
     * the activity has been collected is dropped in handleMessage.
     */
    private final SearchHandler handler = new SearchHandler(this);
    TencentSearch tencentSearch;    //地图搜索实例
    private EditText searchEdit;    //搜索框
    private RecyclerView resultList;    //搜索结果列表
    private SearchSuggestionAdapter resultAdapter;
    private TextView cancelText;//取消搜索
    private ImageView deleteIcon;//清空搜索框的x号
    private TencentLocationManager locationManager;
    private TencentLocationRequest locationRequest;

    private double startLatitude;   //搜索点的纬度
    private double startLongitude;  //搜索点的经度
    /**
     * May be null when the caller passes no city; search treats null and empty alike through
     * TextUtils.isEmpty.
     */
    private String city;    //搜索点的城市
    private String keyword;    //搜索的关键词
    /**
     * Set in showResults only when the last page came back full; onLoadMore requests another page
     * only while it is true.
     */
    private boolean hasMore;    //是否有下一页
    /**
     * Page number sent with the next request, starting at 1; reset on every text change and
     * advanced after each full page.
     */
    private int pageIndex = 1;  //搜索的页码
    private int pageSize = 20; //每页显示大小


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Intent intent = getIntent();
        // When the caller omits these extras, both coordinates stay -1, and they are still used as
        // the centre of the nearby search while city is empty.
        startLatitude = intent.getDoubleExtra("locationlat", -1);
        startLongitude = intent.getDoubleExtra("locationlng", -1);
        city = intent.getStringExtra("locationCity");

        searchEdit = (EditText) findViewById(R.id.etSearch);
        cancelText = (TextView) findViewById(R.id.cancel_tv);
        deleteIcon = (ImageView) findViewById(R.id.ivDeleteText);
        resultList = (RecyclerView) findViewById(R.id.recyclerView);

        tencentSearch = new TencentSearch(this);

        initResultList();
        bindListeners();
        showKeyboard();

        // Location updates start last; the removeUpdates call in onDestroy relies on
        // locationManager having been assigned here.
        startLocation();
    }

    private void startLocation() {
        locationManager = TencentLocationManager.getInstance(this);
        locationRequest = TencentLocationRequest.create();
        locationManager.requestLocationUpdates(locationRequest, this); // 启动地图定位
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location callbacks to this activity; locationManager is non-null here because
        // onCreate always calls startLocation.
        locationManager.removeUpdates(this);
    }

    private void initResultList() {
        deleteIcon.setVisibility(View.GONE);
        resultList.setHasFixedSize(true);

        resultList.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        resultAdapter = new SearchSuggestionAdapter(this);

        resultList.setAdapter(resultAdapter);

        // Starts with no load-more state until the first page of results arrives.
        resultAdapter.setLoadState(false, false);
        resultAdapter.setClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(View view, Object model, int position) {
                hideKeyboard(searchEdit);
                // Removing the watcher first keeps any later text change from starting another
                // search while the activity finishes.
                searchEdit.removeTextChangedListener(textWatcher);
                SearchResultObject.SearchResultData data = (SearchResultObject.SearchResultData) resultAdapter.getItem(position);
                // Reuses the launching intent as the result, so the caller gets its own extras
                // back together with latitude and longitude.
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putDouble("latitude", data.location.lat);
                bundle.putDouble("longitude", data.location.lng);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        resultList.addOnScrollListener(new IOnRecycleViewScrollListener() {
            @Override
            public void onLoadMore() {
                hideKeyboard(searchEdit);
                // Without this check, a short last page would still lead to requests for pages
                // past the end.
                if (hasMore) {
                    search(keyword);
                }
            }
        });
    }

    private void bindListeners() {
        searchEdit.addTextChangedListener(textWatcher);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(searchEdit);
                finish();
            }
        });

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged with an empty string, which hides the x,
                // empties the adapter items and hides the list through search.
                searchEdit.setText("");
            }
        });
    }

    /**
     * Builds a SearchParam for q at the current pageIndex and pageSize and sends it
     * asynchronously; it never touches the adapter itself. A q made only of whitespace hides the
     * list and sends nothing. With a known city the boundary is that city; otherwise it is a
     * circle of radius 10000 around the start coordinates, narrowed to float.
     */
    private void search(String q) {
        if (q.trim().length() == 0) {
            resultList.setVisibility(View.GONE);
            return;
        }

        SearchParam param = null;
        if (!TextUtils.isEmpty(city)) {
            //设置搜索范围
            LogUtils.info("location", "location city:" + city);
            SearchParam.Region region = new SearchParam.Region()
                    .poi(city);//搜索范围的城市
            //创建列表搜索参数
            param = new SearchParam().keyword(q).boundary(region).page_index(pageIndex).page_size(pageSize);

        } else {
            //设置搜索范围
            com.tencent.lbssearch.object.Location locTencent = new com.tencent.lbssearch.object.Location()
                    .lat((float) startLatitude)
                    .lng((float) startLongitude);
            SearchParam.Nearby nearby = new SearchParam.Nearby()
                    .point(locTencent);
            nearby.r(10000);
            //创建列表搜索参数
            param = new SearchParam().keyword(q).boundary(nearby).page_index(pageIndex).page_size(pageSize);
        }

        LogUtils.info("wangxin", ">>search>>index>>" + pageIndex + ",>>pageSize>>" + pageSize);
        tencentSearch.search(param, new HttpResponseListener() {

            @Override
            public void onSuccess(int arg0, BaseObject arg1) {
                // Only the success path posts a message; a failure is logged and leaves the list,
                // hasMore and pageIndex as they were.
                Message msg = new Message();
                // 100000 is the code that dispatchMessage routes to showResults.
                msg.what = 100000;
                msg.obj = arg1;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int arg0, String arg1, Throwable arg2) {
                LogUtils.info("wangxin", ">>onFailure>>" + arg1);
            }

        });
    }

    /**
     * Routes handler messages by their what code; any code other than 100000 is ignored.
     */
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 100000:
                showResults((SearchResultObject) msg.obj);
                break;

            default:
                break;
        }
    }

    //结果显示
    private void showResults(SearchResultObject searchResultObject) {
        // An empty first page hides the list and returns. An empty later page falls through, adds
        // nothing and only clears hasMore, because 0 is less than pageSize.
        if (searchResultObject.data == null || (searchResultObject.data.size() == 0 && pageIndex == 1)) {
            LogUtils.info("wx", ">>searchResultObject.data == null>>");
            resultList.setVisibility(View.GONE);
            hasMore = false;
            return;
        }

        if (pageIndex == 1) {
            // Page 1 replaces the current items; later pages are appended below them.
            resultAdapter.getItems().clear();
        }

        for (int i = 0; i < searchResultObject.data.size(); i++) {
            SearchResultObject.SearchResultData resultData = searchResultObject.data.get(i);
            LogUtils.info("wx", ">>resultData>>" + i + ">>>>" + resultData.title + ">>>>" + resultData.address);
        }
        resultList.setVisibility(View.VISIBLE);
        // Example: with pageSize 20, a page of 20 items sets hasMore and moves pageIndex from 1 to
        // 2, while a page of 7 items clears hasMore and leaves pageIndex unchanged.
        hasMore = searchResultObject.data.size() >= pageSize;
        resultAdapter.setLoadState(hasMore, true);
        resultAdapter.addItems(searchResultObject.data);
        resultAdapter.notifyDataSetChanged();
        if (hasMore) {
            pageIndex++;
        }
    }

    /**
     * Every edit, including clearing the box, restarts at page 1 and searches the whole current
     * text, so each keystroke sends its own request.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int arg2,
                                  int arg3) {
            keyword = s.toString();
            if (!TextUtils.isEmpty(keyword)) {
                deleteIcon.setVisibility(View.VISIBLE);
            } else {
                deleteIcon.setVisibility(View.GONE);
                // The items are emptied without notifying the adapter; the search call that
                // follows hides the list because the text is empty.
                resultAdapter.getItems().clear();
            }
            pageIndex = 1;
            search(keyword);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        if (error == TencentLocation.ERROR_OK) {
            // 定位成功
            LogUtils.error("location", "search onLocationChanged");

            LogUtils.info("location", "search TencentLocation getBearing:" + location.getBearing());
            LogUtils.info("location", "search TencentLocation getAccuracy:" + location.getAccuracy());

            //纬度
            final double gcj02Lat = location.getLatitude();
            //经度
            final double gcj02Lng = location.getLongitude();

            // 地理位置解析，将经纬度转换为地址描述
            Geo2AddressParam geo2addressParam = new Geo2AddressParam().location(new com.tencent.lbssearch.object.Location().lat((float) gcj02Lat).lng((float) gcj02Lng));
            // A local TencentSearch, separate from the field of the same name, is created for each
            // location fix.
            TencentSearch tencentSearch = new TencentSearch(this);
            tencentSearch.geo2address(geo2addressParam, new HttpResponseListener() {
                @Override
                public void onSuccess(int arg0, BaseObject arg1) {
                    Geo2AddressResultObject obj = (Geo2AddressResultObject) arg1;
                    if (obj.result != null) {
                        LogUtils.info("location", "search address:" + obj.result.address);
                        String addressResult = obj.result.address; //获取的结果
                        // city becomes the address text before the first "市". An address without
                        // that character gives null, so later searches fall back to the nearby
                        // search.
                        int cityPos = addressResult.indexOf("市");
                        String currentCityName = cityPos < 0 ? null : addressResult.substring(0, cityPos);
                        LogUtils.info("location", "search city:" + currentCityName);

                        // Written from the geocoder callback, so it affects only searches started
                        // afterwards, not results already shown.
                        city = currentCityName;
                    }
                }

                @Override
                public void onFailure(int arg0, String arg1, Throwable arg2) {
                }
            });
        } else {
            // 定位失败
            LogUtils.error("location", "location failed:" + reason);
        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }

    /**
     * Created in a field initializer, so it uses the looper of the thread that constructs the
     * activity, and forwards each message to dispatchMessage only while the activity is still
     * reachable.
     */
    private static class SearchHandler extends Handler {
        private WeakReference<GSSearchActivity> activityRef;

        public SearchHandler(GSSearchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GSSearchActivity activity = activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }

    private void showKeyboard() {
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        /**开启一个定时器，让其200毫秒之后运行，这是给EditText一点时间，让它获得焦点*/
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread 200 ms after scheduling and asks the input method
                // to show the keyboard for the search box.
                InputMethodManager inputManager = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchEdit, 0);
            }
        }, 200);
    }
}
