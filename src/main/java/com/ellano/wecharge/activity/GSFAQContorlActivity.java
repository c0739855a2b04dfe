/*
 * Hosts an H5FeedbackFragment built from the launch extras and supplies it with an image to
 * attach. requestCameraPermission and openPhotoList start the flow. onActivityResult then routes
 * each result through a crop step, and uploadImage posts the cropped picture and passes the
 * returned image URL to the visible fragment. Request codes chain the steps: 1 is camera, 2 is
 * gallery, 3 is crop after camera and 4 is crop after gallery. The file fields are shared between
 * the launch and result steps, so the same file a step writes is the one the next step reads.
 */
package com.ellano.wecharge.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.ellano.wecharge.Entity.GsUpdateImageUrlEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.fragment.H5FeedbackFragment;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.FileUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.ToastUtils;

import java.io.File;

import okhttp3.Call;
import okhttp3.Request;

public class GSFAQContorlActivity extends BaseActivity {

    private String url;
    private String title;
    /**
     * -1 when the "param_mode" extra is absent; passed unchanged to the fragment.
     */
    private int paramMode;
    private String macAddress;

    private H5FeedbackFragment feedbackFragment = null;
    /**
     * Camera output on Android M and above, exposed through a FileProvider URI both when capturing
     * and when handing it to the crop step.
     */
    File cameraFile = new File(FileUtils.imageDir, "mCameraFAQ.jpg");
    /**
     * Crop output written by cropImageToFile; on M and above, request code 3 uploads this file
     * directly instead of reading result data.
     */
    File cropFile = new File(FileUtils.imageDir, "mCropFAQ.jpg");
    /**
     * Camera output below Android M, passed as a plain file URI to both the camera and cropImage.
     */
    File externalImageFile = new File(Environment.getExternalStorageDirectory() + "/faqImage.jpg");

    /**
     * Holds the "orderID" long extra as text, so a missing extra becomes "-1".
     */
    public String orderId;
    /**
     * Path returned by FileUtils.saveImage for the last bitmap-returning crop; uploadImage reads
     * the file from it.
     */
    private String picPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        Intent intent = getIntent();
        url = intent.getStringExtra("URL");
        title = intent.getStringExtra("Title");
        paramMode = intent.getIntExtra("param_mode", -1);
        orderId = String.valueOf(intent.getLongExtra("orderID", -1L));
        macAddress = AppConfig.macAddress;
        LogUtils.info("wx", ">>orderID>>" + orderId);
        String referPageId = intent.getStringExtra("refer_page_id");
        // The referring page extras are set on the tracker before reportPageEvent runs below.
        pageTracker.setReferPageId(referPageId);
        String referPageName = intent.getStringExtra("refer_page_name");
        pageTracker.setReferPageName(referPageName);
        feedbackFragment = H5FeedbackFragment.newInstance(url, title, macAddress, paramMode);
        // The "URL" extra must be present. A "?m=" query marks a page that takes the device MAC,
        // so AppConfig.macAddress is passed on as the device id and tracked with value "2".
        if (url.contains("?m=")) {
            pageTracker.setDeviceId(macAddress);
            pageTracker.setShopId(AppConfig.shopId);
            feedbackFragment.setDeviceId(macAddress);
            reportPageEvent("1009", "feedback", "2", "自动带入MAC地址");
        } else {
            reportPageEvent("1009", "feedback", "1", "未自动带入");
        }
        // getVisibleFragment later looks the fragment up through this container to deliver scan
        // and image results.
        fragmentManager.beginTransaction().replace(R.id.fragment_content, feedbackFragment).commit();
    }


    /**
     * Both camera and storage permissions are needed; if either is missing, permission is
     * requested with code 3, otherwise the camera opens at once with the same code.
     */
    public void requestCameraPermission() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!CommonUtils.hasPermissions(context, perms)) {
            CommonUtils.requestPermissions(this, perms, 3);
        } else {
            launchCamera(3);
        }
    }

    /**
     * The picked image URI comes back in data.getData() under request code 2; if the picker cannot
     * start, the exception is only logged.
     */
    public void openPhotoList() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            LogUtils.info("wx", ">>>did openPhotoList startActivityForResult>>");
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            LogUtils.info("lei", "调用相册异常：" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Crops to a square width x height JPEG and asks for it inline ("return-data" true), so the
     * bitmap arrives in the result extras under "data", where saveCroppedBitmap reads it.
     */
    public void cropImage(Uri uri, int width, int height, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Unlike cropImage, this writes a fixed 80x80 result into cropFile ("return-data" false); a
     * null uri is logged and no crop is started.
     */
    public void cropImageToFile(Uri uri, int requestCode) {
        if (uri == null) {
            LogUtils.error("error", "The uri is not exist.");
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri outputUri;
        // On M and above the input is a FileProvider content URI, so read and write grants let the
        // crop activity open it and write the output.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            outputUri = Uri.fromFile(cropFile);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            outputUri = Uri.fromFile(cropFile);
            // From KitKat up to below M, the content URI is resolved to a filesystem path and
            // passed on as a file URI.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String path = FileUtils.getPathFromUri(this, uri);
                intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
            } else {
                intent.setDataAndType(uri, "image/*");
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        }
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 80);
        intent.putExtra("outputY", 80);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("outputFormat", "JPEG");
        startActivityForResult(intent, requestCode);
    }
    @Override
    protected void launchCamera(int requestCode) {
        super.launchCamera(requestCode);
        switch (requestCode) {
            case 3:
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // getUriForFile throws unless this authority matches a FileProvider configured
                    // for the app and cameraFile lies under one of its paths.
                    Uri imageUri = FileProvider.getUriForFile(this, "com.ellano.wecharge.provider", cameraFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                } else {
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(externalImageFile));
                }
                try {
                    startActivityForResult(cameraIntent, 1);
                } catch (Exception e) {
                    LogUtils.info("wx", "调用相机异常：" + e.getMessage());
                    e.printStackTrace();
                }
                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.info("wx", ">>GSFAQContorlActivity>>onActivityResult>>requestCode>>" + requestCode + ">>resultCode>>" + resultCode);

        // Result code 120 carries the charger MAC back in "chargeMac"
        if (resultCode == 120) {
            if (null != data) {
                LogUtils.info("wx", ">>GSFAQContorlActivity>>onActivityResult>>data>>" + data.getStringExtra("chargeMac"));
                // The MAC is only delivered when the fragment on screen is an H5FeedbackFragment;
                // otherwise it is dropped.
                Fragment fragment = CommonUtils.getVisibleFragment(fragmentManager);
                if (fragment instanceof H5FeedbackFragment) {
                    ((H5FeedbackFragment) fragment).sendScanResult(data.getStringExtra("chargeMac"));
                }
            }
        }

        // A cancelled camera, pick or crop leaves nothing new to crop or upload.
        if (resultCode != RESULT_OK) {
            // A result of 120 is not RESULT_OK (-1), so after forwarding the MAC it also returns
            // here.
            return;
        }
        // 1: camera, 2: photo list, 3: crop after camera, 4: crop after photo list
        switch (requestCode) {
            case 1:
                // On M and above the photo is cropped into cropFile and uploaded under code 3;
                // below M, cropImage returns a bitmap that code 3 saves first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Uri imgFileUri = FileProvider.getUriForFile(this, "com.ellano.wecharge.provider", cameraFile);
                    cropImageToFile(imgFileUri, 3);
                } else {
                    cropImage(Uri.fromFile(externalImageFile), 80, 80, 3);
                }
                break;
            case 2:
                // data can be null for this code; the resulting NullPointerException is caught and
                // only its stack trace is printed.
                try {
                    Uri uri = data.getData();
                    cropImage(uri, 80, 80, 4);
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                }
                break;
            case 3:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uploadImage(cropFile);
                } else {
                    if (data != null) {
                        saveCroppedBitmap(data);
                    }
                }
                break;
            case 4:
                if (data != null) {
                    saveCroppedBitmap(data);
                }
                break;
        }
    }

    /**
     * Reads the inline crop bitmap, saves it as faqImage.jpg through FileUtils and uploads the
     * saved file. Missing extras leave nothing uploaded.
     */
    private void saveCroppedBitmap(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            LogUtils.info("wx", ">>setPicToView>>" + (photo == null));
            picPath = FileUtils.saveImage(this, "faqImage.jpg", photo);
            LogUtils.info("wx", "picPath>>>>>>" + picPath);
            uploadImage(new File(picPath));
        }
    }

    /**
     * Sends the file as the multipart field "image" named faqImage.jpg to upload/image/v2. On
     * success the image URL goes to the visible H5FeedbackFragment, a server-side failure toasts
     * the server message, and a network error toasts a fixed text.
     */
    private void uploadImage(File thumbnail) {
        RequestParams params = new RequestParams();
        params.addFile("image", "faqImage.jpg", thumbnail);
        ApiClient.sendRequest(MyApplication.getAppContext(), params, "upload/image/v2", new JsonCallback<GsUpdateImageUrlEntity>(new ResponseParser()) {

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onResponse(GsUpdateImageUrlEntity response, int id) {
                if (isSuccess()) {
                    Fragment fragment = CommonUtils.getVisibleFragment(GSFAQContorlActivity.this.fragmentManager);
                    if (fragment instanceof H5FeedbackFragment) {
                        ((H5FeedbackFragment) fragment).sendImageUrl(response.getImage_url());
                    }
                } else {
                    ToastUtils.showToast(MyApplication.getAppContext(), getMessage());
                }
            }

            @Override
            public void onError(Call call, Exception ex, int id) {
                ToastUtils.showToast(MyApplication.getAppContext(), "上传图片失败");
            }
        });
    }
}
