/*
 * Walks the wallet screens and the test menu. Each test builds a screen on its own, clicks a row
 * or button, and reads through opened which class the started intent targets. Screens are built
 * directly, not from the started intents, so each one is checked without extras. row reads a
 * TextView inside a list child, which works only for rows the AdapterView has already laid out.
 */
package com.ellano.wecharge;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ellano.wecharge.activity.GSCashProgressActivity;
import com.ellano.wecharge.activity.GSLoginActivity;
import com.ellano.wecharge.activity.GSMainActivity;
import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.activity.GSMyWalletActivity;
import com.ellano.wecharge.activity.GSOrderResultActivity;
import com.ellano.wecharge.activity.GSPayResultActivity;
import com.ellano.wecharge.activity.GSPersonCenterActivity;
import com.ellano.wecharge.activity.GSReChargeActivity;
import com.ellano.wecharge.stubserver.StubServer;
import com.google.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The wallet screens and the test menu, GSMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop(server);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so calling opened after each click
     * reads that click's target and not an earlier one.
     */
    private static String opened(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * position is a child index, not an adapter position. The two match only while the list shows
     * its first rows at the top.
     */
    private static String row(AdapterView<?> list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void personCenterLeadsToTheWalletAndItsScreens() throws Exception {
        GSPersonCenterActivity center = Robolectric.buildActivity(GSPersonCenterActivity.class).setup().get();
        AdapterView<?> menu = (AdapterView<?>) center.findViewById(R.id.center_listview);
        assertEquals("我的钱包", row(menu, 0, R.id.person_item_name));
        // The first row pairs the wallet label with a balance text of 0.01元, and the third row is
        // the orders entry.
        assertEquals("0.01元", row(menu, 0, R.id.person_item_money));
        assertEquals("我的订单", row(menu, 2, R.id.person_item_name));
        menu.getChildAt(0).performClick();
        assertEquals(GSMyWalletActivity.class.getName(), opened(center));

        GSMyWalletActivity wallet = Robolectric.buildActivity(GSMyWalletActivity.class).setup().get();
        wallet.findViewById(R.id.recharge_tv).performClick();
        assertEquals(GSReChargeActivity.class.getName(), opened(wallet));
        wallet.findViewById(R.id.cash_layout).performClick();
        // opened is read right after each click, so the recharge and cash intents are checked one
        // at a time in order.
        assertEquals(GSCashProgressActivity.class.getName(), opened(wallet));

        GSCashProgressActivity cash = Robolectric.buildActivity(GSCashProgressActivity.class).setup().get();
        AdapterView<?> steps = (AdapterView<?>) cash.findViewById(R.id.cash_listview);
        // The cash steps show submission at child 0 and success at child 2, with one step between
        // them.
        assertEquals("提交成功", row(steps, 0, R.id.cash_progress_status));
        assertEquals("提现成功", row(steps, 2, R.id.cash_progress_status));

        GSPayResultActivity result = Robolectric.buildActivity(GSPayResultActivity.class).setup().get();
        AdapterView<?> details = (AdapterView<?>) result.findViewById(R.id.listview);
        // Seven detail rows in all; the first shows a usage value of 1小时 (one hour).
        assertEquals(7, details.getCount());
        assertEquals("1小时", row(details, 0, R.id.usevalue_tv));
    }

    @Test
    public void rechargeSelectsOneAmountAndOneMethod() {
        GSReChargeActivity recharge = Robolectric.buildActivity(GSReChargeActivity.class).setup().get();
        AdapterView<?> amounts = (AdapterView<?>) recharge.findViewById(R.id.gridView);
        AdapterView<?> methods = (AdapterView<?>) recharge.findViewById(R.id.pay_list);
        // The selected amount is marked by this background color, and before any click the first
        // amount has it.
        int selected = recharge.getResources().getColor(R.color.confirm_bg_color);
        assertEquals(selected, ((ColorDrawable) amounts.getChildAt(0).findViewById(R.id.charge_item_tv).getBackground()).getColor());
        amounts.getChildAt(2).performClick();
        methods.getChildAt(1).performClick();
        // Draining the main looper lets any posted redraw of the grid and the list run before the
        // backgrounds are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(selected, ((ColorDrawable) amounts.getChildAt(2).findViewById(R.id.charge_item_tv).getBackground()).getColor());
        // Choosing amount 2 moves the highlight: child 0 goes back to the plain item color, so
        // only one amount is marked at a time.
        assertEquals(recharge.getResources().getColor(R.color.charge_item_bg_color),
                ((ColorDrawable) amounts.getChildAt(0).findViewById(R.id.charge_item_tv).getBackground()).getColor());
        // getCreatedFromResId names the resource a background came from. The chosen method shows
        // icon_selected and the other shows bg_white_oval, so one method is marked at a time.
        assertEquals(R.mipmap.icon_selected, shadowOf(methods.getChildAt(1).findViewById(R.id.wxpay_oval).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_white_oval, shadowOf(methods.getChildAt(0).findViewById(R.id.wxpay_oval).getBackground()).getCreatedFromResId());
    }

    @Test
    public void testMenuButtonsReachTheirScreens() throws Exception {
        GSMainActivity menu = Robolectric.buildActivity(GSMainActivity.class).setup().get();
        // buttons and screens are parallel arrays: button i must open screen i. For example,
        // tv_connect_bluetooth opens the login screen.
        int[] buttons = {R.id.tv_map, R.id.tv_scan, R.id.tv_payresult, R.id.tv_orderresult, R.id.tv_connect_bluetooth, R.id.tv_personcenter};
        Class<?>[] screens = {GSMapActivity.class, CaptureActivity.class, GSPayResultActivity.class, GSOrderResultActivity.class,
                GSLoginActivity.class, GSPersonCenterActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), opened(menu));
        }
        TextView bluetooth = (TextView) menu.findViewById(R.id.tv_bluetooth);
        assertEquals("打开蓝牙", bluetooth.getText().toString());
        bluetooth.performClick();
        // The label 打开蓝牙 (turn on Bluetooth) is checked before the click. The intent is matched by
        // action, because it targets the system settings screen rather than an app class.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(menu).getNextStartedActivity().getAction());
        menu.findViewById(R.id.tv_wxpay).performClick();
        // This toast is checked right after the click, so it is shown without any wait.
        assertEquals("正常调起支付", ShadowToast.getTextOfLatestToast());
        // The Alipay stand-in never pays.
        menu.findViewById(R.id.tv_pay).performClick();
        // The failure toast comes later, so the test polls until the latest toast reads 支付失败
        // (payment failed).
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "支付失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
