/*
 * Shows the user's order list in a swipe-to-refresh RecyclerView, fetching pages from the
 * "order/list" endpoint with the last order id as a cursor rather than a page number. The first
 * page is loaded from initViews and later pages from the scroll listener while hasNextPage holds.
 * Pull-to-refresh, the retry button and a return from an order's detail screen all go through
 * reload, which resets the cursor and page counter. The request callback reads refreshing,
 * pageIndex, latestOrderId and hasNextPage to choose between the full-screen loading view and the
 * no-data and network-error layouts, and to decide whether the adapter's items are replaced or
 * appended.
 */
package com.ellano.wecharge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellano.wecharge.Entity.GSOrderItemInfo;
import com.ellano.wecharge.Entity.GSOrderListInfo;
import com.ellano.wecharge.R;
import com.ellano.wecharge.adapter.OrderListAdapter;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.inteface.IOnRecycleViewScrollListener;
import com.ellano.wecharge.inteface.OnItemClickListener;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.ToastUtils;
import com.ellano.wecharge.view.ActionBar;
import com.ellano.wecharge.view.CustomSwipeToRefresh;
import com.ellano.wecharge.view.LoadingView;
import com.ellano.wecharge.view.WrapContentLinearLayoutManager;
import com.google.gson.Gson;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSOrderListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ActionBar actionBar;
    private CustomSwipeToRefresh swipeRefresh;
    private RecyclerView recyclerView;
    private OrderListAdapter adapter;
    private LinearLayout contentLayout;
    private RelativeLayout noDataLayout;
    private RelativeLayout netErrorLayout;
    private TextView retryView;
    private LoadingView loadingView;
    /**
     * Holds only the items of the most recent successful page: onSuccess clears it before parsing,
     * then copies it into the adapter or appends it.
     */
    private ArrayList<GSOrderItemInfo> orderItems = new ArrayList<>();
    /**
     * Set from the server's has_next flag; onLoadMore fetches another page only while it is true,
     * and an empty or array-shaped payload forces it to false.
     */
    private boolean hasNextPage;
    /**
     * Zero means the next response is handled as the first page: the adapter is replaced, and the
     * loading, no-data and error screens may show. It grows only when the server reports more
     * pages and is never sent to the server.
     */
    private int pageIndex = 0;
    private int pageSize = 10;
    /**
     * True while a reload's request is in flight; it keeps the full-screen loading view and the
     * network-error layout hidden, so the swipe spinner is the only progress shown.
     */
    private boolean refreshing = false;
    /**
     * Paging cursor: empty for the first request, so no latest_order_id parameter is sent, then
     * set to the latest_order_id of each non-empty page.
     */
    private String latestOrderId = "";
    /**
     * Set only when a network failure on the first page shows the error layout, and cleared when
     * each request starts; the home button reports an extra click only while it is set.
     */
    private boolean netError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        Intent intent = getIntent();
        // The referrer ids from the launching screen are stored in the tracker before the page
        // view is reported.
        pageTracker.setReferPageId(intent.getStringExtra("refer_page_id"));
        pageTracker.setReferPageName(intent.getStringExtra("refer_page_name"));
        reportPageView("1024", "OrderList");
        initViews();
    }

    @Override
    public void onRefresh() {
        reload();
    }

    /**
     * Restarts paging from the first page: with the cursor and page index cleared, loadOrders
     * omits latest_order_id and onSuccess replaces the adapter's items instead of appending.
     */
    private void reload() {
        refreshing = true;
        pageIndex = 0;
        latestOrderId = "";
        loadOrders();
    }

    private void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        swipeRefresh = (CustomSwipeToRefresh) findViewById(R.id.swipe_container);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        noDataLayout = (RelativeLayout) findViewById(R.id.rl_noData);
        netErrorLayout = (RelativeLayout) findViewById(R.id.rl_netError);
        retryView = (TextView) findViewById(R.id.tv_reTry);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OrderListAdapter(this);
        recyclerView.setAdapter(adapter);
        // Starts with no further page to load; the first response sets the real state.
        adapter.setLoadState(false, true);
        swipeRefresh.setOnRefreshListener(this);
        adapter.setOnOrderClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object object, int position) {
                Intent intent = new Intent(GSOrderListActivity.this, GSOrderResultActivity.class);
                intent.putExtra("orderId", ((GSOrderItemInfo) object).getOrderId());
                intent.putExtra("FromActivity", "orderList");
                // Request code 4123 is matched in onActivityResult, which reloads the list when
                // the detail screen returns, whatever its result code.
                startActivityForResult(intent, 4123);
            }
        });
        recyclerView.addOnScrollListener(new IOnRecycleViewScrollListener() {
            @Override
            public void onLoadMore() {
                LogUtils.info("wx", ">>onLoadMore>>" + hasNextPage);
                // Keeps scrolling from requesting past the last page; once has_next is false, only
                // a reload fetches again.
                if (hasNextPage) {
                    loadOrders();
                }
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads as a refresh, so the loading view stays hidden, and a second
                // network failure only shows a toast while the error layout already shown stays
                // visible until a success hides it.
                reportClick("1030", "NoNetwork_TryAgain");
                reload();
            }
        });
        actionBar.setOnClickHomeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(netError){
                    reportClick("1031", "NoNetwork_index");
                }
                finish();
            }
        });
        // Initial load: refreshing is false and pageIndex is 0, so onBefore shows the full-screen
        // loading view.
        loadOrders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4123) {
            reload();
        }
    }

    private void loadOrders() {
        RequestParams paramters = new RequestParams();
        if(!TextUtils.isEmpty(latestOrderId)){
            paramters.put("latest_order_id", latestOrderId);
        }
        ApiClient.sendRequest(MyApplication.getContext(), paramters, "order/list",
                new JsonCallback<String>(new ResponseParser()) {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // Each attempt clears the network-error flag; only onError sets it again.
                        netError = false;
                        if (!refreshing && pageIndex == 0) {
                            loadingView.showLoading();
                        }
                    }

                    @Override
                    public void onSuccess(String response, int id) {
                        // Same condition as onBefore, so the loading view is hidden in the cases
                        // where it was shown.
                        if (!refreshing && pageIndex == 0) {
                            loadingView.hide();
                        }
                        netErrorLayout.setVisibility(View.GONE);
                        if (isSuccess()) {
                            // Cleared on each response so a previous page is never appended again
                            // below.
                            orderItems.clear();
                            try {
                                JSONObject obj = new JSONObject(response);
                                if (!obj.isNull("data")) {
                                    Object dataContent = obj.get("data");
                                    if (dataContent instanceof JSONObject) {
                                        GSOrderListInfo mOrderListInfo = new Gson().fromJson(dataContent.toString(), GSOrderListInfo.class);
                                        // An empty first page shows the no-data layout, stops a
                                        // pull-to-refresh and returns early, leaving hasNextPage and
                                        // pageIndex unchanged.
                                        if ((response == null || mOrderListInfo.getItems().size() == 0) && pageIndex == 0) {
                                            contentLayout.setVisibility(View.GONE);
                                            noDataLayout.setVisibility(View.VISIBLE);
                                            swipeRefresh.setRefreshing(false);
                                            refreshing = false;
                                            return;
                                        }
                                        noDataLayout.setVisibility(View.GONE);
                                        contentLayout.setVisibility(View.VISIBLE);
                                        // A non-empty page advances the cursor and takes has_next
                                        // from the server; an empty later page simply ends paging.
                                        if (mOrderListInfo.getItems() != null && mOrderListInfo.getItems().size() > 0) {
                                            orderItems.addAll(mOrderListInfo.getItems());
                                            latestOrderId = String.valueOf(mOrderListInfo.getLatest_order_id());
                                            hasNextPage = mOrderListInfo.isHas_next();
                                        } else {
                                            hasNextPage = false;
                                        }
                                        adapter.setLoadState(hasNextPage, true);
                                        // For example, a first page of 10 orders with has_next
                                        // true replaces the adapter's items and moves pageIndex to
                                        // 1; a following page of 4 with has_next false is
                                        // appended, giving 14 rows, and pageIndex stays 1.
                                        if(pageIndex == 0){
                                            resetAdapterData();
                                        } else{
                                            adapter.addItems(orderItems);
                                            adapter.notifyDataSetChanged();
                                        }
                                        if(hasNextPage){
                                            pageIndex++;
                                        }
                                    } else if (dataContent instanceof JSONArray){
                                        // An array-shaped data field is treated as no orders: on
                                        // the first page it shows the no-data layout, and on any
                                        // page it stops paging.
                                        if (pageIndex == 0) {
                                            contentLayout.setVisibility(View.GONE);
                                            noDataLayout.setVisibility(View.VISIBLE);
                                        }
                                        hasNextPage = false;
                                        adapter.setLoadState(hasNextPage, true);
                                    }
                                }
                            } catch (JSONException e) {

                            }
                            LogUtils.info("wx", ">>订单总条数>>" + adapter.getItems().size());
                        } else {
                            // 1403: the user has to log in again
                            if(getErrorCode() == 1403){
                                CommonUtils.goToLogin(GSOrderListActivity.this);
                            } else{
                                ToastUtils.showToast(MyApplication.getContext(), getErrorMessage());
                            }

                        }
                        // The spinner is stopped after 2000 ms, but the flag is cleared at once,
                        // so a request made during that delay already counts as not refreshing.
                        if (refreshing) {
                            swipeRefresh.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefresh.setRefreshing(false);
                                }
                            }, 2000);
                            refreshing = false;
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (!refreshing && pageIndex == 0) {
                            loadingView.hide();
                        }
                        // Only a network failure on a first, non-refresh load replaces the content
                        // with the retry layout; failures on later pages or during a refresh show
                        // a toast and keep the current list.
                        if(CommonUtils.isNetworkException(e) && pageIndex == 0 && !refreshing){
                            netError = true;
                            netErrorLayout.setVisibility(View.VISIBLE);
                            reportPageView("1027", "NoNetwork");
                            contentLayout.setVisibility(View.GONE);
                        } else{
                            ToastUtils.showToast(MyApplication.getContext(), getErrorMessage());
                        }
                        // Same delayed spinner stop as in onSuccess, so a failed refresh still
                        // ends the pull-to-refresh animation.
                        if (refreshing) {
                            swipeRefresh.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefresh.setRefreshing(false);
                                }
                            }, 2000);
                            refreshing = false;
                        }
                    }
                });
    }

    /**
     * Replaces the adapter's items with the current page; it is used only for the first page, so a
     * refresh drops pages appended earlier.
     */
    private void resetAdapterData() {
        adapter.getItems().clear();
        adapter.addItems(orderItems);
        adapter.notifyDataSetChanged();
    }
}
