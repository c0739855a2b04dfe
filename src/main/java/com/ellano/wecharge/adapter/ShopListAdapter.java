/*
 * Shows shops in a list and turns a tap into the result of the hosting activity. getView recycles
 * rows through ShopItemViewHolder, fills in name, address and distance, and loads the shop image
 * with Universal Image Loader. A tap packs the shop's coordinates, name, address and distance into
 * the activity's intent, sets it as an OK result and finishes that activity. For this reason the
 * context passed in must be an Activity.
 */
package com.ellano.wecharge.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellano.wecharge.Entity.GSShopItemEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.common.FadeInDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ShopListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<GSShopItemEntity> shopItems;
	private DisplayImageOptions displayOptions;
	private ImageLoadingListener displayListener = new FadeInDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	ArrayList<String> stringList = new ArrayList<String>();


	public ShopListAdapter(Context context, ArrayList<GSShopItemEntity> shopItems) {
		this.context = context;
		this.shopItems = shopItems;
		inflater = LayoutInflater.from(context);
		// A missing or failing image URL shows the default store picture. Images are downsampled
		// by a whole-number factor and cached both in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.bg_store_default)
				.showImageOnFail(R.mipmap.bg_store_default)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	@Override
	public int getCount() {
		return shopItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the entity, so getItem gives back an Integer equal to
		// its argument.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GSShopItemEntity shopItem = shopItems.get(position);
		ShopItemViewHolder holder = null;
		// A new row is inflated and its views are looked up once; recycled rows reuse the holder
		// kept in the view tag.
		if (convertView == null) {
			holder = new ShopItemViewHolder();
			convertView = inflater.inflate(R.layout.activity_store_item, null, false);
			holder.image = (ImageView) convertView.findViewById(R.id.store_item_img);
			holder.name = (TextView) convertView.findViewById(R.id.store_item_name);
			holder.address = (TextView) convertView.findViewById(R.id.store_item_address);
			holder.total = (TextView) convertView.findViewById(R.id.store_item_total);
			holder.distance = (TextView) convertView.findViewById(R.id.distance_tv);
			convertView.setTag(holder);
		} else {
			holder = (ShopItemViewHolder) convertView.getTag();
		}

		holder.name.setText(shopItem.getShop_name());
		holder.address.setText(shopItem.getAddress());
		holder.distance.setText(shopItem.getDistance());
		imageLoader.displayImage(shopItem.getShop_img(), holder.image, displayOptions, displayListener);

		// A fresh listener is attached on each call, so a recycled row always refers to the shop
		// it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Coordinates are stored as strings. Double.parseDouble throws on null or
				// non-numeric text, and then the tap fails before any result is set.
				double latitude = Double.parseDouble(shopItem.getLatitude());
				double longitude = Double.parseDouble(shopItem.getLongitude());
				String shopName = shopItem.getShop_name();
				String shopAddress = shopItem.getAddress();
				String distance = shopItem.getDistance();
				// The extras go onto the intent that started the hosting activity, and that same
				// intent is returned, so a caller that used startActivityForResult reads them in
				// onActivityResult.
				Intent intent = ((Activity) context).getIntent();
				Bundle bundle = new Bundle();
				bundle.putDouble("latitude", latitude);
				bundle.putDouble("longitude", longitude);
				bundle.putString("shopName", shopName);
				bundle.putString("shopAddress", shopAddress);
				bundle.putString("distance", distance);
				intent.putExtras(bundle);
				((Activity) context).setResult(Activity.RESULT_OK, intent);
				((Activity) context).finish();
			}
		});
		return convertView;
	}

	public static class ShopItemViewHolder {
		private ImageView image;
		private TextView name;
		private TextView address;
		private TextView total;
		private TextView distance;
	}

}
