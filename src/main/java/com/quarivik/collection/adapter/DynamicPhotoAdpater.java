/*
 * Binds the photo URLs of one feed entry into square grid cells and opens a full image viewer on
 * tap. The caller sets width before the adapter is attached. initView then sizes each cell to
 * width by width, loads the image with a loading02 placeholder, and gives the cell a listener that
 * passes the whole URL list and the tapped index to ImageFragment.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.quarivik.collection.R;
import com.quarivik.collection.fragment.ImageFragment;
import com.solrolin.framework.AdapterImpl;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态列表小图适配器
 *
 */
public class DynamicPhotoAdpater extends AdapterImpl<String> {
    /**
     * Cell side in pixels; it stays 0 until the owner assigns it, and at 0 the cells have no size.
     */
    public int width = 0;

    public DynamicPhotoAdpater(List<String> list, Context context) {
        super(list, context);
    }

    @Override
    public int getViewId(int position) {
        return R.layout.adapter_dynamic_photo;
    }

    @Override
    public Object getHold() {
        return new Hold();
    }

    @Override
    public void initView(View convertView, final int position) {
        String url = getItem(position);
        Hold hold = (Hold) convertView.getTag();
        ViewGroup.LayoutParams lp = hold.photo.getLayoutParams();
        // A freshly inflated cell may have no layout params yet, so AbsListView params, which a
        // GridView child uses, are created; a recycled cell just has its existing params resized.
        if (lp == null) {
            lp = new AbsListView.LayoutParams(width, width);
        } else {
            lp.width = width;
            lp.height = width;
        }
        hold.photo.setLayoutParams(lp);
        // URLs not starting with "http" are treated as site paths.
        if (!url.startsWith("http"))
            url = "http://www.sample-host.example/" + url;

        baseActivity.LoadImage(url, hold.photo, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View v) {
                ((ImageView) v).setImageResource(R.drawable.loading02);
            }

            @Override
            public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
                // A null bitmap leaves the loading02 placeholder showing.
                if (bitmap != null) {
                    ImageView img = (ImageView) v;
                    img.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View v) {
            }
        });
        hold.photo.setOnClickListener(new PhotoClickListener(list, position));
    }

    class Hold {
        ImageView photo;
    }

    class PhotoClickListener implements View.OnClickListener {
        private ArrayList<String> urls;
        private int index;

        /**
         * The list is copied into a new ArrayList because putStringArrayList takes an ArrayList,
         * and the copy keeps later changes to the adapter's list out of what a tapped cell passes
         * on.
         */
        public PhotoClickListener(List<String> data, int index) {
            urls = new ArrayList<String>();
            urls.addAll(data);
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("data", urls);
            bundle.putInt("index", index);
            baseActivity.add(ImageFragment.class, bundle);
        }
    }

}
