/*
 * Binds DisData comment entries into rows of the adapter_dis layout, showing an avatar, floor
 * number, time, user name and content. initView reads the row's Hold from the view tag and loads
 * the avatar behind a placeholder. It builds the name and content texts through addClickablePart,
 * whose DisClickableSpan instances set the link colours and open a museum screen on tap. All
 * navigation goes through baseActivity. The fragment returned by getOldFragment decides between
 * the own and the other museum, and it receives the reply hint when a row body is tapped.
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
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.DisData;
import com.quarivik.collection.fragment.CollectionBaseFragment;
import com.quarivik.collection.fragment.DynamicDetailFragment;
import com.quarivik.collection.fragment.MessageBoardFragment;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.OtherMuseumFragment;
import com.quarivik.collection.fragment.TreasureDetailFragment;
import com.quarivik.collection.view.CustomImageView;
import com.solrolin.framework.AdapterImpl;
import com.solrolin.framework.BaseFragment;
import com.solrolin.framework.Util;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class DisAdapter extends AdapterImpl<DisData>
{

	public DisAdapter(List<DisData> mList, Context context)
	{
		super(mList, context);
	}

	@Override
	public int getViewId(int position)
	{
		
		// Every position uses the same layout, so all rows share one view shape and one Hold type.
		return R.layout.adapter_dis;
	}

	@Override
	public Object getHold()
	{
		
		// Returns an empty Hold; initView casts view.getTag() back to this class, so the tag must
		// be a Hold of this adapter.
		return new Hold();
	}

	@Override
	public void initView(View view, final int position)
	{
		Hold hold=(Hold) view.getTag();
		final DisData data=getItem(position);
		hold.userImage.setImageResource(R.drawable.user_img);
		// The started callback puts the placeholder back, so the avatar shows user_img rather than
		// its previous picture until the new bitmap arrives.
		baseActivity.LoadImage(data.getUserUrl(), hold.userImage, new ImageLoadingListener(){

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				
				
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage)
			{
				
				CustomImageView img=(CustomImageView)view;
				// A null bitmap or view, or a negative width or height, keeps the default user_img
				// instead of the loaded bitmap.
				if(loadedImage==null||view==null||loadedImage.getWidth()<0||loadedImage.getHeight()<0)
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
		hold.time.setText(Util.timeToString(data.getTime(),baseActivity));
		hold.content.setText(data.getContent());
		// The spanned content set just below replaces the plain content set above, so the visible
		// text carries the reply hint and its span.
		hold.user.setText(addClickablePart(data,true));
		hold.content.setText(addClickablePart(data,false));
		// LinkMovementMethod routes taps on ClickableSpan ranges to their onClick; without it the
		// spans would only colour the text.
		hold.user.setMovementMethod(LinkMovementMethod.getInstance()) ;
		hold.content.setMovementMethod(LinkMovementMethod.getInstance()) ;
		// Floor number followed by the dis_floor string, e.g. floor 3 gives "3" plus that suffix.
		hold.floor.setText(data.getFloor()+baseActivity.getResources().getString(R.string.dis_floor));
		hold.userImage.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Bundle bundel=new Bundle();
				// When the poster is the current user, their own user data goes under "data" to
				// NewMuseumFragment; otherwise only the poster id goes under "uid" to
				// OtherMuseumFragment.
				if(((CollectionBaseFragment)baseActivity.getOldFragment()).isOwn(data.getUserId()))
				{
					bundel.putSerializable("data", ((CollectionBaseFragment)baseActivity.getOldFragment()).getBaseApplication().getUserData());
					baseActivity.add(NewMuseumFragment.class, bundel);
				}
				else
				{
					bundel.putString("uid", data.getUserId());
					baseActivity.add(OtherMuseumFragment.class, bundel);
				}
				
			}
		});
		view.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				DisData data=getItem(position);
				// The current fragment picks who gets setDisHint; any fragment that is neither
				// TreasureDetailFragment nor DynamicDetailFragment is cast to
				// MessageBoardFragment.
				BaseFragment baseFragment=(BaseFragment)baseActivity.getOldFragment();
				if(baseFragment instanceof TreasureDetailFragment)
					((TreasureDetailFragment)baseFragment).setDisHint(data);
				else if(baseFragment instanceof DynamicDetailFragment)
					((DynamicDetailFragment)baseFragment).setDisHint(data);
				else
					((MessageBoardFragment)baseFragment).setDisHint(data);
				
			}
		});
	}
	
	/**
	 * For the name text, the whole user name is the link. For the content text, a reply shows the
	 * dynamic_redis_hint string, then the reply target's name and a colon, then the content.
	 * Without a reply target only the content is shown, with no spans.
	 */
	private SpannableStringBuilder addClickablePart(DisData data,boolean isUser) {
		String str="";
		int index=0;
		String src="";
		if(isUser)
		{
			str=data.getUserName();
			src=str;
		}
		else
		{
			String hist=baseActivity.getResources().getString(R.string.dynamic_redis_hint);
			if(data.getReplyUserId()!=null)
			{
				str =hist+data.getReplyUserName()+":";
				src=data.getReplyUserName();
			}
			str+=data.getContent();
			// index is set to the hint length even without a reply target; src then stays empty,
			// so no span uses it.
			index=hist.length();
		}
		
	    SpannableStringBuilder ssb = new SpannableStringBuilder(str); 
	    // Spans are added only when src is non-empty: for the name text when the user name is
	    // non-empty, and for content only when replyUserId is non-null and the reply name is
	    // non-empty.
	    if(src.length()!=0)
	    {
	    	 // The index -1 span covers [0,0) for the name text and the hint for content; it only
	    	 // recolours, since its onClick does nothing.
	    	 ssb.setSpan(new DisClickableSpan(-1,data,isUser),0, index, 0);
	    	 // Example: a 5-character hint and reply name "Ann" give spans [0,5) with index -1 and
	    	 // [5,8) with index 1; the colon and content stay plain.
	    	 ssb.setSpan(new DisClickableSpan(isUser ? 0 : 1,data,isUser),index, index+src.length(), 0);
	    }
	   
	    return ssb;
	}
	
	class Hold
	{
		TextView floor;
		TextView user;
		TextView content;
		TextView time;
		CustomImageView userImage;
	}
	
	/**
	 * index -1 marks a colour-only span, 0 opens the poster's museum and 1 the reply target's;
	 * isUser picks the link colour.
	 */
	class DisClickableSpan extends ClickableSpan{
		public int index;
		private DisData data;
		private boolean isUser;
		  public DisClickableSpan(int index,DisData data,boolean isUser) {
			  this.index = index;
			  this.data=data;
			  this.isUser =isUser;
		  }
		@Override
		public void onClick(View widget) {
			// Negative index: tapping the hint does nothing.
			if( index >=0){
				Bundle bundel=new Bundle();
				if(index==0)
				{
					if(((CollectionBaseFragment)baseActivity.getOldFragment()).isOwn(data.getUserId()))
					{
						bundel.putSerializable("data", ((CollectionBaseFragment)baseActivity.getOldFragment()).getBaseApplication().getUserData());
						baseActivity.add(NewMuseumFragment.class, bundel);
					}
					else
					{
						bundel.putString("uid", data.getUserId());
						baseActivity.add(OtherMuseumFragment.class, bundel);
					}
				}
					
				else
				{
					if(((CollectionBaseFragment)baseActivity.getOldFragment()).isOwn(data.getReplyUserId()))
					{
						bundel.putSerializable("data",((CollectionBaseFragment)baseActivity.getOldFragment()).getBaseApplication().getUserData());
						baseActivity.add(NewMuseumFragment.class, bundel);
					}
					
					else
					{
						bundel.putString("uid", data.getReplyUserId());
						baseActivity.add(OtherMuseumFragment.class, bundel);
					}
				
				}
			}
		}
		

		  @Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Colour choice: hint spans use add_fragmnet_tv_color, name-text links
			// menu_search_text_color, reply-target links d_user_color.
			if(index < 0)
				ds.setColor(baseActivity.getResources().getColor(R.color.add_fragmnet_tv_color));
			else if(isUser)
			    ds.setColor(baseActivity.getResources().getColor(R.color.menu_search_text_color)); 
			else
				ds.setColor(baseActivity.getResources().getColor(R.color.d_user_color)); 
		    ds.setUnderlineText(false); //去除超链接的下划线
		  }

		 }
}
