/*
 * Base activity that sets its layout, sends HTTP and upload requests through HttpUtil, and routes
 * replies back through a Handler. Each request is recorded in httpReList under its urlFlag with
 * whether it asked for the loading dialog: showLoding opens the dialog only for the first such
 * request, and dissLoding, called by the handler with msg.what, removes the entry and closes the
 * dialog once no other dialog-wanting request remains. Successful results go to getResult; failed
 * ones go to errorResult and a toast. Image helpers load pictures and resize the ImageView to the
 * loaded or scaled bitmap. Requests must not start before onCreate, which creates httpReList and
 * the image options.
 */
package com.solrolin.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends BaseActivityImpl implements HttpUrl {
    private int TitleBg;
    /**
     * The view that setTarViewHidden shows or hides.
     */
    private View bottom;
    /**
     * Each entry is a one-key map from a urlFlag to whether that request wanted the dialog;
     * showLoding adds at most one entry per flag.
     */
    private List<Map<Integer, Boolean>> httpReList;
    /**
     * Fetched lazily from the application; while it is null, showLoding and dissLoding do nothing,
     * so no request is tracked.
     */
    private LoadingDataImpl loadingDataFragment;
    protected DisplayImageOptions options;
    public boolean isPost = false;
    /**
     * Built with the no-argument constructor, so it uses the looper of the thread creating the
     * activity and handles replies there.
     */
    private Handler thandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must equal the urlFlag the request was registered with; the dialog
            // bookkeeping runs before the result is checked, so it happens on success and on
            // failure alike.
            BaseActivity.this.dissLoding(msg.what);
            // msg.obj must be a Result; any other object throws ClassCastException, and null
            // throws on isSu.
            Result<?> result = (Result) msg.obj;
            if (!result.isSu()) {
                // The return value of errorResult is ignored, so the toast is shown for every
                // failure.
                BaseActivity.this.errorResult(msg);
                BaseActivity.this.showToast(result.getErrorMsg());
                return;
            }
            BaseActivity.this.getResult(msg);
        }
    };

    public boolean isPost() {
        return this.isPost;
    }

    public void setPost(boolean isPost) {
        this.isPost = isPost;
    }

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        this.httpReList = new ArrayList();
        // Images are stretched exactly to the target, fade in over 1000 ms and are cached in
        // memory and on disc.
        this.options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).displayer(new FadeInBitmapDisplayer(1000)).cacheInMemory().cacheOnDisc().build();
    }

    @Override
    public boolean errorResult(Message msg) {
        // Default failure hook that does nothing; subclasses override it to react to failed
        // results.
        return false;
    }

    public Handler getHandler() {
        return this.thandler;
    }

    public void showToast(final String st) {
        // Posted to the UI thread so it can be called from worker threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, st, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToast(final int stid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, BaseActivity.this.getResources().getString(stid), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The current isPost flag picks the request method; replies go to thandler, so the dialog
     * bookkeeping and result dispatch above apply.
     */
    public long getData(int urlFlag, List<Object> list, boolean isShow) {
        showLoding(urlFlag, isShow);
        return HttpUtil.getInstance().addHttp(getBaseApplication(), urlFlag, list, isPost(), this.thandler);
    }

    /**
     * Replies go to the given handler instead of thandler, so the dissLoding call in thandler does
     * not run for this request.
     */
    public long getDataWithHandler(int urlFlag, List<Object> list, boolean isShow, Handler handler) {
        showLoding(urlFlag, isShow);
        return HttpUtil.getInstance().addHttp(getBaseApplication(), urlFlag, list, isPost(), handler);
    }

    public long upLoadFile(int urlFlag, List<Object> list, Handler handler, boolean isShow) {
        showLoding(urlFlag, isShow);
        // The upload runs on an UploadThread queued in HttpUtil, reporting to the given handler.
        return HttpUtil.getInstance().addUploadThread(new UploadThread(getBaseApplication(), urlFlag, list, handler));
    }

    public long upLoadFile(int urlFlag, List<Object> list, Handler handler, UploadListener uploadUrl) {
        // These upload variants register nothing in httpReList and show no dialog.
        return HttpUtil.getInstance().addUploadThread(new UploadThread(getBaseApplication(), urlFlag, list, handler, uploadUrl));
    }

    public long upLoadFile(int urlFlag, Handler handler, UploadListener uploadUrl, UploadThread.RedayListener redayListener) {
        return HttpUtil.getInstance().addUploadThread(new UploadThread(getBaseApplication(), urlFlag, redayListener, handler, uploadUrl));
    }

    /**
     * Example: with entries {3=false}, showLoding(5, true) finds no flag 5 and no true value, adds
     * {5=true} and opens the dialog; a following showLoding(7, true) sees the true value, adds
     * {7=true} and does not open it again. A repeated flag keeps its first isShow value.
     */
    public void showLoding(int urlFlag, boolean isShow) {
        if (this.loadingDataFragment == null) {
            this.loadingDataFragment = getBaseApplication().getImpl();
        }
        if (this.loadingDataFragment != null) {
            boolean tisShow = false;
            boolean isHave = false;
            // Both flags are computed before the new entry is added, so the request itself does
            // not count as one already showing.
            for (int i = 0; i < this.httpReList.size(); i++) {
                if (this.httpReList.get(i).containsKey(Integer.valueOf(urlFlag))) {
                    isHave = true;
                }
                if (this.httpReList.get(i).containsValue(true)) {
                    tisShow = true;
                }
            }
            if (!isHave) {
                Map<Integer, Boolean> haMap = new HashMap<>();
                haMap.put(Integer.valueOf(urlFlag), Boolean.valueOf(isShow));
                this.httpReList.add(haMap);
            }
            if (!tisShow && isShow) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.this.loadingDataFragment.show("loding");
                    }
                });
            }
        }
    }

    /**
     * Synchronized on the activity, so two dissLoding calls do not interleave.
     */
    public synchronized void dissLoding(int tindex) {
        if (this.loadingDataFragment != null) {
            boolean isShow = false;
            int index = -1;
            // The entry for tindex is left out of the check, so only other requests can keep the
            // dialog open. Example: with {5=true} and {7=true}, dissLoding(5) finds 7 and keeps
            // the dialog; dissLoding(7) finds none and closes it. An unknown tindex removes
            // nothing but may still close the dialog.
            for (int i = 0; i < this.httpReList.size(); i++) {
                if (this.httpReList.get(i).containsKey(Integer.valueOf(tindex))) {
                    index = i;
                } else if (!isShow && this.httpReList.get(i).containsValue(true)) {
                    isShow = true;
                }
            }
            // The dialog is closed only when the fragment's isCanVisible reports true.
            if (!isShow && this.loadingDataFragment.isCanVisible()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches dismiss allowing state loss, so the call also works after
                        // the state has been saved; when isPause is set it is cleared as well.
                        if (BaseActivity.this.isPause) {
                            BaseActivity.this.loadingDataFragment.dismissAllowingStateLoss();
                            BaseActivity.this.isPause = false;
                            return;
                        }
                        BaseActivity.this.loadingDataFragment.dismissAllowingStateLoss();
                    }
                });
            }
            if (index != -1) {
                // Removal waits until the scan ends, so indexes stay valid inside the loop.
                this.httpReList.remove(index);
            }
        }
    }

    public ImageLoader getImageLoader() {
        return getBaseApplication().getImageLoader();
    }

    @Override
    public FrameworkApplication<?> getBaseApplication() {
        // The application class must be a FrameworkApplication or this cast throws.
        return (FrameworkApplication) getApplication();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is also forwarded to the fragment that getOldFragment returns.
        getOldFragment().onActivityResult(requestCode, resultCode, data);
    }

    public int getBackGroundIdFromString(String name) {
        // getIdentifier returns 0 when no drawable has this name.
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    protected void removeParent(View view) {
        // Detaching the view from its parent lets it be added to another one; the parent is
        // assumed to be a ViewGroup.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    protected ViewGroup getParent(View view) {
        return (ViewGroup) view.getParent();
    }

    public int getTitleBg() {
        return this.TitleBg;
    }

    public void setTitleBg(int titleBg) {
        this.TitleBg = titleBg;
    }

    public void setTarView(View view) {
        this.bottom = view;
    }

    /**
     * GONE takes the view out of the layout, not just out of sight.
     */
    public void setTarViewHidden(boolean isHiddem) {
        if (this.bottom != null) {
            if (isHiddem) {
                this.bottom.setVisibility(View.GONE);
            } else {
                this.bottom.setVisibility(View.VISIBLE);
            }
        }
    }

    public void LoadImage(String url, ImageView imageView, ImageLoadingListener imageLoadingListener) {
        getImageLoader().displayImage(url, imageView, this.options, imageLoadingListener);
    }

    public void LoadImage(String nameUrl, String url, ImageView imageView, ImageLoadingListener imageLoadingListener) {
        getImageLoader().displayImage(url, imageView, this.options, imageLoadingListener);
    }

    public void LoadImage(String url, final ImageView imageView) {
        getImageLoader().displayImage(url, imageView, this.options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Drawable drawable;
                if (loadedImage != null && view != null && loadedImage.getWidth() >= 0 && loadedImage.getHeight() >= 0) {
                    ImageView img = (ImageView) view;
                    Bitmap resizeBmp = loadedImage;
                    Matrix matrix = new Matrix();
                    // The target size comes from the background if there is one, otherwise from
                    // the current image drawable. Example: placeholder 200x100 and loaded 400x400
                    // give va 0.5 and vc 0.25, producing a 200x100 bitmap. With no drawable, or one
                    // with no intrinsic size (a colour), the bitmap is used unscaled.
                    if (view.getBackground() == null) {
                        drawable = img.getDrawable();
                    } else {
                        drawable = img.getBackground();
                    }
                    if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                        float vc = (float) drawable.getIntrinsicHeight() / loadedImage.getHeight();
                        float va = (float) drawable.getIntrinsicWidth() / loadedImage.getWidth();
                        matrix.postScale(va, vc);
                        resizeBmp = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                    }
                    // The view's layout params are set to the bitmap's size so the view fits it
                    // exactly; the ImageView must already have layout params.
                    ViewGroup.LayoutParams lp = img.getLayoutParams();
                    lp.width = resizeBmp.getWidth();
                    lp.height = resizeBmp.getHeight();
                    img.setLayoutParams(lp);
                    img.setImageBitmap(resizeBmp);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * The placeholder is set as the background when loading starts, so onLoadingComplete can scale
     * the bitmap to its size; with defaultId 0 the view must already have a background.
     */
    public void LoadImage(String url, final ImageView imageView, final int defaultId) {
        getImageLoader().displayImage(url, imageView, this.options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (defaultId != 0) {
                    ImageView img = (ImageView) view;
                    img.setBackgroundResource(defaultId);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && view != null && loadedImage.getWidth() >= 0 && loadedImage.getHeight() >= 0) {
                    ImageView img = (ImageView) view;
                    Matrix matrix = new Matrix();
                    // The target size here is always the background's intrinsic size, that of the
                    // placeholder when one is given.
                    float vc = (float) view.getBackground().getIntrinsicHeight() / loadedImage.getHeight();
                    float va = (float) view.getBackground().getIntrinsicWidth() / loadedImage.getWidth();
                    matrix.postScale(va, vc);
                    Bitmap resizeBmp = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                    ViewGroup.LayoutParams lp = img.getLayoutParams();
                    lp.width = resizeBmp.getWidth();
                    lp.height = resizeBmp.getHeight();
                    img.setLayoutParams(lp);
                    img.setImageBitmap(resizeBmp);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Scales uniformly to the given width. Example: width 300 and a 600x400 image give va 0.5 and
     * a 300x200 bitmap.
     */
    public void LoadImageInBg(String url, final ImageView imageView, final int width) {
        getImageLoader().displayImage(url, imageView, this.options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && view != null && loadedImage.getWidth() >= 0 && loadedImage.getHeight() >= 0) {
                    ImageView img = (ImageView) view;
                    Matrix matrix = new Matrix();
                    float va = (float) width / loadedImage.getWidth();
                    matrix.postScale(va, va);
                    Bitmap resizeBmp = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                    ViewGroup.LayoutParams lp = img.getLayoutParams();
                    lp.width = resizeBmp.getWidth();
                    lp.height = resizeBmp.getHeight();
                    img.setImageBitmap(resizeBmp);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * The bitmap is not scaled here; after loading, the view's layout size is set to the given
     * width and height.
     */
    public void LoadImageInBg(String url, final ImageView imageView, final int width, final int height) {
        getImageLoader().displayImage(url, imageView, this.options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && view != null && loadedImage.getWidth() >= 0 && loadedImage.getHeight() >= 0) {
                    ImageView img = (ImageView) view;
                    ViewGroup.LayoutParams lp = img.getLayoutParams();
                    lp.width = width;
                    lp.height = height;
                    img.setLayoutParams(lp);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * The placeholder is set as the image, not the background, when loading starts; loadFinish
     * must not be null.
     */
    public void LoadImageInBg(String url, final ImageView imageView, final int width, final int defaultId, final ImageLoadFinish loadFinish) {
        getImageLoader().displayImage(url, imageView, this.options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (defaultId != 0) {
                    ImageView img = (ImageView) view;
                    img.setImageResource(defaultId);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && view != null && loadedImage.getWidth() >= 0 && loadedImage.getHeight() >= 0) {
                    ImageView img = (ImageView) view;
                    Matrix matrix = new Matrix();
                    float va = (float) width / loadedImage.getWidth();
                    matrix.postScale(va, va);
                    Bitmap resizeBmp = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                    img.setImageBitmap(resizeBmp);
                    // Reports the scaled height. Example: width 200 and an 800x1200 image give va
                    // 0.25, so 300 is passed.
                    loadFinish.finish(img, resizeBmp.getHeight());
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Callback that receives the view and its bitmap's height after LoadImageInBg has scaled it.
     */
    public interface ImageLoadFinish {
        void finish(ImageView imageView, int height);
    }
}
