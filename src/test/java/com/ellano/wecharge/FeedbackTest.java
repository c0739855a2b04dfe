/*
 * Robolectric tests that drive GSFAQContorlActivity's WebView bridge the way the feedback page
 * would. AppHost.pageCalls fires a named bridge call with a callback name and JSON arguments, and
 * the tests then feed back the results of the activities it starts through
 * ShadowActivity.receiveResult. Each test gets its own StubServer and a newly built activity,
 * opened with the extras the charge screen sends. Answers to the page are checked in the WebView's
 * last loaded URL, and submitted forms are checked in the server's records.
 */
package com.ellano.wecharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ellano.wecharge.activity.GSConnectChargeActivity;
import com.ellano.wecharge.activity.GSFAQContorlActivity;
import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.AppConfig;
import com.google.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback page with photo, crop, upload, submit, scan and rescan. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Charger address used both as AppConfig.macAddress and in the m= parameter of the page URL,
     * so the form, the config and the page all name the same charger.
     */
    private static final String MAC = "020000000001";

    private StubServer server;
    /**
     * Recreated for every test in setUp; every helper below acts on this activity and its WebView.
     */
    private GSFAQContorlActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built so anything the activity requests during setup()
        // has a server to reach.
        server = AppHost.start();
        // Set before the activity is built so AppConfig matches the URL's m= parameter; the scan
        // test later replaces it, and it is set again here for each test.
        AppConfig.macAddress = MAC;
        // Opened from the charge screen, as its feedback button does.
        Intent intent = new Intent().putExtra("URL", ApiClient.h5BaseUrl + "/#/MoreFault?m=" + MAC)
                .putExtra("Title", "更多问题反馈").putExtra("orderID", 20190001L).putExtra("param_mode", 2)
                .putExtra("refer_page_id", "1007").putExtra("refer_page_name", "time");
        // setup() runs create, start and resume, so the WebView exists by the time findViewById
        // runs next.
        activity = Robolectric.buildActivity(GSFAQContorlActivity.class, intent).setup().get();
        webView = (WebView) activity.findViewById(R.id.webview);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop(server);
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly; a Button is
     * a TextView, so chooser entries and dialog buttons are found too. It returns null when
     * nothing matches, so a caller that clicks the result fails if the label is missing.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page asks for a picture and the user picks this entry of the chooser. */
    private ShadowActivity.IntentForResult choosePicture(String entry) throws Exception {
        // The GetUploadImg call is expected to open a chooser dialog, and the newest dialog is
        // taken to be that chooser.
        AppHost.pageCalls(webView, "GetUploadImg", "cb_img", "{}");
        Dialog chooser = ShadowDialog.getLatestDialog();
        findText(chooser.getWindow().getDecorView(), entry).performClick();
        // The clicked entry starts an activity for result; returning that request lets the test
        // answer it with its own intent.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void waitForLoaded(final String part) throws Exception {
        // The activity answers the page by loading a URL that carries the callback name, so a URL
        // containing cb_img means the upload reply has reached the page.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String url = shadowOf(webView).getLastLoadedUrl();
                return url != null && url.contains(part);
            }
        });
    }

    @Test
    public void photoIsCroppedUploadedAndSubmittedWithTheForm() throws Exception {
        ShadowActivity.IntentForResult camera = choosePicture("拍照");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // RESULT_OK with null data: the capture writes to a file, and the activity must go on to a
        // crop without any returned Intent.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop app writes the cropped picture where it was asked to.
        File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The folders of the output path may not exist in the test sandbox, so they are created
        // before writing.
        cropped.getParentFile().mkdirs();
        // Seven arbitrary bytes whose exact copy must come back from server.uploadedImage, which
        // shows the upload sends the cropped file unchanged.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        FileOutputStream out = new FileOutputStream(cropped);
        out.write(picture);
        out.close();
        // This crop result carries no data either, so the activity has to read the file at
        // EXTRA_OUTPUT, upload it and report under cb_img.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        waitForLoaded("cb_img");

        // The JSON has no order id, so the order_id checked below must come from the orderID extra
        // given in setUp.
        AppHost.pageCalls(webView, "Feedback", "cb_fb",
                "{\"mac_address\":\"" + MAC + "\",\"type\":\"2\",\"content\":\"充不进电\"}");
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Success is shown as a dialog, so the newest dialog must exist, be showing and
                // contain the success text.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "反馈提交成功") != null;
            }
        });
        Map<String, String> form = server.feedbacks().get(0);
        assertEquals(MAC, form.get("mac_address"));
        assertEquals("2", form.get("type"));
        assertEquals("充不进电", form.get("content"));
        // The long extra 20190001L arrives in the form as the string "20190001".
        assertEquals("20190001", form.get("order_id"));
        // The image field names the earlier upload, and server.uploadedImage turns that name back
        // into bytes.
        assertArrayEquals(picture, server.uploadedImage(form.get("image")));

        // The submit button of the success dialog leads to the map screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        assertEquals(GSMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledCameraOrCropUploadsNothingWhileAGalleryPickIs() throws Exception {
        ShadowActivity.IntentForResult camera = choosePicture("拍照");
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture must not start a crop, so no activity-for-result is queued.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        camera = choosePicture("拍照");
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // A crop left over from an earlier photo must not be sent again.
        File stale = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        stale.getParentFile().mkdirs();
        FileOutputStream old = new FileOutputStream(stale);
        old.write(new byte[] {1, 2, 3});
        old.close();
        // With the crop cancelled, the file already at the output path must not be uploaded; the
        // page must still receive upload-1.jpg later.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);

        // The gallery's crop hands back the picture itself.
        ShadowActivity.IntentForResult pick = choosePicture("我的相册");
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A gallery pick returns the chosen image as a content URI in the result data, and the
        // activity then asks for a crop of it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // This crop returns a Bitmap in the "data" extra instead of writing a file; that alone
        // must be enough for the upload.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
        waitForLoaded("cb_img");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("upload-1.jpg"));
    }

    @Test
    public void scanAnswersThePageAndRescanOpensTheChargerOrTheScanner() throws Exception {
        AppHost.pageCalls(webView, "Scan", "cb_scan", "{}");
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The scanner answers with result code 120 and the charger address in chargeMac; the page
        // gets both its callback name and the address in the next loaded URL.
        shadowOf(activity).receiveResult(scanner.intent, 120, new Intent().putExtra("chargeMac", "020000000002"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("cb_scan"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("020000000002"));

        // With mac_address given, ReScan opens the charge screen in connect mode and stores the
        // address in AppConfig.macAddress, replacing the one set in setUp.
        AppHost.pageCalls(webView, "ReScan", "cb_re", "{\"mac_address\":\"020000000002\"}");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GSConnectChargeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("connect", next.getStringExtra("params"));
        assertEquals("020000000002", AppConfig.macAddress);

        // Without mac_address, ReScan falls back to opening the scanner.
        AppHost.pageCalls(webView, "ReScan", "cb_re2", "{}");
        assertEquals(CaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
