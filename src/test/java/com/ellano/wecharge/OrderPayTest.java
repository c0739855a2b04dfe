/*
 * Robolectric tests for placing and paying for an order from the H5 order page. A test opens the
 * order activity and makes its WebView call the CreateOrder bridge method through
 * AppHost.pageCalls. It then checks the order the stub server records, the toasts shown and the
 * next activity started. Payment results come in two ways: the order is marked paid on the server
 * and a WeChat PayResp is sent through WXPayEntryActivity, or the unpaid order is left to end
 * cancelled at status 9. The static AppConfig fields are shared with the app, so setUp resets the
 * device MAC and connection type, and placedOrder waits until the app's order id matches the
 * server's.
 */
package com.ellano.wecharge;

import android.content.Intent;
import android.webkit.WebView;

import com.ellano.wecharge.activity.GSConnectChargeActivity;
import com.ellano.wecharge.activity.GSLoginActivity;
import com.ellano.wecharge.activity.GSOrderContorlActivity;
import com.ellano.wecharge.activity.GSTestOrderPayActivity;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placing an order from the H5 order page and paying for it. */
@RunWith(RobolectricTestRunner.class)
public class OrderPayTest {

    private static final String MAC = "020000000001";

    private StubServer server;
    private GSOrderContorlActivity activity;
    /**
     * Controllers of every order screen a test opens, so tearDown can destroy all of them,
     * including when one test opens two.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        // Device MAC and connection type that the order page sends; a test that clears the MAC
        // sees the order refused before any request.
        AppConfig.macAddress = MAC;
        AppConfig.connectType = AppConfig.connectTypeBluetooth;
    }

    @After
    public void tearDown() throws Exception {
        // Order screens left open would still hear WeChat's results (the broadcast manager outlives a test).
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
        // Stopped after the screens are destroyed, so none of them is still alive once the server
        // goes.
        AppHost.stop(server);
    }

    /** Opens the order page as the connect flow does and lets the page ask for an order. */
    private void pageOrders(String paymentType) throws Exception {
        // deviceDetail is a JSON string holding only the shop id; the referring-page extras mirror
        // an open from the loading screen.
        Intent intent = new Intent().putExtra("deviceDetail", "{\"shop_id\":\"4891\"}")
                .putExtra("refer_page_id", "1005").putExtra("refer_page_name", "loading");
        ActivityController<GSOrderContorlActivity> controller = Robolectric.buildActivity(GSOrderContorlActivity.class, intent).setup();
        // Recorded before any later step, so tearDown destroys it even if an assertion fails.
        opened.add(controller);
        activity = controller.get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // Makes the page call the CreateOrder bridge with callback id cb_1; payment_type selects
        // the path, 3 for WeChat and 4 for Alipay in these tests.
        AppHost.pageCalls(webView, "CreateOrder", "cb_1",
                "{\"shop_id\":\"4891\",\"price_id\":\"23\",\"payment_type\":\"" + paymentType + "\"}");
    }

    private void waitForToast(final String text) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the newest toast is compared, so a toast shown after the expected one keeps
                // the wait going.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void waitForStatus(final long orderId, final int status) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.orderStatus(orderId) == status;
            }
        });
    }

    private long placedOrder() throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exactly one server order and for AppConfig.orderId to equal it; a
                // second order or a stale id keeps it waiting.
                return server.orderIds().size() == 1 && AppConfig.orderId == server.orderIds().get(0);
            }
        });
        return server.orderIds().get(0);
    }

    /** WeChat answers through its entry activity, which hands the code to the order screen. */
    private void weChatAnswers(int errCode) {
        // In the WeChat SDK errCode 0 is success and -1 a general error; a fresh entry activity is
        // built and its onResp called directly with the response.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
    }

    @Test
    public void weChatOrderIsPlacedButNotPaidWithoutWeChat() throws Exception {
        AppHost.signIn(server, "13800138000");
        pageOrders("3");
        // WeChat is not installed on the test device, so the not-supported toast appears, yet the
        // order is still placed.
        waitForToast("您的手机暂不支持微信支付");
        long orderId = placedOrder();
        // Status 1: placed but not paid.
        assertEquals(1, server.orderStatus(orderId));
        // AppConfig.chargeTime is filled from the placed order, the same 30 minutes the order
        // pages show.
        assertEquals(30, AppConfig.chargeTime);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidWeChatResultGoesOnToCharging() throws Exception {
        AppHost.signIn(server, "13800138000");
        pageOrders("3");
        long orderId = placedOrder();
        // The order is marked paid on the server before WeChat's success code is delivered.
        assertTrue(server.markPaid(orderId));
        weChatAnswers(0);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Success opens the connect screen in charge mode with refer page 1006; the order stays
        // paid (2) and its id stays in AppConfig.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GSConnectChargeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("charge", next.getStringExtra("params"));
        assertEquals("1006", next.getStringExtra("refer_page_id"));
        assertEquals(orderId, AppConfig.orderId);
        assertEquals(2, server.orderStatus(orderId));
    }

    @Test
    public void failedWeChatResultCancelsTheOrder() throws Exception {
        AppHost.signIn(server, "13800138000");
        pageOrders("3");
        long orderId = placedOrder();
        // A failed result ends with the order cancelled at status 9, a failure toast and no next
        // screen.
        weChatAnswers(-1);
        waitForStatus(orderId, 9);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unpaidAlipayIsReportedAndCancelled() throws Exception {
        AppHost.signIn(server, "13800138000");
        pageOrders("4");
        // No payment result is injected for Alipay; the unpaid order still ends at status 9 with
        // the same failure toast.
        long orderId = placedOrder();
        waitForStatus(orderId, 9);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedOrdersAreExplained() throws Exception {
        // Without a device nothing is sent.
        AppConfig.macAddress = "";
        AppHost.signIn(server, "13800138000");
        pageOrders("3");
        // Checked without waiting: with no MAC the refusal toast is already shown when pageCalls
        // returns.
        assertEquals("缺少创建订单的必要参数", ShadowToast.getTextOfLatestToast());
        // The server's refusal is shown as it words it.
        AppConfig.macAddress = MAC;
        // Payment type 7 is sent to the server, which refuses it with its own message and records
        // no order.
        pageOrders("7");
        waitForToast("请选择支付方式");
        assertTrue(server.orderIds().isEmpty());
    }

    @Test
    public void signedOutUserIsSentToLogin() throws Exception {
        // No signIn here, so the screen closes and opens login, and no order reaches the server.
        pageOrders("3");
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GSLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.orderIds().isEmpty());
    }

    @Test
    public void testPayScreenCreatesAnAlipayOrderThatStaysUnpaid() throws Exception {
        AppHost.signIn(server, "13800138000");
        GSTestOrderPayActivity screen = Robolectric.buildActivity(GSTestOrderPayActivity.class).setup().get();
        // The test pay screen places an order through its own button; the order is created and
        // stays at status 1 while the payment reports failure.
        screen.findViewById(R.id.btn_create_order).performClick();
        waitForToast("支付失败");
        assertEquals("创建订单成功", ((android.widget.TextView) screen.findViewById(R.id.tv_orderstatus)).getText().toString());
        assertEquals(1, server.orderStatus(server.orderIds().get(0)));
    }
}
