/*
 * Lets the user pick photos from device storage and returns the chosen paths to the screen that
 * opened it. initView starts a background MediaStore query that groups image files by parent
 * folder into mImageFloders, puts an entry with an empty dir at the front to stand for all photos,
 * and then signals mHandler. On the handler's thread, data2View fills the grid with every photo
 * behind a leading null slot, and the folder popup is built. Picking a folder in the popup swaps
 * the grid to that folder alone. The confirm label and a camera result both return a "photoList"
 * bundle, routed by the isAddProduct and isAddDynamic flags.
 */
package com.quarivik.collection.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.PhotoAdapter;
import com.quarivik.collection.data.ImageFloder;
import com.quarivik.collection.filter.ImgFilenameFilter;
import com.quarivik.collection.util.LogUtil;
import com.quarivik.collection.view.ListImageDirPopupWindow;
import com.solrolin.framework.ImageChooseUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Registers itself as the popup's folder callback in initListDirPopupWindw, so selected receives
 * the ImageFloder that was tapped.
 */
public class ChooseFragment extends CollectionBaseFragment implements ListImageDirPopupWindow.OnImageDirSelected {
    private GridView mGirdView;
    private TextView mChooseDir, mImageCount;
    private RelativeLayout mBottomLy;

    private PhotoAdapter mAdapter;

    /**
     * Paths behind the current grid. After data2View these are absolute paths with a null at index
     * 0; after selected they are bare file names.
     */
    private List<String> mImgs;

    private ProgressDialog mProgressDialog;

    private ListImageDirPopupWindow mListImageDirPopupWindow;

    // 图片数量最多的文件夹
    private File mImgDir;

    /**
     * Folder paths that already have an ImageFloder during a scan; set to null once the scan loop
     * ends.
     */
    private HashSet<String> mDirPaths = new HashSet<String>();
    /**
     * mPicsSize is the largest per-folder image count seen so far, paired with mImgDir;
     * mScreenHeight sizes the popup.
     */
    private int mPicsSize, mScreenHeight;
    /**
     * Written by the scan thread and read by data2View, getDirpath and the popup; after a scan,
     * index 0 holds the all-photos entry whose dir is empty.
     */
    private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();

    int totalCount = 0;

    private ImageChooseUtil imageChooseUtil;

    private String name;

    /**
     * Selection limit given to each new PhotoAdapter; read from the bundle on every show,
     * defaulting to 9.
     */
    private int max;

    /**
     * Caches the screen height for the popup, binds the views, wires the confirm label and starts
     * the scan. getImages returns before the scan finishes, so the grid and popup are only filled
     * once mHandler gets the completion message.
     */
    @Override
    protected void initView() {
        super.initView();
        DisplayMetrics outMetrics = new DisplayMetrics();
        baseactivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mScreenHeight = outMetrics.heightPixels;

        mGirdView = (GridView) getView(R.id.id_gridView);
        mChooseDir = (TextView) getView(R.id.id_choose_dir);
        mImageCount = (TextView) getView(R.id.id_total_count);
        mBottomLy = (RelativeLayout) getView(R.id.id_bottom_ly);

        mImageCount.setClickable(false);
        mImageCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // isAddProduct is checked first, so it wins when both flags are set. The first two
                // routes pop the stack to the named fragment; otherwise the bundle becomes the
                // previous fragment's arguments before going back.
                if (getBundle().getBoolean("isAddProduct")) {
                    Bundle b = new Bundle();
                    // The cast needs getSelectList to return an ArrayList at runtime; any other
                    // List type throws ClassCastException here.
                    b.putStringArrayList("photoList", (ArrayList<String>) mAdapter.getSelectList());
                    baseactivity.popToClass(AddTreasureStepFirstFragment.class, b);
                } else if (getBundle().getBoolean("isAddDynamic")) {
                    Bundle b = new Bundle();
                    b.putStringArrayList("photoList", (ArrayList<String>) mAdapter.getSelectList());
                    baseactivity.popToClass(AddDynamicFirstFragment.class, b);
                } else {

                    Bundle b = new Bundle();
                    b.putStringArrayList("photoList", (ArrayList<String>) mAdapter.getSelectList());
                    baseactivity.getFramentPrevious().setArguments(b);
                    baseactivity.back();

                }
            }
        });

        imageChooseUtil = ImageChooseUtil.getInstance();
        imageChooseUtil.setActivity(baseactivity);

        // The scan starts before the listeners are wired, but its result only lands later through
        // mHandler.
        getImages();
        initEvent();
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_choosephoto;
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);
        // Read before data2View so the rebuilt adapter gets the current limit.
        max = getBundle().getInt("max", 9);

        // Rebuilds the grid on every show, so a selection passed in as "data" is restored each
        // time; if the scan has not finished, mImageFloders may still be empty and the grid holds
        // only the leading null.
        data2View();
    }

    @Override
    public String getTitle() {
        return name;
    }


    /**
     * Camera results go through ImageChooseUtil. When it calls resultComplete with a path, that
     * path is appended to the current selection and returned through the same three routes as the
     * confirm label.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        imageChooseUtil.onActivityResult(requestCode, resultCode, data, false, null, 0, new ImageChooseUtil.OnActivityResultListener() {

            @Override
            public void resultComplete(String st, final ImageView imageView) {
                // A cancelled result leaves the selection and the screen as they are.
                if (resultCode != Activity.RESULT_CANCELED) {
                    // A new list is built so the adapter's own selection list is not changed by
                    // adding the new path.
                    List<String> temps = new ArrayList<>();
                    temps.addAll(mAdapter.getSelectList());
                    temps.add(st);
                    if (getBundle().getBoolean("isAddProduct")) {
                        Bundle b = new Bundle();
                        b.putStringArrayList("photoList", (ArrayList<String>) temps);
                        baseactivity.popToClass(AddTreasureStepFirstFragment.class, b);
                    } else if (getBundle().getBoolean("isAddDynamic")) {
                        Bundle b = new Bundle();
                        b.putStringArrayList("photoList", (ArrayList<String>) temps);
                        baseactivity.popToClass(AddDynamicFirstFragment.class, b);
                    } else {

                        Bundle b = new Bundle();
                        b.putStringArrayList("photoList", (ArrayList<String>) temps);
                        baseactivity.getFramentPrevious().setArguments(b);
                        baseactivity.back();

                    }
                }
            }
        });


    }


    /**
     * Builds the all-photos list. For each real folder it lists the names that ImgFilenameFilter
     * accepts, makes them absolute, reverses that folder's order and appends them in folder order.
     * For folder A with a.jpg and b.jpg, then B with c.jpg, the result is null, A/b.jpg, A/a.jpg,
     * B/c.jpg.
     */
    private void data2View() {
        LogUtil.e("-------------------");
        mImgs = new ArrayList<>();
        for (int i = 0; i < mImageFloders.size(); i++) {
            // Skips the all-photos entry, which has no folder of its own.
            if (!mImageFloders.get(i).getDir().equals("")) {
                File temp = new File(mImageFloders.get(i).getDir());
                try {
                    // If the listing is null, Arrays.asList throws; the catch then leaves only
                    // this folder out.
                    List<String> temps = Arrays.asList(temp.list(new ImgFilenameFilter()));
                    List<String> imgFile = new ArrayList<>();
                    for (String string : temps) {
                        String s = temp.getAbsolutePath() + "/" + string;
                        imgFile.add(s);
                        LogUtil.d("文件路径--------" + s);
                    }
                    Collections.reverse(imgFile);
                    mImgs.addAll(imgFile);
                } catch (Exception e) {
                }
            }

        }
        //增加打开摄像头
        mImgs.add(0, null);
        // The paths are already absolute, so the adapter gets an empty directory prefix; this
        // adapter replaces any folder adapter set by selected.
        mAdapter = new PhotoAdapter(baseactivity, mImgs, "");
        mAdapter.setMax(max);
        mGirdView.setAdapter(mAdapter);
        name = getResources().getString(R.string.choose_all_photo);
        mChooseDir.setText(name);
        setTitleTv();

        // Preselects the paths passed in as "data"; otherwise the new adapter's selection is
        // explicitly cleared.
        if (getBundle().getStringArrayList("data") != null) {
            mAdapter.addSelectList(getBundle().getStringArrayList("data"));
        } else {
            mAdapter.clearSelectList();
        }


    }

    /**
     * 初始化展示文件夹的popupWindw
     */
    private void initListDirPopupWindw() {
        // The popup spans the full width and 70% of the screen height (1344 px on a 1920 px
        // screen). It lists the same mImageFloders, including the all-photos entry at index 0.
        mListImageDirPopupWindow = new ListImageDirPopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.7), mImageFloders,
                LayoutInflater.from(baseactivity).inflate(R.layout.list_dir, null));

        mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = baseactivity.getWindow().getAttributes();
                lp.alpha = 1.0f;
                baseactivity.getWindow().setAttributes(lp);
            }
        });

        // 设置选择文件夹的回调
        mListImageDirPopupWindow.setOnImageDirSelected(this);
    }

    /**
     * 利用ContentProvider扫描手机中的图片，此方法在运行在后台线程中
     */
    private void getImages() {
        // Without mounted external storage it only shows a toast. No dialog or scan runs, mHandler
        // is not signalled, and the popup stays null.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(baseactivity, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示进度条
        mProgressDialog = ProgressDialog.show(baseactivity, null, "正在加载...");

        // The query and the folder listings run off the UI thread; results go into fields and
        // mHandler is signalled at the end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String firstImage = null;

                // Selection args fill the four MIME placeholders and the size bound in order. Rows
                // come back sorted by DATE_ADDED ascending, so firstImage is the earliest-added
                // match.
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = baseactivity.getContentResolver();
                // 只查询jpeg、png、jpg和bmp格式且大小大于1的图片
                Cursor mCursor = mContentResolver.query(mImageUri, null, "(" + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=? ) and "
                                + MediaStore.Images.Media.SIZE + ">?"
                        , new String[]{"image/jpeg", "image/png", "image/jpg", "image/bmp"
                                , "1"
                        }, MediaStore.Images.Media.DATE_ADDED);

                LogUtil.e("图片数量" + mCursor.getCount());
                // Each folder is processed at most once; rows whose folder is already in mDirPaths
                // are skipped before any listing.
                while (mCursor.moveToNext()) {
                    // 获取图片的路径
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));

                    // 拿到第一张图片的路径
                    if (firstImage == null)
                        firstImage = path;
                    // 获取该图片的父路径名
                    File parentFile = new File(path).getParentFile();
                    // A row without a parent path adds nothing, though it may still have set
                    // firstImage.
                    if (parentFile == null)
                        continue;
                    String dirPath = parentFile.getAbsolutePath();
                    // 利用一个HashSet防止多次扫描同一个文件夹
                    // 只有在没扫描到的时候才添加
                    ImageFloder imageFloder = null;
                    if (mDirPaths.contains(dirPath)) {
                        continue;
                    } else {
                        // Takes the last path segment with its leading slash (/Camera for
                        // /sdcard/DCIM/Camera) and compares it with each stored dir; a match marks
                        // the folder as present.
                        boolean isHave = false;
                        for (int i = 0; i < mImageFloders.size(); i++) {
                            String name = mImageFloders.get(i).getDir();
                            int lastIndexOf = dirPath
                                    .lastIndexOf("/");
                            String tname = dirPath
                                    .substring(lastIndexOf);
                            if (tname
                                    .equals(name)) {
                                isHave = true;
                                break;
                            }
                        }
                        // Only a folder without a match is recorded, with the current row's path
                        // as its cover.
                        if (!isHave) {
                            mDirPaths.add(dirPath);

                            //初始化imageFloder
                            imageFloder = new ImageFloder();
                            imageFloder.setDir(dirPath);
                            imageFloder.setFirstImagePath(path);

                        }
                    }

                    Log.e("TAG", parentFile.getAbsolutePath());

                    // The count is the number of entries ImgFilenameFilter accepts in the folder,
                    // not the number of MediaStore rows for it; a null listing skips the folder.
                    ImgFilenameFilter imgFilenameFilter = new ImgFilenameFilter();
                    String[] temp = parentFile.list(imgFilenameFilter);
                    if (temp == null) {
                        continue;
                    }
                    int picSize = temp.length;
                    totalCount += picSize;
                    imageFloder.setCount(picSize);

                    mImageFloders.add(imageFloder);

                    // Strictly greater keeps the earlier folder on ties.
                    if (picSize > mPicsSize) {
                        mPicsSize = picSize;
                        mImgDir = parentFile;

                    }
                }
                mCursor.close();

                // 扫描完成，辅助的HashSet也就可以释放内存了
                mDirPaths = null;

                // The all-photos entry uses firstImage as its cover. Inserting it at 0 shifts
                // every real folder by one index.
                ImageFloder imageFloder = new ImageFloder();
                imageFloder.setDir("");
                imageFloder.setFirstImagePath(firstImage);
                mImageFloders.add(0, imageFloder);
                // 通知Handler扫描图片完成
                mHandler.sendEmptyMessage(0x110);
            }
        }).start();
    }

    /**
     * 扫描完成后初始化View及其数据
     */
    private Handler mHandler = new Handler() {
        // Runs on the looper of the thread that created the fragment object and ignores msg.what.
        // mListImageDirPopupWindow is non-null only after this runs, which the guard in initEvent
        // relies on.
        @Override
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();
            // 为View绑定数据
            data2View();
            // 初始化展示文件夹的popuWindw
            initListDirPopupWindw();
        }
    };

    /**
     * 初始化监听器
     */
    private void initEvent() {
        mChooseDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dims the window to 0.3 while the popup is open. The dismiss listener restores it
                // to 1.0. Before a scan has built the popup there is nothing to open.
                if (mListImageDirPopupWindow == null) return;
                mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
                mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);

                // 设置背景颜色变暗
                WindowManager.LayoutParams lp = baseactivity.getWindow().getAttributes();
                lp.alpha = .3f;
                baseactivity.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * 选择了某一个文件夹时的代理实现方法
     */
    @Override
    public void selected(ImageFloder floder) {
        // The all-photos entry rebuilds the grid through data2View, which also resets the title
        // and reapplies the "data" selection.
        if (floder.getDir().equals("")) {
            data2View();
            mListImageDirPopupWindow.dismiss();
            return;
        }
        mImgDir = new File(floder.getDir());
        // mImgs now holds bare names and the adapter gets the folder path as a prefix, with no
        // leading null added. Arrays.asList returns a fixed-size list that Collections.reverse
        // reverses in place.
        mImgs = Arrays.asList(mImgDir.list(new ImgFilenameFilter()));
        Collections.reverse(mImgs);
        mAdapter = new PhotoAdapter(baseactivity, mImgs, mImgDir.getAbsolutePath());
        mGirdView.setAdapter(mAdapter);
        mAdapter.setMax(max);
        name = floder.getName();
        setTitleTv();
        mListImageDirPopupWindow.dismiss();

    }

    /**
     * Appends the count in parentheses to the confirm text, e.g. "(3)" for three picks, and makes
     * the label clickable.
     */
    public void setSelectNum(int num) {
        mImageCount.setText(getResources().getString(R.string.add_attribute_dialog_enter) + "("
                + num + ")");
        mImageCount.setClickable(true);
    }

    /**
     * Maps a flat position to a folder dir using running ranges over mImageFloders. With i = num +
     * 1 and tnum starting at 1, counts 3 then 2 give ranges 1..3 and 4..5. So num 0 to 2 map to
     * the first folder, 3 and 4 map to the second, and num 5 returns the empty string.
     */
    public String getDirpath(int num) {
        String dir = "";
        int tnum = 1;
        int i = num + 1;
        for (int i1 = 0; i1 < mImageFloders.size(); i1++) {
            int temp = tnum;
            tnum = tnum + mImageFloders.get(i1).getCount();
            if (tnum > i && i >= temp) {
                dir = mImageFloders.get(i1).getDir();
                break;
            }

        }
        return dir;
    }

    public ImageChooseUtil getImageChooseUtil() {
        return imageChooseUtil;
    }

}
