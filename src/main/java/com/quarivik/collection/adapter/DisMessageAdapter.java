/*
 * Binds MsgData messages about replies into rows of adapter_dis_message, showing the sender's
 * avatar, name, time, spanned content and a block describing the product or dynamic the message
 * refers to. initView chooses labels and images from the message type, and it treats an empty
 * product photo as the referenced item being gone. Taps on the avatar or name open a museum
 * screen. Taps on the product block open the product or dynamic detail, and the reply button opens
 * DisFragment. All of these go through baseActivity and the fragment returned by getOldFragment.
 * addClickablePart and DisClickableSpan turn the reply target's name inside the content into a
 * link.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.fragment.CollectionBaseFragment;
import com.quarivik.collection.fragment.DisFragment;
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

public class DisMessageAdapter extends AdapterImpl<MsgData>
{

	public DisMessageAdapter(List<MsgData> mList, Context context)
	{
		super(mList, context);
	}

	@Override
	public int getViewId(int position)
	{
		
		// One layout for every position, so one Hold shape serves all rows.
		return R.layout.adapter_dis_message;
	}

	@Override
	public Object getHold()
	{
		
		return new Hold();
	}

	@Override
	public void initView(View view, final int position)
	{
		final Hold hold=(Hold) view.getTag();
		final MsgData data=getItem(position);
		hold.userImage.setImageResource(R.drawable.user_img);
		// Avatar comes from uPhoto; the placeholder is set first and again when loading starts, so
		// the view shows user_img until the bitmap arrives.
		baseActivity.LoadImage(data.getuPhoto(), hold.userImage, new ImageLoadingListener(){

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
		
		// DYNAMIC_DISMESSAGE_TYPE gets image type 0 and the museum_dynamic label; every other type
		// gets type 1 and product_hint.
		if(data.getType()==MsgData.DYNAMIC_DISMESSAGE_TYPE)
		{
			hold.productPhoto.setType(0);
			hold.message_type.setText(baseActivity.getResources().getString(R.string.museum_dynamic));
		}
		else
		{
			hold.productPhoto.setType(1);
			hold.message_type.setText(baseActivity.getResources().getString(R.string.product_hint));
		}
		
		// A non-empty pPhoto means the item still exists: its name is shown with the type label.
		// An empty one switches the row to the deleted text.
		if(!data.getpPhoto().equals(""))
		{
			hold.product_name.setTextColor(baseActivity.getResources().getColor(R.color.menu_search_text_color));
			hold.message_type_layout.setVisibility(View.VISIBLE);
			hold.product_name.setText(data.getpName());
			// Dynamics never show the picture even when pPhoto is set; only the other types load
			// it.
			if(data.getType()==MsgData.DYNAMIC_DISMESSAGE_TYPE)
				hold.productPhoto.setVisibility(View.GONE);
			else
			{
				hold.productPhoto.setVisibility(View.VISIBLE);
				baseActivity.LoadImage(data.getpPhoto(), hold.productPhoto, new ImageLoadingListener(){

					@Override
					public void onLoadingCancelled(String imageUri, View view)
					{
						
						
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage)
					{
						
						// A null bitmap leaves the product image as it was.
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
			}
			
		}
		else
		{
			// Deleted item: the dynamic or product deleted text in d_user_color, with the picture
			// and type label hidden.
			hold.product_name.setTextColor(baseActivity.getResources().getColor(R.color.d_user_color));
			if(data.getType()==MsgData.DYNAMIC_DISMESSAGE_TYPE)
				hold.product_name.setText(baseActivity.getResources().getString(R.string.msg_dynamic_del_toast));
			else
				hold.product_name.setText(baseActivity.getResources().getString(R.string.msg_product_del_toast));
			hold.productPhoto.setVisibility(View.GONE);
			hold.message_type_layout.setVisibility(View.GONE);
		}
		hold.userImage.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Bundle bundel=new Bundle();
				// uid is put before the own check, so NewMuseumFragment receives both "uid" and
				// "data".
				bundel.putString("uid", ""+data.getUid());
				if(((CollectionBaseFragment)baseActivity.getOldFragment()).isOwn(""+data.getUid()))
				{
					bundel.putSerializable("data", ((CollectionBaseFragment)baseActivity.getOldFragment()).getBaseApplication().getUserData());
					baseActivity.add(NewMuseumFragment.class, bundel);
				}
				else
					baseActivity.add(OtherMuseumFragment.class, bundel);
				
			}
		});
		hold.time.setText(Util.timeToString(data.getAddtime(),baseActivity));
		hold.content.setText(addClickablePart(data));
		hold.user.setText(data.getuName());
		// The user name repeats the avatar's click behaviour with a plain listener, since this
		// text carries no spans.
		hold.user.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Bundle bundel=new Bundle();
				bundel.putString("uid", ""+data.getUid());
				if(((CollectionBaseFragment)baseActivity.getOldFragment()).isOwn(""+data.getUid()))
				{
					bundel.putSerializable("data", ((CollectionBaseFragment)baseActivity.getOldFragment()).getBaseApplication().getUserData());
					baseActivity.add(NewMuseumFragment.class, bundel);
				}
				else
					baseActivity.add(OtherMuseumFragment.class, bundel);
				
			}
		});
		// Only the content text needs LinkMovementMethod, because only it holds a ClickableSpan.
		hold.content.setMovementMethod(LinkMovementMethod.getInstance()) ;
		hold.product_lay.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// No navigation when pPhoto is empty, matching the deleted-item display.
				if(!data.getpPhoto().equals(""))
				{
					Bundle bundle=new Bundle();	
					// DISMESSAGE_TYPE opens the product under "pid"; any other type opens a
					// dynamic under "did", both from getProductid.
					if(data.getType()==MsgData.DISMESSAGE_TYPE)
					{
						bundle.putString("pid", ""+data.getProductid());
						baseActivity.add(TreasureDetailFragment.class,bundle);
					}
					else
					{
						bundle.putString("did", ""+data.getProductid());
						baseActivity.add(DynamicDetailFragment.class,bundle);
					}
				
				}
				
				
			}
		});
		hold.dis.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The reply button is also inert for deleted items.
				if(!data.getpPhoto().equals(""))
				{
					Bundle bundle=new Bundle();
					// "type" is "1" for DISMESSAGE_TYPE and "4" otherwise, sent with the item id
					// and the sender as "reuid".
					if(data.getType()==MsgData.DISMESSAGE_TYPE)
						bundle.putString("type", "1");
					else
						bundle.putString("type", "4"); 
					bundle.putString("pid", ""+data.getProductid());
					bundle.putString("reuid", ""+data.getUid());
					// Replying to your own message shows msg_sen_dis_hint instead of opening
					// DisFragment.
					if(((CollectionBaseFragment)baseActivity.getOldFragment()).isOwn(""+data.getUid()))
						baseActivity.showToast(R.string.msg_sen_dis_hint);
					else
						baseActivity.add(DisFragment.class, bundle);
				}
				 
				
			}
		});
	
	}

	/**
	 * With a reply target, the text is the hint, a colon, the target's name and two spaces, then
	 * the content. Without one it is the content alone.
	 */
	private SpannableStringBuilder addClickablePart(MsgData data) {		
		
		 SpannableStringBuilder ssb =new SpannableStringBuilder(); 
		    if(data.getReuid()!=null)
		    {
		    	String hist=baseActivity.getResources().getString(R.string.dynamic_redis_hint);
		    	ssb.append(hist);
			    ssb.append(":");
			    ssb.append(data.getReName()+"  ");
		    	// The span skips the hint and the colon and stops before the two spaces. Example:
		    	// a 2-character hint and name "Bo" give "hh:Bo  " plus the content, with a span
		    	// over [3,5).
		    	ssb.setSpan(new DisClickableSpan(data.getReuid()),hist.length()+1, hist.length()+data.getReName().length()+1, 0);
		    }
		
		    ssb.append(data.getContent());
		    return ssb;
	}
	
	class Hold
	{
		TextView message_type;
		TextView user;
		TextView content;
		TextView time;
		CustomImageView userImage;
		LinearLayout message_type_layout;
		TextView product_name;
		CustomImageView productPhoto;
		View product_lay;
		TextView dis;
	}
	
	/**
	 * Link on the reply target's name, holding that user's id.
	 */
	class DisClickableSpan extends ClickableSpan{
		private String id;
		  public DisClickableSpan(String id) {
			 this.id=id;
		  }
		@Override
		public void onClick(View widget) {
			
			Bundle bundel=new Bundle();
			bundel.putString("uid", id);
			// Your own id opens NewMuseumFragment and any other id opens OtherMuseumFragment. Both
			// get the id under "uid"; your own museum also gets you under "data".
			if(((CollectionBaseFragment)baseActivity.getOldFragment()).isOwn(id)) {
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
