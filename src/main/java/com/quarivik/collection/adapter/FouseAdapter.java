/*
 * Shows the list of followed users, where each row holds an avatar, a signature line and a museum
 * name, and a tap opens that user's museum. Avatars load with the user_img placeholder. The tap
 * handler depends on the current fragment being a CollectionBaseFragment for its isOwn check and
 * for the logged-in user's data.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.FouseData;
import com.quarivik.collection.fragment.CollectionBaseFragment;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.OtherMuseumFragment;
import com.quarivik.collection.view.CustomImageView;
import com.solrolin.framework.AdapterImpl;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

/**
 * 我的关注
 *
 */
public class FouseAdapter extends AdapterImpl<FouseData> {
    public FouseAdapter(List<FouseData> list, Context context) {
        super(list, context);
    }

    @Override
    public int getViewId(int position) {
        return R.layout.adapter_focus;
    }

    @Override
    public Object getHold() {
        return new Hold();
    }

    @Override
    public void initView(View convertView, final int position) {
        Hold hold = (Hold) convertView.getTag();
        FouseData data = getItem(position);
        String url = data.getPhoto();
        // As in the other adapters, "https" values pass the "http" test unchanged, and getPhoto
        // must not return null because startsWith is called on it.
        if (!url.startsWith("http"))
            url = "http://www.sample-host.example/" + url;
        // The user_img placeholder is set when loading starts and reused when the completed bitmap
        // is null; failed and cancelled loads leave it in place.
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
                if (bitmap != null && v != null && bitmap.getWidth() >= 0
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
        // The sign value goes into the user_name view and the name value into museum_name.
        hold.user_name.setText(data.getSign());
        hold.museum_name.setText(data.getName());
        // Opens the user's own museum page or another user's page, decided by isOwn, with the id
        // passed as a string under "uid" (your own also gets you under "data").
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The entry is looked up again at tap time by the captured position; the id
                // becomes a string via + "" for both the bundle and isOwn.
                FouseData data = getItem(position);
                bundle.putString("uid", data.getId() + "");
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
     * Row views cached in the tag through getHold and read back at the start of initView, which
     * casts the tag to this type.
     */
    class Hold {
        CustomImageView user_image;
        TextView user_name;
        TextView museum_name;
    }
}
