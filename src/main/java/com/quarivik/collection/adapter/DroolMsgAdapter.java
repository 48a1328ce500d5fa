/*
 * Binds MsgData notices into rows of adapter_drool_msg, showing the sender's avatar, time, a
 * spanned line of the sender's name plus a type hint, and either a product picture or a dynamic
 * text. initView branches on whether the type is DROOL_TYPE. An empty pPhoto (for DROOL_TYPE) or a
 * null pName (for other types) is shown as a deleted item. The avatar and the name span open a
 * museum screen, the picture opens TreasureDetailFragment and the dynamic text opens
 * DynamicDetailFragment. All of these go through baseActivity and the fragment returned by
 * getOldFragment.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.fragment.CollectionBaseFragment;
import com.quarivik.collection.fragment.DynamicDetailFragment;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.OtherMuseumFragment;
import com.quarivik.collection.fragment.TreasureDetailFragment;
import com.quarivik.collection.view.CustomImageView;
import com.solrolin.framework.AdapterImpl;
import com.solrolin.framework.Util;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class DroolMsgAdapter extends AdapterImpl<MsgData>
{

	public DroolMsgAdapter(List<MsgData> mList, Context context)
	{
		super(mList, context);
	}

	@Override
	public int getViewId(int position)
	{
		
		// Same layout for every position.
		return R.layout.adapter_drool_msg;
	}

	@Override
	public Object getHold()
	{
		
		return new Hold();
	}

	@Override
	public void initView(View view, int position)
	{
		final Hold hold=(Hold) view.getTag();
		final MsgData data=getItem(position);
		hold.msg_time.setText(Util.timeToString(data.getAddtime(), baseActivity));
		hold.productPhoto.setTypeAndRadius(1, 0);
		// The avatar from uPhoto goes into user_image; the started callback sets the placeholder
		// first.
		baseActivity.LoadImage(data.getuPhoto(), hold.user_image,new ImageLoadingListener(){

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				
				
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage)
			{
				
				CustomImageView img=(CustomImageView)view;
				// A null bitmap or a negative width or height falls back to user_img.
				if(loadedImage==null||loadedImage.getWidth()<0||loadedImage.getHeight()<0)
					img.setImageResource(R.drawable.user_img);
				else
					img.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason)
			{
				
				
			}



			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				((CustomImageView)view).setImageResource(R.drawable.user_img);
				
			}
			
		});
		// DROOL_TYPE rows can show a product picture; all other types only ever show the dynamic
		// text.
		if(data.getType() ==MsgData.DROOL_TYPE)
		{
			// An empty pPhoto shows the product deleted text in d_user_color in place of the
			// picture.
			if(data.getpPhoto().equals(""))
			{
				hold.dynamic.setTextColor(baseActivity.getResources().getColor(R.color.d_user_color));
				hold.dynamic.setText(baseActivity.getResources().getString(R.string.msg_product_del_toast));
				hold.productPhoto.setVisibility(View.GONE);
				hold.dynamic.setVisibility(View.VISIBLE);
			}
			else
			{
				hold.dynamic.setTextColor(baseActivity.getResources().getColor(R.color.menu_search_text_color));
				baseActivity.LoadImage(data.getpPhoto(), hold.productPhoto, new ImageLoadingListener(){

					@Override
					public void onLoadingCancelled(String imageUri, View view)
					{
						
						
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage)
					{
						
						// A null bitmap leaves the picture as it was.
						if(loadedImage!=null)
						{
							ImageView img=(ImageView)view;
							img.setImageBitmap(loadedImage);
						}
							
						
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason)
					{
						
						
					}

					@Override
					public void onLoadingStarted(String imageUri, View view)
					{
						
						
					}
					
				});
				// With a picture the dynamic text is hidden, so only the picture tap reacts on
				// this row.
				hold.productPhoto.setVisibility(View.VISIBLE);
				hold.dynamic.setVisibility(View.GONE);
			}

		}
		else
		{
			hold.dynamic.setTextColor(baseActivity.getResources().getColor(R.color.menu_search_text_color));
			// A null pName shows the dynamic deleted text; otherwise pName itself is the text. The
			// picture stays hidden either way.
			if(data.getpName()==null)
			{
				hold.dynamic.setText(baseActivity.getResources().getString(R.string.msg_dynamic_del_toast));
				hold.productPhoto.setVisibility(View.GONE);
				hold.dynamic.setVisibility(View.VISIBLE);
			}
			else
			{
				hold.productPhoto.setVisibility(View.GONE);
				hold.dynamic.setVisibility(View.VISIBLE);
				hold.dynamic.setText(data.getpName());
			}
		}
		
			
		hold.user_image.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Bundle bundel=new Bundle();
				bundel.putString("uid", ""+data.getUid());
				// Your own uid opens NewMuseumFragment with your user data under "data"; any other
				// uid opens OtherMuseumFragment. Both get the uid under "uid".
				if(((CollectionBaseFragment)baseActivity.getOldFragment()).isOwn(""+data.getUid()))
				{
					bundel.putSerializable("data", ((CollectionBaseFragment)baseActivity.getOldFragment()).getBaseApplication().getUserData());
					baseActivity.add(NewMuseumFragment.class, bundel);
				}
				else
					baseActivity.add(OtherMuseumFragment.class, bundel);
				
			}
		});
		// The picture is visible only for DROOL_TYPE rows with a pPhoto, so this opens a product
		// by pId only there.
		hold.productPhoto.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				Bundle bundle=new Bundle();
				bundle.putString("pid", ""+data.getpId());
				baseActivity.add(TreasureDetailFragment.class,bundle);
			}
		});
		hold.dynamic.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// deleted products/dynamics are not opened
				if((data.getpPhoto().equals("")&&data.getType()==MsgData.DROOL_TYPE)||(data.getpName()==null&&data.getType()!=MsgData.DROOL_TYPE))
					;
					else
					{
						Bundle bundle=new Bundle();
						bundle.putString("did", ""+data.getpId());
						baseActivity.add(DynamicDetailFragment.class,bundle);
					}
				
				
			}
		});
		hold.msg_content.setText(addClickablePart(data));
		// LinkMovementMethod lets the name span receive taps.
		hold.msg_content.setMovementMethod(LinkMovementMethod.getInstance()) ;
	
	}

	/**
	 * The text is the sender's name followed by a hint chosen by type and level, and the span
	 * covers just the name.
	 */
	private SpannableStringBuilder addClickablePart(MsgData data) {	
		String str =data.getuName();
		
		 SpannableStringBuilder ssb =new SpannableStringBuilder(str); 
		 if(data.getType()==MsgData.DROOL_TYPE)
		 {
			 // For DROOL_TYPE, level 2 appends msg_drool_adapter_level1_hint and any other level
			 // msg_drool_adapter_level2_hint. Other types append msg_dynamic_drool_adapter_hint.
			 if(data.getLevel()==2)
				 ssb.append(baseActivity.getResources().getString(R.string.msg_drool_adapter_level1_hint));
			 else
				 ssb.append(baseActivity.getResources().getString(R.string.msg_drool_adapter_level2_hint));
		 }
		 else
			 ssb.append( baseActivity.getResources().getString(R.string.msg_dynamic_drool_adapter_hint));
		 // Example: uName "Lee" gives a span over [0,3), leaving the appended hint plain.
		 ssb.setSpan(new DisClickableSpan(""+data.getUid()),0, str.length(), 0);
		 
	    return ssb;
	}
	
	class Hold
	{
		 CustomImageView user_image;
		 TextView dynamic;
		 CustomImageView productPhoto;
		 TextView msg_content;
		 TextView msg_time;
		
	}
	
	/**
	 * Link on the sender's name holding their uid; the link is drawn in loginout_bg with no
	 * underline.
	 */
	class DisClickableSpan extends ClickableSpan{
		public int index;
		private String uid;
		  public DisClickableSpan(String uid) {
			  
			  this.uid=uid;
		  }
		@Override
		public void onClick(View widget) {
			
				Bundle bundel=new Bundle();
				bundel.putString("uid", uid);
				// Your own uid opens NewMuseumFragment and any other uid opens
				// OtherMuseumFragment. Both get it under "uid"; your own museum also gets you under "data".
				if(((CollectionBaseFragment)baseActivity.getOldFragment()).isOwn(uid))
				{
					bundel.putSerializable("data", ((CollectionBaseFragment)baseActivity.getOldFragment()).getBaseApplication().getUserData());
					baseActivity.add(NewMuseumFragment.class, bundel);
				}
				else
					baseActivity.add(OtherMuseumFragment.class, bundel);
		}
		

		  @Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(baseActivity.getResources().getColor(R.color.loginout_bg)); //设置文字颜色
		    ds.setUnderlineText(false); //去除超链接的下划线
		  }

		 }
}
