/*
 * Hosts the H5 order and payment page in a bridge web view and answers its bridge calls.
 * DeviceDetail sends back the device JSON given to newInstance, with device_type added from
 * AppConfig.connectType set by ConnectLoadingFragment. GetShopId fills the statistics info, stores
 * AppConfig.shopId for H5FeedbackFragment and sends a payment page record. CreateOrder passes the
 * page's fields to GSOrderContorlActivity.placeOrder, which requires the host to be that activity.
 * Leaving through the home button or the back key disconnects chargeHelper, except when it only
 * goes back in web history or pops the fragment back stack.
 */
package com.ellano.wecharge.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellano.wecharge.Bridge.BridgeMessage;
import com.ellano.wecharge.Bridge.BridgeWebFragment;
import com.ellano.wecharge.Bridge.GSWebViewActivity;
import com.ellano.wecharge.Bridge.MessageHandler;
import com.ellano.wecharge.R;
import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.activity.GSOrderContorlActivity;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.common.CommonDialog;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSessionConfig;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class H5OrderFragment extends BridgeWebFragment {

	/**
	 * Rebuilt from deviceDetailJson on each DeviceDetail call.
	 */
	private Map<String, Object> deviceDetailMap;
	/**
	 * Replaced by each CreateOrder call.
	 */
	private Map<String, String> orderParams;
	/**
	 * Device JSON given to newInstance and parsed on each DeviceDetail call.
	 */
	private String deviceDetailJson;
	private String deviceMac;
	private String referPageId;
	private String referPageName;

	public static H5OrderFragment newInstance(String url, String title, String devicesMac, String devicesDetailJson){

		H5OrderFragment fragment = new H5OrderFragment();
		fragment.url = url;
		fragment.title = title;
		fragment.deviceMac = devicesMac;
		fragment.deviceDetailJson = devicesDetailJson;
		fragment.canGoBack = true;
		fragment.returnToMap = false;
		fragment.showActionBar = true;
		return fragment;
	}
	/**
	 * referPageId and referPageName reach the statistics only if GetShopId runs after this call.
	 */
	public void setReferPage(String referPageId, String referPageName){
		this.referPageId = referPageId;
		this.referPageName = referPageName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_webview, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		registerHandlers();

		LogUtils.info("wx", ">>devicesMac>>"+deviceMac);
		return rootView;
	}

	@Override
	protected void initActionBar() {
		// The action bar is shown here whatever showActionBar says.
		actionBarLayout.setVisibility(View.VISIBLE);
		titleView = (TextView) rootView.findViewById(R.id.txtTitle);
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		rootView.findViewById(R.id.btnHome_lay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same order as onKeyDown, but the back-stack case calls onKeyDown with
				// KEYCODE_BACK; onKeyDown ignores the event's own key code of -1.
				if(returnToMap){
					MyApplication.getInstance().chargeHelper.disconnect();
					Intent intent = new Intent(activity,GSMapActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}else if(canGoBack){
					if(webView.canGoBack()) {
						webView.goBack();
					}
					else if(getFragmentManager().getBackStackEntryCount() > 0){
						KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, -1);
						onKeyDown(KeyEvent.KEYCODE_BACK, event);
					}
					else {
						MyApplication.getInstance().chargeHelper.disconnect();
						activity.finish();
					}
				}
				else {
					MyApplication.getInstance().chargeHelper.disconnect();
					activity.finish();
				}
			}
		});
		rightActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress bar is shown before reload so the refresh is visible.
				progressBar.setVisibility(View.VISIBLE);
				webView.reload();
			}
		});
	}

	@Override
	protected void registerAlertHandler() {
		// The keys text, sureTitle and cancelTitle are all required; if any is missing, getString
		// throws and no dialog appears.
		webView.registerHandler("Alert", new MessageHandler() {

			@Override
			public void handle(String data, final BridgeMessage message) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					final String strMessage = jsonObject.getString("text");
					final String strSureLabel = jsonObject.getString("sureTitle");
					final String strCancelLabel = jsonObject.getString("cancelTitle");
					// The cancel button appears only when cancelTitle is not empty.
					new CommonDialog(activity, R.style.dialog, strMessage, strCancelLabel, strSureLabel, (!TextUtils.isEmpty(strCancelLabel)), new CommonDialog.ButtonClickListener() {
						@Override
						public void onButtonClick(Dialog dialog, boolean isSure) {
							// Builds {index:"1"} for confirm and {index:"0"} otherwise; org.json
							// accepts the unquoted key.
							String jsonAlert = "{index:"+"\""+(isSure? "1" :"0")+"\"}";
							JSONObject jsonAlertObject;
							try {
								jsonAlertObject = new JSONObject(jsonAlert);
								// The reply reuses the incoming message, so the page gets it on
								// the same callback, and chargeHelper disconnects after every
								// button press.
								message.setParams(jsonAlertObject);
								webView.sendMessage(message);
								MyApplication.getInstance().chargeHelper.disconnect();
							} catch (JSONException e) {
								LogUtils.info("wx",">>JSONException>>"+e.toString());
							}
						}
					}).show();

				} catch (JSONException e) {
					LogUtils.info("wx",e.toString());
				}
			}
		});
	}


	private void registerHandlers() {

		//注册H5调用获取店铺ID的处理函数
		webView.registerHandler("GetShopId", new MessageHandler() {

			@Override
			public void handle(String data, BridgeMessage message) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					// shop_id is required; without it the statistics and page record are skipped.
					String shopId = jsonObject.getString("shop_id");
					// These stay null unless setReferPage ran before this call.
					statisticsInfo.setReferPageId(referPageId);
					statisticsInfo.setReferPageName(referPageName);
					statisticsInfo.setShopId(shopId);
					// AppConfig.macAddress is written, for example, by H5FeedbackFragment's ReScan
					// handler.
					statisticsInfo.setDeviceId(AppConfig.macAddress);
					AppConfig.shopId = shopId;
					// The connect type from ConnectLoadingFragment picks page 1006 or 1038. If it
					// equals neither AppConfig.connectTypeBluetooth nor AppConfig.connectType2G, no page record
					// is sent.
					if(AppConfig.connectType == AppConfig.connectTypeBluetooth) {
						reportPageView("1006", "payment");
					}else if (AppConfig.connectType == AppConfig.connectType2G){
						reportPageView("1038", "2Gpayment");
					}
				} catch (JSONException e) {
					LogUtils.info("wx", e.toString());
				}
			}
		});
		
		//注册H5调用创建订单的处理函数
		webView.registerHandler("CreateOrder", new MessageHandler() {

			@Override
			public void handle(String data, BridgeMessage message) {
				LogUtils.info("wx",">>H5data>>did CreateOrder handler>>"+data);
				GsonBuilder builder = new GsonBuilder();
				// serializeNulls has no effect on parsing; the payload is read as a flat map of
				// string to string.
				Gson gson = builder.serializeNulls().create();
				Type type = new TypeToken<Map<String, String>>(){}.getType();

                orderParams = gson.fromJson(data,type);

				((GSOrderContorlActivity)activity).placeOrder(orderParams);
			}
		});
		//注册H5调用返回设备信息
		webView.registerHandler("DeviceDetail", new MessageHandler() {

			@Override
			public void handle(String data, BridgeMessage message) {
				LogUtils.info("wx", ">>GSDeviceDeatilEntity>>" + deviceDetailJson);
				GsonBuilder builder = new GsonBuilder();
				Gson gson = builder.serializeNulls().create();
				Type type = new TypeToken<Map<String, Object>>() {
				}.getType();


				// Parsing into Map<String, Object> turns JSON numbers into Double, so a stored 5
				// is sent back as 5.0.
				deviceDetailMap = gson.fromJson(deviceDetailJson, type);
				// The connect type is added as text; a type of 1 is sent as "1".
				deviceDetailMap.put("device_type",AppConfig.connectType+"");

				JSONObject json = null;
				try {
					// The map goes through a JSON string because setParams takes a JSONObject.
					json = new JSONObject(gson.toJson(deviceDetailMap));
					LogUtils.info("wx", ">>H5JsonMap>>" + json);
					message.setParams(json);

					webView.sendMessage(message);
				} catch (JSONException e) {
					LogUtils.info("wx", ">>JSONException>>" + e.toString());
				}
			}
		});
		webView.registerHandler("NewH5", new MessageHandler() {

			@Override
			public void handle(String data, BridgeMessage message) {
				LogUtils.info("wx",">>H5data>>did NewH5 handler>>"+data);
				try {
					String url = new JSONObject(data).getString("url");

					// Prepares a Sonic session for the same URL that GSWebViewActivity receives,
					// so that page can use it.
					SonicSessionConfig sessionConfig = new SonicSessionConfig.Builder().build();
					SonicEngine.getInstance().preCreateSession(ApiClient.buildH5Url(url), sessionConfig);

					Intent intent = new Intent(activity,GSWebViewActivity.class);
					intent.putExtra("URL", ApiClient.buildH5Url(url));
					// The referring page follows the same connect-type rule as GetShopId; for any
					// other type, neither extra is set.
					if(AppConfig.connectType == AppConfig.connectTypeBluetooth) {
						intent.putExtra("refer_page_id", "1006");
						intent.putExtra("refer_page_name", "payment");
					}else if (AppConfig.connectType == AppConfig.connectType2G){
						intent.putExtra("refer_page_id", "1038");
						intent.putExtra("refer_page_name", "2Gpayment");
					}
					intent.putExtra("param_mode", 2);
					activity.startActivity(intent);
				} catch (JSONException e) {
					LogUtils.info("wx",e.toString());
				}
			}
		});

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed; the key path disconnects in the same cases as the home button.
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			result = true;
			if(returnToMap){
				MyApplication.getInstance().chargeHelper.disconnect();
				Intent intent = new Intent(activity,GSMapActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(canGoBack){
				if(webView.canGoBack()) {
					webView.goBack();
				}
				else if(getFragmentManager().getBackStackEntryCount() > 0){
					getFragmentManager().popBackStack();
				}
				else {
					MyApplication.getInstance().chargeHelper.disconnect();
					activity.finish();
				}
			}
			else {
				MyApplication.getInstance().chargeHelper.disconnect();
				activity.finish();
			}
			break;
		default:
			break;
		}
		return result;
	}
}
