/*
 * Collects a complaint text and optional photos and sends them as request 1042. The arguments are
 * the user id, the text, the previous-screen value from baseactivity, pid and a has-photos flag.
 * onShow merges a "photoList" returned by the picker, or a rotation "info", into photoInfoList.
 * With photos, each one is re-encoded into the cache directory and the files are uploaded with the
 * same arguments; without photos a plain request is made, and both report to mHandler.
 */
package com.quarivik.collection.fragment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.AddPhotoAdapter;
import com.quarivik.collection.data.PhotoInfo;
import com.solrolin.framework.ImageChooseUtil;
import com.solrolin.framework.Result;
import com.solrolin.framework.UploadListener;
import com.solrolin.framework.UploadThread;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ComplainFragment extends CollectionBaseFragment {
    private EditText complainEdit;
    private GridView gridView;
    private Button sumbit;

    /**
     * Photos in grid order; leading entries whose URL starts with http are left alone by picker
     * merges.
     */
    private List<PhotoInfo> photoInfoList;
    private AddPhotoAdapter adapter;
    private String pid;

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragemnt_complain;
    }

    @Override
    protected void initView() {
        super.initView();
        complainEdit = (EditText) getView(R.id.complain);
        gridView = (GridView) getView(R.id.addList);
        sumbit = (Button) getView(R.id.sumbit);
        photoInfoList = new ArrayList<>();
        adapter = new AddPhotoAdapter(photoInfoList, baseactivity);
        adapter.setShowMainPhotoTitle(false);
        gridView.setAdapter(adapter);

        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text counts as empty and is rejected before any request.
                if ("".equals(complainEdit.getText().toString().trim())) {
                    baseactivity.showToast(R.string.input_complain_message);
                } else {
                    sumbit();
                }
            }
        });

        // One handler serves both the upload path and the plain request path. It closes loading
        // 1042, then confirms and pops back, or toasts the failure.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                baseactivity.dissLoding(1042);
                if (!((Result<?>) msg.obj).isSu()) {
                    baseactivity.showToast(((Result<?>) msg.obj).getErrorMsg());
                    return;
                }
                baseactivity.showToast("您的投诉我们已经收到");
                baseactivity.popToPre();

            }
        };
    }

    private Handler mHandler;

    @Override
    public int getTitleId() {
        return R.string.bottom_share_complain;
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);
        // pid survives later shows whose bundle has none (from ChooseFragment and RoteFragment).
        if(getBundle().getString("pid")!=null){
            pid=getBundle().getString("pid");
        }
        // The list is read once and cleared in the bundle, so a later show without a new pick
        // takes the rotation branch instead of merging again.
        List<String> photoStringList = getBundle().getStringArrayList("photoList");
        getBundle().putStringArrayList("photoList", null);
        // selecteNum is the length of the run of leading http entries; the first non-http entry
        // ends the run.
        int selecteNum = 0;
        for (int i = 0; i < photoInfoList.size(); i++) {
            if (photoInfoList.get(i).getReUrl().startsWith("http")) {
                selecteNum = i + 1;
            } else {
                break;
            }
        }
        // Picked paths overwrite the slots after that run, and extra paths are appended; the list
        // is then cut to run length plus picks. Example: with 2 http entries, 3 local ones and 2
        // picks, slots 2 and 3 take the picks and the fifth entry is removed.
        if (photoStringList != null) {
            for (int i = 0; i < photoStringList.size(); i++) {
                if (selecteNum + i < photoInfoList.size()) {
                    if (!photoInfoList.get(selecteNum + i).getReUrl().equals(photoStringList.get(i))) {
                        photoInfoList.get(selecteNum + i).setUrl(photoStringList.get(i));
                    }
                } else {
                    PhotoInfo info = new PhotoInfo();
                    info.setUrl(photoStringList.get(i));
                    // The index is the position within photoStringList, not within photoInfoList;
                    // the rotation branch looks entries up by info.getIndex().
                    info.setIndex(i);
                    photoInfoList.add(info);
                }
            }
            if (photoInfoList.size() > photoStringList.size() + selecteNum)
                while (photoInfoList.size() > photoStringList.size() + selecteNum) {
                    photoInfoList.remove(photoInfoList.size() - 1);
                }
            adapter.notifyDataSetChanged();
        } else {
            PhotoInfo info = (PhotoInfo) getBundle().getSerializable("info");
            getBundle().putSerializable("info", null);
            if (info != null) {
                photoInfoList.get(info.getIndex()).setRotion(info.getRotion());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The first four arguments keep a fixed order, and the has-photos flag is appended last on
     * either path.
     */
    public void sumbit() {
        List<Object> objects = new ArrayList<>();
        objects.add(getUserid());
        objects.add(complainEdit.getText().toString());
        objects.add(baseactivity.getPrevious());
        objects.add(pid);
        // Loading 1042 stays on screen until mHandler closes it.
        baseactivity.showLoding(1042, true);
        if (photoInfoList.size() > 0) {
            objects.add(true);
            baseactivity.upLoadFile(1042, mHandler, new UploadListener() {
                @Override
                public void progress(float pross) {
                }
            }, new UploadThread.RedayListener() {
                @Override
                public List<Object> onReday() {
                    List<Object> t = new ArrayList<>();
                    List<String> files = new ArrayList<>();
                    try {
                        for (int i = 0; i < photoInfoList.size(); i++) {
                            // Each photo is written as its index plus .jpg in the cache directory,
                            // scaled by revitionImageSize with 2560 and compressed as JPEG quality
                            // 85. A file from an earlier submit with the same index is
                            // overwritten.
                            File cacheDir = StorageUtils.getCacheDirectory(baseactivity);
                            File file = new File(cacheDir.getAbsolutePath() + File.separator + i + ".jpg");
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            // try-with-resources closes the stream even when scaling or
                            // compressing throws.
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                Bitmap bitmap = ImageChooseUtil.getInstance().revitionImageSize(photoInfoList.get(i).getReUrl(), 2560);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                                fos.flush();
                            }
                            files.add(file.getAbsolutePath());
                        }
                        // The order is files first, then arguments. If any photo throws, the
                        // exception is caught before both adds and an empty list is returned:
                        // no request is made and the handler gets a failed result.
                        t.add(files);
                        t.add(objects);
                    } catch (Exception e) {
                    }
                    return t;

                }
            });
        } else {
            objects.add(false);
            getData(1042, objects, true, mHandler);
        }
    }
}
