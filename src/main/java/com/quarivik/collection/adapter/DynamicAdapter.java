/*
 * Binds each entry of the home feed into a row with avatar, name, text, time, a grid of attached
 * photos, and link and discussion counters. initView takes the Hold from the row's tag, fills it
 * from the DynamicData at that position, sizes a nested photo GridView from the screen width, and
 * wires three tap targets. The link area calls addLink on the current fragment, while the row
 * itself and the discussion area both open DynamicDetailFragment with the entry under "data".
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.DynamicData;
import com.quarivik.collection.fragment.DynamicDetailFragment;
import com.quarivik.collection.fragment.DynamicFragment;
import com.quarivik.collection.fragment.SearchFragment;
import com.quarivik.collection.view.CustomImageView;
import com.solrolin.framework.AdapterImpl;
import com.solrolin.framework.BaseFragment;
import com.solrolin.framework.DpUtil;
import com.solrolin.framework.Util;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

/**
 * 首页动态
 *
 */
public class DynamicAdapter extends AdapterImpl<DynamicData> {

    public DynamicAdapter(List<DynamicData> list, Context context) {
        super(list, context);
    }

    @Override
    public int getViewId(int position) {
        return R.layout.adapter_dynamic;
    }

    @Override
    public Object getHold() {
        return new Hold();
    }

    @Override
    public void initView(View convertView, final int position) {
        DynamicData data = getItem(position);
        Hold hold = (Hold) convertView.getTag();
        String url = data.getUrl();
        // Any URL not starting with "http" is treated as a path on the site and gets the base
        // address prepended.
        if (!url.startsWith("http"))
            url = "http://www.sample-host.example/" + url;
        // The user_img placeholder shows while loading and again when the finished bitmap is null;
        // failed or cancelled loads keep whatever was last set on the view.
        baseActivity.LoadImage(url, hold.userImage, new ImageLoadingListener() {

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
        hold.name.setText(data.getName());
        hold.content.setText(data.getContent());
        hold.time.setText(Util.timeToString(data.getTime(), baseActivity));
        List<String> images = data.getImages();
        // A null or empty image list hides the grid, so the row keeps no space for it.
        if (images != null && images.size() > 0) {
            hold.photo.setVisibility(View.VISIBLE);
            DynamicPhotoAdpater adpater = new DynamicPhotoAdpater(images,
                    baseActivity);
            // Cell side is a third of the screen width after four 10dp gaps: on a 1080px screen at
            // 3x density, (1080 - 4*30) / 3 = 320px. It is set on the photo adapter before
            // setAdapter so the cells bind at that size.
            int width = (baseActivity.getWindowManager().getDefaultDisplay()
                    .getWidth() - (DpUtil.Dp2Px(baseActivity, 10) * 4)) / 3;
            adpater.width = width;
            hold.photo.setAdapter(adpater);
            // Rows are the image count divided by 3, rounded up: 4 images make 2 rows, 3 images
            // make 1.
            int num = images.size() % 3 == 0 ? images.size() / 3
                    : ((images.size() / 3) + 1);
            // Height is rows of cells plus one 10dp gap between each pair of rows, e.g. 2*320 +
            // 1*30 = 670px, so the grid's height covers every photo row.
            int h = num * width + (num - 1) * DpUtil.Dp2Px(baseActivity, 10);
            ViewGroup.LayoutParams lp = hold.photo.getLayoutParams();
            lp.height = h;
            hold.photo.setLayoutParams(lp);
        } else {
            hold.photo.setVisibility(View.GONE);
        }

        Drawable drawable;
        // When isLink is true the row gets the link_p icon with loginout_bg text; when false it
        // gets the link icon with black text.
        if (data.isLink()) {
            drawable = baseActivity.getResources().getDrawable(R.drawable.link_p);
            hold.link.setTextColor(baseActivity.getResources().getColor(R.color.loginout_bg));
        } else {
            drawable = baseActivity.getResources().getDrawable(R.drawable.link);
            hold.link.setTextColor(baseActivity.getResources().getColor(R.color.black));
        }
        // A count of 0 shows just the detail_link label, 1 to 999998 append the count as in "(5)",
        // and 999999 or more show "(999999+)"; dis_num below follows the same rule.
        if (data.getLink_num() == 0) {
            hold.link.setText(baseActivity.getResources().getString(R.string.detail_link));
        } else if (data.getLink_num() < 999999) {
            hold.link.setText(baseActivity.getResources().getString(R.string.detail_link) + "(" + data.getLink_num() + ")");
        } else {
            hold.link.setText(baseActivity.getResources().getString(R.string.detail_link) + "(" + "999999+" + ")");
        }

        // setCompoundDrawables draws a drawable only within its bounds, so the bounds are set to
        // its minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        hold.link.setCompoundDrawables(drawable, null, null, null);
        hold.linklay.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The entry is read again at tap time; the current fragment is expected to
                        // be a DynamicFragment or a SearchFragment, and any other fragment is cast
                        // to SearchFragment.
                        DynamicData data = getItem(position);
                        String id = data.getId();
                        BaseFragment fragment = (BaseFragment) baseActivity.getOldFragment();
                        if (fragment instanceof DynamicFragment) {
                            ((DynamicFragment) fragment).addLink(id, position);
                        } else {
                            ((SearchFragment) fragment).addLink(id, position);
                        }
                    }
                }
        );
        if (data.getDis_num() == 0) {
            hold.dis.setText(baseActivity.getResources().getString(R.string.detail_dis));
        } else if (data.getDis_num() < 999999) {
            hold.dis.setText(baseActivity.getResources().getString(R.string.detail_dis) + "(" + data.getDis_num() + ")");
        } else {
            hold.dis.setText(baseActivity.getResources().getString(R.string.detail_dis) + "(" + "999999+" + ")");
        }

        convertView.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        DynamicData data = getItem(position);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("data", data);
                        baseActivity.add(DynamicDetailFragment.class, bundle);
                    }
                }
        );

        // The discussion area opens the same detail page as a tap on the whole row.
        hold.dislay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DynamicData data = getItem(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", data);
                baseActivity.add(DynamicDetailFragment.class, bundle);
            }
        });

    }

    /**
     * Holder returned by getHold and stored as the row tag; initView casts the tag back to this
     * type.
     */
    class Hold {
        CustomImageView userImage;
        TextView name;
        TextView content;
        TextView dis;
        GridView photo;
        TextView time;
        View linklay;
        TextView link;
        View dislay;
    }

}
