/*
 * Shows a museum owner's profile, either another user's or the signed-in user's own, from a
 * UserData passed in the bundle under "data". onShow reads that object and calls setView, which
 * fills the texts, loads the head and museum images and sets the follow button's look. The buttons
 * dial the shown phone, open a letter or the profile editor, or send follow request 1016, and
 * getResult then toggles the stored follow flag and redraws. Whenever the museum-photo listener
 * sets an image, a gradient layer sits on top of either the fetched bitmap or a default
 * background.
 */
package com.quarivik.collection.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.UserData;
import com.quarivik.collection.view.CustomImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class AboutMuseumMainAdultFragment extends CollectionBaseFragment {
	// 头像
	private CustomImageView headImg;
	private ImageView museumPhoto;
	// 关注博物馆主人
	private TextView attentionMaster;
	// 昵称
	private TextView masterName;
	// 所在城市
	private TextView userCity;
	// 性别
	private TextView userSex;
	// 电话号码
	private TextView userPhone;
	// 生日
	private TextView userBirthday;
	// 个性签名
	private TextView userSgin;
	private Button call;
	private Button sendMessage;
	private RelativeLayout phoneLayout;
	private UserData data;
	private TextView userMuseumName;
	/**
	 * Built once in initView and reused while the museum photo is loading, when the load fails and
	 * when it returns a null bitmap.
	 */
	LayerDrawable layerDrawable;
	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_about_museum_main_adult;
	}

	@Override
	protected void initView() {
		super.initView();
		findView();
		setOnClick();
	    // Layer 0 is drawn first, so the gradient at index 1 lies over the default background.
	    Drawable[] array = new Drawable[2];
	    array[0] = getResources().getDrawable(R.drawable.defaultmuseumbg);
	    array[1] = getResources().getDrawable(R.drawable.museum_gradient_bg);
	    layerDrawable = new LayerDrawable(array);
	}

	private void setOnClick() {
		call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String phoneNumber = userPhone.getText().toString();
				// ACTION_DIAL only opens the dialer with the number filled in; no call is placed
				// until the user confirms.
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + phoneNumber));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			}
		});
		sendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// One button, two roles: for the signed-in user's own profile it opens the editor,
				// for anyone else it opens a letter; signed out, it opens the login. data.getId() must
				// not be null here.
				if(getBaseApplication().getUserData()==null){
					baseactivity.add(LoginFragment.class);
				}else if(data.getId().equals(getBaseApplication().getUserData().getId())){
					Bundle bundle= new Bundle();
					bundle.putSerializable("data", data);
					baseactivity.add(EditUserInfoFragment.class,bundle);
				}else{
					Bundle bundle= new Bundle();
					bundle.putString("uid", ""+data.getId());
					bundle.putString("name", data.getName());
					baseactivity.add(SendLetterFragment.class, bundle);
				}
			}
		});
		attentionMaster.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Following needs a signed-in user, otherwise the login screen opens. Request 1016
				// sends the current user id, the shown user id and the current follow state, so
				// true asks to unfollow.
				if(getBaseApplication()!=null&&getBaseApplication().getUserData()!=null){
					List<Object> objects=new ArrayList<Object>();
					objects.add(getBaseApplication().getUserData().getId());
					objects.add(data.getId());
					objects.add(data.isCollect());
					getData(1016,objects,true);
				}else{
					baseactivity.add(LoginFragment.class);
				}
				
			}
		});
	}

	private void findView() {

		headImg = getView(R.id.head_img);
		museumPhoto = getView(R.id.museum_photo);
		attentionMaster = getView(R.id.attention_master);
		masterName = getView(R.id.master_name);
		userCity = getView(R.id.user_city);
		userSex = getView(R.id.user_sex);
		userPhone = getView(R.id.user_phone);
		userBirthday = getView(R.id.user_birthday);
		userSgin = getView(R.id.user_sgin);
		phoneLayout = getView(R.id.phone_layout);
		call = getView(R.id.call);
		sendMessage = getView(R.id.send_message);
		userMuseumName = getView(R.id.user_museum_name);
		
		
		// The museum photo is made square at the screen width, and the follow button starts 8
		// pixels below it; on a 1080-pixel-wide screen the photo is 1080 by 1080 and the button's
		// top margin is 1088. The cast requires the button's parent to be a FrameLayout.
		ViewGroup.LayoutParams lp = museumPhoto.getLayoutParams();
		int width = baseactivity.getWindowManager().getDefaultDisplay()
				.getWidth();
		lp.width = width;
		lp.height = width;
		FrameLayout.LayoutParams uLp = (FrameLayout.LayoutParams) attentionMaster
				.getLayoutParams();
		uLp.topMargin = width + 8;
		attentionMaster.setLayoutParams(uLp);
		museumPhoto.setLayoutParams(lp);

	}

	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
		if (msg.what == 1016) {
			// For reply 1016 the label is chosen from the flag as it stood before the request.
			if (data.isCollect()) {
				showCancelAttention();
			} else {
				showAttention();
			}
		}
		// This runs for any message that reaches the method: the follow flag is toggled, and
		// setView redraws every field, the label included, from the new value.
		data.setCollect(!data.isCollect());
		setView();
	}

	@Override
	public void onShow() {
		super.onShow();
		// The bundle must hold a UserData under "data"; it is read again on every show.
		data = (UserData) getBundle().get("data");
		setView();
		baseactivity.setTarViewHidden(true);
		// The call button is hidden on the user's own profile.
		if (isOwn(data.getId())) {
			call.setVisibility(View.GONE);
		} else {
			call.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Fills every view from data, so data must already have been read by onShow or getTitleId.
	 */
	public void setView() {

		String url = data.getImage();
	
		// On one's own profile the follow button is hidden and the second button shows the edit
		// label; otherwise it shows the message label followed by the user's name.
		if (isOwn(data.getId())) {
			attentionMaster.setVisibility(View.GONE);
			sendMessage.setText(getResources()
					.getString(R.string.museum_edit));
		} else {
			attentionMaster.setVisibility(View.VISIBLE);
			sendMessage.setText(getResources().getString(
					R.string.user_send_message_to)
					+ data.getName());
		}
		userMuseumName.setText(data.getMuseum());
		userBirthday.setText(data.getBirthday());
		       // Only a leading "http" counts as a full address; any other value gets the site
		       // prefix.
		       if(!url.startsWith("http")){
			       url="http://www.museum.example/"+url;
		       }
			// The default head is shown when loading starts and replaced only by a non-null
			// bitmap; a failed or cancelled load keeps the default.
			baseactivity.LoadImage(url, headImg, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {
					CustomImageView img = (CustomImageView) arg1;
					img.setImageResource(R.drawable.user_img);
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1,
						FailReason arg2) {

				}

				@Override
				public void onLoadingComplete(String arg0, View arg1,
						Bitmap bitmap) {
					CustomImageView img = (CustomImageView) arg1;
					if (bitmap == null || arg1 == null
							|| bitmap.getWidth() < 0 || bitmap.getHeight() < 0) {
						img.setImageResource(R.drawable.user_img);
					} else {
						img.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {

				}
			});

		// Sex 0 shows the man label and any other value shows the women label.
		if (data.getSex() == 0) {
			userSex.setText(getResources().getString(R.string.man));
		} else {
			userSex.setText(getResources().getString(R.string.women));
		}
		masterName.setText(data.getName());
		// Country, province and city are joined with no separator.
		userCity.setText(data.getCountry() + data.getProvince()
				+ data.getCity());
		// Only a null phone hides the row; an empty string still shows it.
		if (data.getPhone()== null) {
			phoneLayout.setVisibility(View.GONE);
		} else {
			phoneLayout.setVisibility(View.VISIBLE);
			userPhone.setText(data.getPhone());
		}
		userSgin.setText(data.getSign());
		setMuseumPhoto(data.getMuseum_photo());
		if (data.isCollect()) {
			showCancelAttention();
		} else {
			showAttention();
		}
	}

	private void showAttention() {
		attentionMaster.setText(getResources().getString(
				R.string.museum_not_follow));
		attentionMaster.setTextColor(getResources().getColor(
				R.color.munseum_attention_color));
		attentionMaster.setBackgroundResource(R.drawable.museum_text_border);
	}

	private void showCancelAttention() {
		attentionMaster.setText(getResources()
				.getString(R.string.museum_follow));
		attentionMaster.setTextColor(getResources().getColor(
				R.color.munseum_cancel_attention_color));
		attentionMaster
				.setBackgroundResource(R.drawable.museum_text_border_cancel_attention);
	}

	@Override
	public int getTitleId() {
		// Reads data from the bundle itself rather than relying on onShow, then picks the
		// own-museum title or the contact title.
		data = (UserData) getBundle().get("data");
		return isOwn(data.getId()) ? R.string.museum_mine
				: R.string.contact_me;
	}

	public void setMuseumPhoto(String url) {
		baseactivity.LoadImage(url, museumPhoto,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						museumPhoto.setImageDrawable(layerDrawable);
					}

					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {
						museumPhoto.setImageDrawable(layerDrawable);
					}

					@Override
					public void onLoadingComplete(String arg0, View arg1,
							Bitmap bitmap) {
						ImageView img = (ImageView) arg1;
						if (bitmap == null) {
							museumPhoto.setImageDrawable(layerDrawable);
						} else {
							Matrix m = new Matrix();
							img.getLayoutParams();
							// v1 and v2 scale width and height each to the screen width, so the
							// result is square and the aspect ratio is not kept; a 500 by 250
							// bitmap on a 1000-pixel screen gets factors 2 and 4 and becomes 1000
							// by 1000.
							float v1 = baseactivity.getWindowManager()
									.getDefaultDisplay().getWidth()
									/ (float) bitmap.getWidth();
							float v2 = baseactivity.getWindowManager()
									.getDefaultDisplay().getWidth()
									/ (float) bitmap.getHeight();
							m.postScale(v1, v2);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0,
									bitmap.getWidth(), bitmap.getHeight(), m,
									true);
							
						    // A new layer list is built for each loaded bitmap, so the shared
						    // layerDrawable stays unchanged for the fallback cases.
						    Drawable[] array = new Drawable[2];
						    array[0] = new BitmapDrawable(bitmap);
						    array[1] = getResources().getDrawable(R.drawable.museum_gradient_bg);
						    LayerDrawable la = new LayerDrawable(array);

							img.setImageDrawable(la);
						}
					
					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
					    // A cancelled load builds a fresh default-plus-gradient layer instead of
					    // reusing layerDrawable.
					    Drawable[] array = new Drawable[2];
					    array[0] = getResources().getDrawable(R.drawable.defaultmuseumbg);
					    array[1] = getResources().getDrawable(R.drawable.museum_gradient_bg);
					    LayerDrawable la = new LayerDrawable(array);
						museumPhoto.setImageDrawable(la);
					}
				});
	}
}
