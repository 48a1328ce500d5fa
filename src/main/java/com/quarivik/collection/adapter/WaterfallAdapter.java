/*
 * Binds ProductData items into rows of the infos_list layout for a waterfall grid. Deleted items
 * show only a delete panel. Other items show the name, the price when on sale, the content, a
 * two-colour owner label, the owner's avatar and the first product image. That image's height is
 * derived from its first imagesinfo entry and the view's width; when the width is not yet set,
 * sizing and loading are posted to the activity handler as a HoldRunnable. A shared placeholder
 * bitmap is built once and shown while product images load. Clicks on the owner section open the
 * user's own or another museum; clicks on the row open the detail screen, or for deleted items go
 * to the current fragment's dialog.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.fragment.CollectionBaseFragment;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.OtherMuseumFragment;
import com.quarivik.collection.fragment.TreasureDetailFragment;
import com.quarivik.collection.ui.CollectionApplication;
import com.quarivik.collection.view.CustomImageView;
import com.quarivik.collection.view.WaterFallImageView;
import com.solrolin.framework.AdapterImpl;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each row follows the view-holder pattern: getViewId picks the layout, getHold makes the holder,
 * and initView fills that holder for one position.
 */
public class WaterfallAdapter extends AdapterImpl<ProductData> {

	/** The sizemap. */
	private Map<String, Integer> sizeMap = new HashMap<String, Integer>();
	/**
	 * Placeholder shown while a product image loads. It stays null until the first load starts,
	 * then getStartBitmap builds it once and every row reuses it.
	 */
	private Bitmap startBitmap;

	public WaterfallAdapter(List<ProductData> list, Context context) {
		super(list, context);
	}

	@Override
	public int getViewId(int position) {
		return R.layout.infos_list;
	}

	@Override
	public Object getHold() {
		return new Hold();
	}

	@Override
	public void initView(View view, int position) {
		// The cast requires the row's tag to be the Hold created by getHold.
		final Hold hold = (Hold) view.getTag();

		final ProductData data = getItem(position);
		// The row click listener reads this index at click time, so it gets the item this view was
		// last bound to, not the one captured at first bind.
		hold.index = position;

		// Deleted items show only the delete panel and skip the rest of the binding below.
		if (data.isDel()) {
			hold.del_lay.setVisibility(View.VISIBLE);
			hold.product_lay.setVisibility(View.GONE);
		} else {
			hold.product_lay.setVisibility(View.VISIBLE);
			hold.del_lay.setVisibility(View.GONE);

			hold.product_name.setText(data.getName());

			// Only the exact string "1" shows the price, written after the detail_price label; any
			// other value hides it, and issale must be non-null.
			if (data.getIssale().equals("1")) {
				hold.product_price.setVisibility(View.VISIBLE);
				hold.product_price.setText(baseActivity.getResources().getString(
						R.string.detail_price)
						+ data.getPrice());
			} else {
				hold.product_price.setVisibility(View.GONE);
			}
			hold.product_content.setText(data.getContent());
			String str = baseActivity.getResources().getString(R.string.detail_name)
					+ data.getuName();
			SpannableStringBuilder builder = new SpannableStringBuilder(str);
			ForegroundColorSpan blueSpan = new ForegroundColorSpan(baseActivity.getResources()
					.getColor(R.color.munseum_cancel_attention_color));
			ForegroundColorSpan grewSpan = new ForegroundColorSpan(baseActivity.getResources()
					.getColor(R.color.menu_search_text_color));
			// Characters 0 to 3 take the first colour and the rest take the second. The split is
			// fixed at index 4, so a string shorter than four characters makes setSpan throw.
			builder.setSpan(blueSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			builder.setSpan(grewSpan, 4, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			hold.user.setText(builder);
			String url = data.getUserUrl();
			// getUserUrl already prefixes relative paths and returns "" for null, so this branch
			// only turns an empty value into the bare base URL.
			if (!url.startsWith("http")) {
				url = "http://www.museum-app.example/" + url;
			}
			String pUrl = data.getImages().get(0);
			// File URIs and http URLs pass through; anything else is treated as a path on the app
			// server. Only the first image is shown, so the list must not be empty.
			if (!pUrl.startsWith("file") && !pUrl.startsWith("http")) {
				pUrl = "http://www.museum-app.example/" + pUrl;
			}

			ViewGroup.LayoutParams lp = hold.product_image.getLayoutParams();
			if (lp.width <= 0) {
				// width not measured yet: size and load the image after layout
				baseActivity.getHandler().post(new HoldRunnable(hold, data));
			} else {
				// The width is already set, for example on a recycled row, so the image is sized
				// and loaded right away with the first imagesinfo entry.
				lp.height = getImageHeight(data.getInfos().get(0), lp.width);
				hold.product_image.setLayoutParams(lp);
				loadPhoto(pUrl, hold.product_image);
			}
			// The avatar is reset to the default first, so a recycled row does not keep the
			// previous user's photo while the new one loads.
			hold.user_photo.setImageResource(R.drawable.user_img);
			baseActivity.LoadImage(url, hold.user_photo, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

					((CustomImageView) view).setImageResource(R.drawable.user_img);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

					CustomImageView imageView = (CustomImageView) view;
					// A null or unusable bitmap falls back to the default avatar.
					if (bitmap == null || view == null || bitmap.getWidth() < 0
							|| bitmap.getHeight() < 0) {
						imageView.setImageResource(R.drawable.user_img);
					} else {
						imageView.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
			// The click handler reads the item from this tag, so it always gets the item of the
			// latest binding.
			hold.user_lay.setTag(data);

			hold.user_lay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					ProductData data = (ProductData) v.getTag();
					Bundle bundle = new Bundle();

					CollectionApplication app = (CollectionApplication) baseActivity
							.getBaseApplication();
					// The signed-in user's own items open NewMuseumFragment with the stored user
					// data. Anyone else's items, or any item when no user is stored, open
					// OtherMuseumFragment with the owner's uid.
					if (app.getUserData() != null
							&& app.getUserData().getId().equals(data.getUserid())) {
						bundle.putSerializable("data", app.getUserData());
						baseActivity.add(NewMuseumFragment.class, bundle);
					} else {
						bundle.putString("uid", data.getUserid());
						baseActivity.add(OtherMuseumFragment.class, bundle);
					}
				}
			});

			if (!data.isState()) {
				hold.phone_state.setVisibility(View.GONE);
			} else {
				hold.phone_state.setVisibility(View.VISIBLE);
			}

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position comes from the holder's index, which every rebind updates.
					Hold hold = (Hold) v.getTag();
					ProductData data = getItem(hold.index);
					// Deleted items go to the current fragment's dialog method with 1021 and the
					// product id; others open TreasureDetailFragment carrying the whole item.
					if (data.isDel()) {
						((CollectionBaseFragment) baseActivity.getOldFragment()).creteaEnterdialog(
								1021, data.getId());
					} else {
						Bundle bundle = new Bundle();
						bundle.putSerializable("data", data);
						baseActivity.add(TreasureDetailFragment.class, bundle);
					}
				}
			});
		}

	}

	/**
	 * Row holder kept as the row's tag; index is the position it was last bound to.
	 */
	class Hold {
		View product_lay;
		WaterFallImageView product_image;
		TextView product_name;
		TextView product_price;
		TextView product_content;
		TextView user; //用户主页
		CustomImageView user_photo; //用户头像
		ImageView phone_state;
		View del_lay;
		TextView del; //删除该商品
		View user_lay;
		int index;
	}

	/**
	 * Loads url through the activity's loader and shows startBitmap in the meantime. The view must
	 * be a WaterFallImageView, because onLoadingStarted casts to it.
	 */
	public void loadPhoto(String url, ImageView imageView) {

		baseActivity.LoadImage(url, imageView, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

				WaterFallImageView imageView = (WaterFallImageView) view;
				if (startBitmap == null) {
					getStartBitmap();
				}
				imageView.setImageBitmap(startBitmap);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

				// A missing bitmap leaves the placeholder in place.
				if (bitmap == null || bitmap.getWidth() < 0 || bitmap.getHeight() < 0) {
					return;
				}

				ImageView imageView = (ImageView) view;
				imageView.setImageBitmap(bitmap);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

	/**
	 * Scales the stored height by width / stored width in integer arithmetic, so the result
	 * truncates: 300 * 800 / 600 = 400 and 301 * 800 / 600 = 401. Both keys must be present, and a
	 * stored width of 0 throws ArithmeticException.
	 */
	public int getImageHeight(HashMap<String, Integer> map, int width) {

		int targetWidth = map.get("width");
		int targetHeight = map.get("height");
		int height = width * targetHeight / targetWidth;
		return height;
	}

	/**
	 * Copies the water_bg drawable into a separate Bitmap by encoding it as PNG and decoding the
	 * bytes back. PNG is lossless, so quality 0 has no effect. The result is cached in
	 * startBitmap.
	 */
	public void getStartBitmap() {

		BitmapDrawable drawable = (BitmapDrawable) baseActivity.getResources().getDrawable(
				R.drawable.water_bg);
		Bitmap bitmap = drawable.getBitmap();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
		ByteArrayInputStream in = new ByteArrayInputStream(os.toByteArray());
		startBitmap = BitmapFactory.decodeStream(in);
	}

	/**
	 * Deferred sizing for rows whose image width was not set at bind time. It is posted to the
	 * activity handler, so it runs after the current message, by which time the view may have been
	 * measured.
	 */
	class HoldRunnable implements Runnable {
		private Hold hold;
		private ProductData data;

		public HoldRunnable(Hold hold, ProductData data) {
			this.hold = hold;
			this.data = data;
		}

		@Override
		public void run() {

			ViewGroup.LayoutParams lp = hold.product_image.getLayoutParams();
			// The measured width replaces the unset one, so later binds of this row take the
			// direct sizing path in initView.
			lp.width = hold.product_image.getMeasuredWidth();
			lp.height = getImageHeight(data.getInfos().get(0), lp.width);
			hold.product_image.setLayoutParams(lp);

			// Records the computed height under the product id.
			sizeMap.put(data.getId(), lp.height);

			String pUrl = data.getImages().get(0);
			if (!pUrl.startsWith("file") && !pUrl.startsWith("http")) {
				pUrl = "http://www.museum-app.example/" + pUrl;
			}

			// The item is captured at post time, so if the row is rebound before this runs, it
			// still sizes and loads this item's image.
			loadPhoto(pUrl, hold.product_image);
		}
	}

}
