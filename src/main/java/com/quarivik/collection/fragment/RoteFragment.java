/*
 * Lets the user turn a photo in quarter turns and save the total angle. onShow reads a PhotoInfo
 * from the bundle, loads its url, and applies the stored angle to the loaded image. Each left or
 * right tap rotates the current bitmap by 90 degrees and adds the step to roation, which is reset
 * to 0 when it reaches 360 or -360. Saving writes the angle into the PhotoInfo, hands it to the
 * previous fragment's arguments under "info", and goes back.
 */
package com.quarivik.collection.fragment;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.PhotoInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class RoteFragment extends CollectionBaseFragment {
 private ImageView imageView;
 private View left;
 private View right;
 /**
  * Total turn in degrees. It is seeded from the photo's stored angle, so further taps add to the
  * earlier rotation.
  */
 private int roation=0;
 /**
  * The bitmap on screen, already rotated. Each tap makes a new bitmap from it, so turns accumulate
  * on the image just as they do in roation.
  */
 private Bitmap bitmap;
 private PhotoInfo info;
    @Override
    public int getTitleId() {
        return R.string.rote;
    }
    
    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_rote;
    }

    @Override
    protected void initView() {
        super.initView();
        left=getView(R.id.rote_left);
        left.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Taps before the image has loaded, or after hide, do nothing.
                if(bitmap==null)return;
                Matrix matrix = new Matrix();
                matrix.setRotate(-90);
                roation+=-90;
                // Example: four left taps from 0 give -90, -180, -270 and then -360, which is
                // reset to 0, the same orientation as the start.
                if(roation==360)roation=0;
                else if(roation==-360)roation=0;
                bitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
                imageView.setImageBitmap(bitmap);
            }
        });
        right=getView(R.id.rote_right);
        right.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                if(bitmap==null)return;
                Matrix matrix = new Matrix();
                matrix.setRotate(90);
                roation+=90;
                if(roation==360)roation=0;
                else if(roation==-360)roation=0;
                bitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
                imageView.setImageBitmap(bitmap);
            }
        });
        imageView=(ImageView)getView(R.id.imageView);
        righttv.setText(baseactivity.getResources().getString(R.string.menu_save));
        righttv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Bundle bundle=new Bundle();
                // Only the angle is written into the PhotoInfo that was read in onShow.
                info.setRotion(roation);
                bundle.putSerializable("info", info);
                // The arguments are set on the previous fragment before going back, so that
                // fragment can read "info" when it shows again.
                baseactivity.getFramentPrevious().setArguments(bundle);
                baseactivity.back();
            }
        });
    }
    
    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true); 
        info=(PhotoInfo)getBundle().getSerializable("data");
        roation=info.getRotion();
        baseactivity.LoadImage(info.getUrl(), imageView, new ImageLoadingListener() {
            
            @Override
            public void onLoadingStarted(String arg0, View arg1) {
                
            }
            
            @Override
            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                
            }
            
            @Override
            public void onLoadingComplete(String arg0, View arg1, Bitmap tbitmap) {
                if(tbitmap!=null){
                    // Applies the stored angle to the freshly loaded image, so the picture matches
                    // roation, which was seeded from the same value.
                    if(info.getRotion()!=0){
                        Matrix matrix = new Matrix();
                        matrix.setRotate(info.getRotion());
                        tbitmap = Bitmap.createBitmap(tbitmap, 0,0, tbitmap.getWidth(),tbitmap.getHeight(), matrix, true);
                    }
                    bitmap=tbitmap;
                    ImageView img=(ImageView)arg1;
                    img.setImageBitmap(tbitmap);
                }
            }
            
            @Override
            public void onLoadingCancelled(String arg0, View arg1) {
                
            }
        });
    }

    @Override
    public void hide() {
        super.hide();
        // Drops the bitmap while hidden, so no turn works on it before the next photo loads.
        bitmap=null;
        imageView.setImageBitmap(null);
    }
}
