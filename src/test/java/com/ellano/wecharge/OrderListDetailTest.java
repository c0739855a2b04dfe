/*
 * Robolectric tests for the order list and the order detail screens against the stub server. Every
 * test starts signed in. Orders are created through AppHost.paidOrder and then moved on by the
 * server's deviceStarted and chargeEnded hooks. Loads finish asynchronously, so the helpers wait
 * through AppHost.waitFor until a view becomes visible or the adapter holds a given number of
 * laid-out rows. A network failure is simulated by pointing the static ApiClient.baseUrl at port 1
 * on loopback. Before a retry, the root saved earlier is written back, so the retry reaches the
 * stub server again.
 */
package com.ellano.wecharge;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellano.wecharge.activity.GSConnectChargeActivity;
import com.ellano.wecharge.activity.GSOrderListActivity;
import com.ellano.wecharge.activity.GSOrderResultActivity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The order list (order/list) and an order's detail (order/info). */
@RunWith(RobolectricTestRunner.class)
public class OrderListDetailTest {

    /**
     * Device all stub orders are placed on; the charge-now test expects it to be copied into
     * AppConfig.macAddress.
     */
    private static final String MAC = "020000000001";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        // Every test here runs signed in with this number, so the orders that paidOrder creates
        // belong to the user the screens load.
        AppHost.signIn(server, "13800138000");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop(server);
    }

    /** A paid order of the signed-in user, left paid (2), charging (3) or finished (4). */
    private long paidOrder(int status) throws Exception {
        // AppHost.paidOrder leaves the order at status 2 for price id 23; the steps below raise it
        // further.
        long orderId = AppHost.paidOrder(server, MAC, "23");
        // Status is raised step by step: above 2 the device is started (3), and above 3 the charge
        // also ends (4); paidOrder(4) calls both hooks.
        if (status > 2) {
            server.deviceStarted(MAC);
        }
        if (status > 3) {
            server.chargeEnded(MAC);
        }
        // Confirms the server really reached the requested status, so a change in the stub's
        // transitions fails here and not in a later assertion.
        assertEquals(status, server.orderStatus(orderId));
        return orderId;
    }

    private GSOrderListActivity openList() {
        // The referring-page extras mirror an open from the user centre.
        Intent intent = new Intent().putExtra("refer_page_id", "1023").putExtra("refer_page_name", "UserCenter");
        return Robolectric.buildActivity(GSOrderListActivity.class, intent).setup().get();
    }

    private static void waitUntilShown(final Activity activity, final int viewId) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void waitForRows(final RecyclerView list, final int count) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Row count alone is not enough: the updates must also be laid out with at least
                // one child attached, or lookups by position return null.
                return list.getAdapter().getItemCount() == count && !list.hasPendingAdapterUpdates() && list.getChildCount() > 0;
            }
        });
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String footer(RecyclerView list) {
        // The footer is the last adapter position; if it is not laid out, findViewByPosition
        // returns null and the lookup throws NullPointerException.
        return text(list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1), R.id.tv_content);
    }

    /** The value of the detail row with this name. */
    private static String detail(Activity activity, String name) {
        // Each detail row is a ViewGroup whose first child is the label and second the value; a
        // row of any other shape makes the casts throw.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.lay_detail);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (name.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                return ((TextView) row.getChildAt(1)).getText().toString();
            }
        }
        // No row with that label gives null, so callers' assertEquals fails and shows the missing
        // value.
        return null;
    }

    @Test
    public void ordersPageOnScrollAndATapOpensTheDetail() throws Exception {
        // Eleven finished orders, one more than the first page shows, so the list has to load a
        // second page.
        for (int i = 0; i < 11; i++) {
            paidOrder(4);
        }
        // orderIds is in creation order, so index 10 is the last order created, and the list shows
        // newest first.
        long newest = server.orderIds().get(10);
        GSOrderListActivity activity = openList();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // 11 adapter items are the first page's 10 orders plus the footer row.
        waitForRows(list, 11);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // The row texts come from the stub server's order data; the same 30 minutes and 1 yuan
        // also appear on the detail page.
        assertEquals("充电已完成", text(first, R.id.order_status));
        assertEquals("订单编号：" + newest, text(first, R.id.order_no));
        assertEquals("设备门店：南山咖啡馆", text(first, R.id.shop_device));
        assertEquals("充电时长：30分钟", text(first, R.id.charge_time));
        assertEquals("充电金额:1.00元", text(first, R.id.charge_money));

        // Scrolling far past the end triggers the next page; 12 items are then 11 orders plus the
        // footer.
        list.scrollBy(0, 100000);
        waitForRows(list, 12);
        // Scrolling to the footer and idling the looper lays out positions 10 and 11 so
        // findViewByPosition can return them.
        list.scrollToPosition(11);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Position 10 holds the first order created, which confirms newest-first order across both
        // pages.
        assertEquals("订单编号：" + server.orderIds().get(0), text(list.getLayoutManager().findViewByPosition(10), R.id.order_no));
        assertEquals("没有更多数据了", footer(list));

        list.getLayoutManager().findViewByPosition(10).performClick();
        // The row opens the detail for a result, and the request code, id extra and source name
        // are all checked.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GSOrderResultActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(4123, next.requestCode);
        assertEquals(String.valueOf(server.orderIds().get(0)), next.intent.getStringExtra("orderId"));
        assertEquals("orderList", next.intent.getStringExtra("FromActivity"));

        // Coming back from the detail reloads the list from its first page.
        paidOrder(2);
        // A new order at status 2 now exists. Even a cancelled result must reload the first page,
        // so the top row should show this order as waiting to charge.
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scrolling inside the condition keeps position 0 laid out on every poll, because
                // the list was left scrolled to its end.
                list.scrollToPosition(0);
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
                // The row is null until the reload has laid out position 0.
                return row != null && "等待充电".equals(text(row.itemView, R.id.order_status));
            }
        });
    }

    @Test
    public void emptyListShowsNoDataAndStopsTheRefresh() throws Exception {
        GSOrderListActivity activity = openList();
        // With no orders the no-data view appears while the content view stays hidden.
        waitUntilShown(activity, R.id.rl_noData);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_content).getVisibility());
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // onRefresh is called directly instead of through a pull gesture, so the spinner is set by
        // hand; the wait then checks the screen turns it off after the empty reply.
        swipe.setRefreshing(true);
        activity.onRefresh();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
    }

    @Test
    public void networkFailureShowsRetryOnFirstLoadButOnlyAToastOnRefresh() throws Exception {
        // One order exists so a successful reload has content to show.
        paidOrder(2);
        // The real root is saved before it is swapped, so the retry can put it back; port 1 on
        // loopback makes the first load fail.
        String root = ApiClient.baseUrl;
        ApiClient.baseUrl = "http://127.0.0.1:1/";
        GSOrderListActivity activity = openList();
        waitUntilShown(activity, R.id.rl_netError);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_content).getVisibility());

        ApiClient.baseUrl = root;
        // With the root put back, the retry loads the list and hides the error view.
        activity.findViewById(R.id.tv_reTry).performClick();
        waitUntilShown(activity, R.id.ll_content);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_netError).getVisibility());

        // The root is broken again to check that a failed refresh behaves differently from a
        // failed first load.
        ApiClient.baseUrl = "http://127.0.0.1:1/";
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        activity.onRefresh();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        // After the refresh fails, the content already shown stays and the error view stays
        // hidden; only the spinner stops.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_netError).getVisibility());
    }

    @Test
    public void paidOrderDetailOffersToChargeNow() throws Exception {
        long orderId = paidOrder(2);
        // Cleared so the final check proves that the charge-now tap copies the order's device into
        // AppConfig.macAddress.
        AppConfig.macAddress = null;
        Intent intent = new Intent().putExtra("orderId", String.valueOf(orderId)).putExtra("FromActivity", "orderList");
        GSOrderResultActivity activity = Robolectric.buildActivity(GSOrderResultActivity.class, intent).setup().get();
        // The pay button only becomes visible once the detail reply has been bound.
        waitUntilShown(activity, R.id.tv_pay);
        assertEquals("待充电", text(activity.getWindow().getDecorView(), R.id.tv_orderStatus));
        assertEquals("立即充电", text(activity.getWindow().getDecorView(), R.id.tv_pay));
        assertEquals("30分钟", detail(activity, "充电时长"));
        assertEquals("1元", detail(activity, "支付金额"));
        assertEquals("微信支付", detail(activity, "支付方式"));
        assertEquals(String.valueOf(orderId), detail(activity, "订单编号"));
        // The ad view gets its own wait; it need not appear together with the pay button.
        waitUntilShown(activity, R.id.iv_ad);

        // Charge now opens the connect screen in connect mode and leaves the order's device MAC in
        // AppConfig.
        activity.findViewById(R.id.tv_pay).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GSConnectChargeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("connect", next.getStringExtra("params"));
        assertEquals(MAC, AppConfig.macAddress);
    }

    @Test
    public void detailFollowsTheOrderStatusAndRetriesAfterANetworkFailure() throws Exception {
        // Status 3: the order is paid and its device started, so it is charging.
        long orderId = paidOrder(3);
        String root = ApiClient.baseUrl;
        ApiClient.baseUrl = "http://127.0.0.1:1/";
        Intent intent = new Intent().putExtra("orderId", String.valueOf(orderId));
        GSOrderResultActivity activity = Robolectric.buildActivity(GSOrderResultActivity.class, intent).setup().get();
        waitUntilShown(activity, R.id.rl_netError);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_content).getVisibility());

        ApiClient.baseUrl = root;
        activity.findViewById(R.id.tv_reTry).performClick();
        // After the retry, a charging order offers the remaining-time action on the pay button.
        waitUntilShown(activity, R.id.ll_content);
        assertEquals("充电中", text(activity.getWindow().getDecorView(), R.id.tv_orderStatus));
        assertEquals("查看剩余时间", text(activity.getWindow().getDecorView(), R.id.tv_pay));

        // The charge ends on the server, and the retry control is clicked again to make the screen
        // reload.
        server.chargeEnded(MAC);
        activity.findViewById(R.id.tv_reTry).performClick();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A finished order hides the action button, so its visibility marks the end of the
                // reload.
                return activity.findViewById(R.id.tv_pay).getVisibility() == View.GONE;
            }
        });
        assertEquals("充电完成", text(activity.getWindow().getDecorView(), R.id.tv_orderStatus));
        assertEquals("感谢您的使用", text(activity.getWindow().getDecorView(), R.id.tv_headerOrderPrice));
        // A finished order leads to no next screen, and the detail stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
