/*
 * Robolectric tests for the sign-in and user-centre screens. They run against a stub server that
 * AppHost starts before each test and stops after it. Each test builds real activities and clicks
 * their views. It catches the intents those clicks start through the application shadow and builds
 * the next screen from the caught intent. Text is typed one character at a time so the login
 * screen's input formatting runs. Replies from the server are awaited with AppHost.waitFor instead
 * of being asserted at once. The fields map and loginIntent are set while the login screen is
 * opened, and the sign-in test reuses them to hand the login result back to that same map.
 */
package com.ellano.wecharge;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ellano.wecharge.Entity.GSUserInfoEntity;
import com.ellano.wecharge.activity.GSAboutActivity;
import com.ellano.wecharge.activity.GSLoginActivity;
import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.activity.GSOrderListActivity;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user-centre drawer, sign-in with an SMS code, and the about page. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Fresh stub backend for each test; tests read issued SMS codes from it and pass it to
     * AppHost.signIn.
     */
    private StubServer server;
    /**
     * Set by openMap; the sign-in test later feeds the login result back into this same instance.
     */
    private GSMapActivity map;
    /**
     * Intent caught from the scan button; reused as the request intent when the login result is
     * delivered to the map.
     */
    private Intent loginIntent;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        // The position is placed before any test builds the map activity.
        AppHost.placePhone(22.5405, 113.9440);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop(server);
    }

    private void openMap() {
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found and clicked right away.
        map = Robolectric.buildActivity(GSMapActivity.class).setup().get();
    }

    private Intent click(View view) {
        view.performClick();
        // Returns and removes the next recorded started intent, or null if the click started
        // nothing; each click must be checked before the next one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View view) {
        // Throws ClassCastException for a view that is not a TextView; EditText and Button both
        // pass.
        return ((TextView) view).getText().toString();
    }

    /** Types as a keyboard does, one character at a time. */
    private static void type(EditText edit, String chars) {
        // The cursor position is read again for each character because a text watcher can insert
        // extra characters (the spaces in 138 0013 8000) and move the cursor.
        for (char c : chars.toCharArray()) {
            edit.getText().insert(edit.getSelectionEnd(), String.valueOf(c));
        }
    }

    private GSLoginActivity openLoginFromScanButton() {
        openMap();
        // While signed out, the scan button is expected to lead to login rather than to scanning.
        loginIntent = click(map.findViewById(R.id.btn_qr_code));
        assertEquals(GSLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // Built from the caught intent, so the login screen sees the same extras a real launch
        // would give it.
        return Robolectric.buildActivity(GSLoginActivity.class, loginIntent).setup().get();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Only shortens the test bodies; the waiting itself is done by AppHost.
        AppHost.waitFor(condition);
    }

    @Test
    public void signInWithSmsCodeReturnsToTheMapSignedIn() throws Exception {
        final GSLoginActivity login = openLoginFromScanButton();
        EditText phone = (EditText) login.findViewById(R.id.phone_edit);
        final TextView getCode = (TextView) login.findViewById(R.id.get_code);
        // Eleven digits typed one by one come out grouped 3-4-4: 13800138000 becomes 138 0013
        // 8000.
        type(phone, "13800138000");
        assertEquals("138 0013 8000", phone.getText().toString());
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        // The label only changes to the countdown text after the code request is answered, so this
        // wait is needed before the disabled check.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(getCode).startsWith("还剩");
            }
        });
        assertFalse(getCode.isEnabled());
        // The stub server records issued codes under the unspaced number, and that code is typed
        // into the code field.
        type((EditText) login.findViewById(R.id.code_edit), server.lastCode("13800138000"));
        login.findViewById(R.id.login_btn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // 1010 is the result code the login screen finishes with on success, and the map is then
        // given the same code.
        assertEquals(1010, shadowOf(login).getResultCode());
        assertEquals("13800138000", GSUserInfoEntity.getInstance().getMobile());
        // Robolectric does not pass results between activities, so the login result is delivered
        // to the map by hand, paired with the original request intent.
        shadowOf(map).receiveResult(loginIntent, 1010, shadowOf(login).getResultIntent());
        // After sign-in the scan button's background is the scan icon; the check uses the resource
        // id the drawable was created from.
        assertEquals(R.mipmap.scan_qr_code, shadowOf(map.findViewById(R.id.btn_qr_code).getBackground()).getCreatedFromResId());
    }

    @Test
    public void wrongPhoneOrCodeIsShownAndTheCountdownEnds() throws Exception {
        final GSLoginActivity login = openLoginFromScanButton();
        EditText phone = (EditText) login.findViewById(R.id.phone_edit);
        final TextView getCode = (TextView) login.findViewById(R.id.get_code);
        final TextView error = (TextView) login.findViewById(R.id.wrong_code_tv);
        // An invalid number is flagged as soon as its last digit is typed: the error shows and the
        // code button stays disabled.
        type(phone, "12812345678");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("不是正确的手机号码", text(error));
        assertFalse(getCode.isEnabled());

        // The field is cleared so the valid number is not appended to the invalid one.
        phone.setText("");
        type(phone, "13800138000");
        getCode.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also waits for the server to have recorded a code, because the next step reads
                // it.
                return server.lastCode("13800138000") != null && text(getCode).startsWith("还剩");
            }
        });
        // Chooses a code that surely differs from the issued one: 0000, or 1111 if the issued code
        // happens to be 0000.
        String wrong = server.lastCode("13800138000").equals("0000") ? "1111" : "0000";
        type((EditText) login.findViewById(R.id.code_edit), wrong);
        login.findViewById(R.id.login_btn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("验证码不正确", text(error));
        // A wrong code neither closes the screen nor signs the user in.
        assertFalse(login.isFinishing());
        assertFalse(CommonUtils.isLoggedIn());

        // Moves the main looper's clock 61 seconds ahead, so this passes only if the countdown
        // lasts at most 61 seconds; after that the button is re-enabled with the retry label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", text(getCode));
        assertTrue(getCode.isEnabled());
    }

    @Test
    public void drawerShowsTheMaskedPhoneOrdersAndAbout() throws Exception {
        openMap();
        // Signed out, tapping the user area opens login instead of the drawer.
        assertEquals(GSLoginActivity.class.getName(),
                click(map.findViewById(R.id.person_layout)).getComponent().getClassName());

        // Signs the user in through the stub server without going through the login screens.
        AppHost.signIn(server, "13800138000");
        map.findViewById(R.id.person_layout).performClick();
        // Runs the main-thread tasks the click posted before the drawer's overlay is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.shadow).getVisibility());
        // The middle four digits are masked: 13800138000 shows as 138****8000.
        assertEquals("138****8000", text(map.findViewById(R.id.user_name)));
        // Each click uses up one started intent, so the order and about targets are checked one at
        // a time.
        assertEquals(GSOrderListActivity.class.getName(),
                click(map.findViewById(R.id.order_layout)).getComponent().getClassName());
        assertEquals(GSAboutActivity.class.getName(),
                click(map.findViewById(R.id.about_layout)).getComponent().getClassName());
        // Tapping the dim overlay closes the drawer again.
        map.findViewById(R.id.shadow).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.shadow).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndGoesBack() {
        ActivityController<GSAboutActivity> controller = Robolectric.buildActivity(GSAboutActivity.class).setup();
        GSAboutActivity about = controller.get();
        assertEquals("V1.0", text(about.findViewById(R.id.verison_tv)));
        View home = about.findViewById(R.id.btnHome_lay);
        // A DOWN then UP pair at point (1,1) with one shared timestamp sends a tap through the
        // touch path, not through performClick.
        long now = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(about.isFinishing());
    }
}
