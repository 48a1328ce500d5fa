/*
 * Fills the fan list rows with each user's avatar, name and signature, and routes row taps to a
 * museum page. The avatar URL is made into a full address and loaded with user_img as placeholder
 * and fallback. The tap handler relies on the current fragment being a CollectionBaseFragment,
 * whose isOwn check and user data choose between NewMuseumFragment and OtherMuseumFragment.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.FansData;
import com.quarivik.collection.fragment.CollectionBaseFragment;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.OtherMuseumFragment;
import com.quarivik.collection.view.CustomImageView;
import com.solrolin.framework.AdapterImpl;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

/**
 * 粉丝列表
 *
 */
public class FansAdapter extends AdapterImpl<FansData> {

    public FansAdapter(List<FansData> list, Context context) {
        super(list, context);
    }

    @Override
    public int getViewId(int position) {
        return R.layout.adapter_fans;
    }

    @Override
    public Object getHold() {
        return new Hold();
    }

    @Override
    public void initView(View convertView, final int position) {
        Hold hold = (Hold) convertView.getTag();
        final FansData data = getItem(position);
        String url = data.getPhoto();
        // Values starting with "https" also pass the "http" check unchanged; the photo value must
        // be non-null, because startsWith is called on it directly.
        if (!url.startsWith("http"))
            url = "http://www.sample-host.example/" + url;
        // user_img shows while loading and again if the finished bitmap is null; failed or
        // cancelled loads keep the placeholder set at start.
        baseActivity.LoadImage(url, hold.user_image, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View v) {
                ((CustomImageView) v).setImageResource(R.drawable.user_img);
            }

            @Override
            public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
                CustomImageView img = (CustomImageView) v;
                if (bitmap != null && bitmap.getWidth() >= 0
                        && bitmap.getHeight() >= 0) {
                    img.setImageBitmap(bitmap);
                } else {
                    img.setImageResource(R.drawable.user_img);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View v) {
            }
        });
        hold.user_name.setText(data.getName());
        hold.user_sign.setText(data.getSign());
        // Tapping a row opens that user's museum, with the id passed as a string under "uid" (your own museum also gets you under "data").
        // isOwn picks the user's own page or another user's page.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The entry is fetched again at tap time from the captured position, rather than
                // using the data bound to the row.
                FansData data = getItem(position);
                bundle.putString("uid", data.getId() + "");
                // The id is turned into a string with + "" before isOwn, matching the value stored
                // under "uid".
                if (((CollectionBaseFragment) baseActivity.getOldFragment()).isOwn(data.getId() + "")) {
                    bundle.putSerializable("data", ((CollectionBaseFragment) baseActivity.getOldFragment()).getBaseApplication().getUserData());
                    baseActivity.add(NewMuseumFragment.class, bundle);
                } else {
                    baseActivity.add(OtherMuseumFragment.class, bundle);
                }
            }
        });
    }

    /**
     * Row views read back from the row tag. care_time is the view that HistoryAudienceAdapter
     * fills in the same adapter_fans layout; this adapter does not set it.
     */
    class Hold {
        CustomImageView user_image;
        TextView user_name;
        TextView user_sign;
        TextView care_time;
    }
}
