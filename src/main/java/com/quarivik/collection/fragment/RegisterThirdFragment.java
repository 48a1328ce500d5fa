/*
 * Final registration step. It lists every type from the application's list as an unchecked choice.
 * Tapping the right title text sends the field list from the bundle together with the chosen types
 * as JSON, either as a file upload when item 8 is true or as a plain data request. Both paths
 * report to mHandler. The handler stores the returned user, writes each choice's own flag back
 * onto the application's types in the order of this screen's list, rebuilds the main menu, and
 * then pops the registration and login screens to return to the main page.
 */
package com.quarivik.collection.fragment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.AddMenuAdapter;
import com.quarivik.collection.data.AttData;
import com.quarivik.collection.data.TypeData;
import com.quarivik.collection.data.UserData;
import com.google.gson.Gson;
import com.solrolin.framework.ImageChooseUtil;
import com.solrolin.framework.Result;
import com.solrolin.framework.UploadListener;
import com.solrolin.framework.UploadThread;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RegisterThirdFragment extends CollectionBaseFragment {
    private DragSortListView lv;
    private AddMenuAdapter adapter;
    /**
     * One wrapper per application type. The adapter and getChooseType read the own flag from these
     * wrappers, and the handler maps them back to TypeData by id.
     */
    private List<AttData> list;
    /**
     * Receives the reply of both the upload and the plain request, so both paths finish with the
     * same steps.
     */
    private Handler mHandler;

    @Override
    protected void initView() {
        super.initView();
        righttv.setText(getResources().getString(R.string.finish));
        righttv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                sumbitData();
            }
        });
        
        lv=(DragSortListView)getView(R.id.list);
        list=new ArrayList<AttData>();
        List<TypeData> temps=getBaseApplication().getList();
        for(int i=0;i<temps.size();i++){
            // Clears the own flag on the shared TypeData objects before wrapping them, so every
            // type starts unchecked even if an earlier pass had set it.
            temps.get(i).setOwn(false);
            list.add(new AttData(temps.get(i)));
        }
        adapter=new AddMenuAdapter(list, baseactivity);
        lv.setAdapter(adapter);
        lv.setDragEnabled(false);
        
        mHandler=new Handler(){
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                // msg.what is passed to dissLoding, so closing the loading state depends on the
                // reply carrying the request code given to showLoding.
                baseactivity.dissLoding(msg.what);
                baseactivity.showToast(R.string.register_su);
                Result<UserData> tresult =  (Result<UserData>) msg.obj; 
                getBaseApplication().setUserData(tresult.getRe());
                List<TypeData> temps=getBaseApplication().getList();
                List<TypeData> tempsList=new ArrayList<TypeData>();
                // Rebuilds the type list in the order of this screen's list. Each TypeData is
                // found by a probe that has only its id set, so the lookup depends on
                // TypeData.equals matching by id.
                for(int i=0;i<list.size();i++){
                    TypeData temp=new TypeData();
                    temp.setId(list.get(i).getId());
                    int num=temps.indexOf(temp);
                    TypeData tempdata=temps.get(num);
                    tempdata.setOwn(list.get(i).isOwn());
                    tempsList.add(tempdata);
                }
                // The application list is replaced before the main menu is rebuilt from it.
                getBaseApplication().setList(tempsList);
                getMainActivity().initMenuFromAttData();
                fragemtnBack();
            }
        };
    }
    
    /**
     * Returns to MainPageFragment, handing popToPreWithList the tags of the three registration
     * steps and the login screen.
     */
    public void fragemtnBack(){
        List<String> tags=new ArrayList<String>();
        tags.add(RegisterFirstFragment.class.getName());
        tags.add(RegisterSecondFragment.class.getName());
        tags.add(RegisterThirdFragment.class.getName());
        tags.add(LoginFragment.class.getName());
        baseactivity.popToPreWithList(MainPageFragment.class, tags);
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true); 
    }
    @Override
    public int getTitleId() {
        return R.string.register_title3;
    }


    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_register_third;
    }
    
    /**
     * Reads the list built by the earlier steps. Item 0 picks request code 1004 when it equals "0"
     * and 1007 otherwise, item 8 says whether an image is sent, and item 9 holds the image path.
     * Item 9 is always removed and the chosen types are appended as JSON at the end, on a copy of
     * the list, so each tap sends the same request.
     */
    @SuppressWarnings("unchecked")
    public void sumbitData(){
        final List<Object> objects=new ArrayList<Object>((List<Object>) getBundle().getSerializable("data"));
        int flag=1004;
        if(!objects.get(0).equals("0")){
            flag=1007;
        }
        baseactivity.showLoding(flag,true);
        if(Boolean.valueOf(objects.get(8).toString())){
            // Upload path: the ready listener builds the payload as two entries, first the list of
            // file paths, then the field list.
            baseactivity.upLoadFile(flag, mHandler,new UploadListener() {
                
                @Override
                public void progress(float pro) {
                }
            }, new UploadThread.RedayListener() {
                
                @Override
                public List<Object> onReday() {
                    List<Object> temps=new ArrayList<Object>();
                    List<String> files=new ArrayList<String>();
                    Gson gson=new Gson();
                    try{
                        File cacheDir = StorageUtils.getCacheDirectory(baseactivity);
                        // Uses one fixed file name in the image cache directory, creating it if
                        // needed and overwriting it on each submit.
                        File file=new File(cacheDir.getAbsolutePath()+File.separator+"register.jpg");
                        if(!file.exists()){
                            file.createNewFile();
                        }
                        try(FileOutputStream fos=new FileOutputStream(file)){
                            // Decodes the chosen image through revitionImageSize with the limit
                            // 2560, then writes it as JPEG at quality 85.
                            Bitmap bitmap= ImageChooseUtil.getInstance().revitionImageSize(objects.get(9).toString(),2560);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            fos.flush();
                        }
                        files.add(file.getAbsolutePath());
                        temps.add(files);
                        // Item 8 stays true only once the file is written, and item 9 (the local
                        // path) is dropped before the types JSON is appended.
                        objects.set(8, true);
                        objects.remove(9);
                        String st=gson.toJson(getChooseType());
                        objects.add(st);
                        temps.add(objects);
                    }catch(Exception e){
                        // On any failure while writing, item 8 becomes false and the file list
                        // goes out empty, so registration still proceeds with the types but
                        // without an image.
                        objects.set(8, false);
                        objects.remove(9);
                        temps.add(files);
                        String st=gson.toJson(getChooseType());
                        objects.add(st);
                        temps.add(objects);
                    }
                    return temps;
                }
            });
        }else{
            Gson gson=new Gson();
            String st=gson.toJson(getChooseType());
            objects.remove(9);
            objects.add(st);
            // Without an image, the request goes straight through getData to the same handler.
            getData(flag, objects, true, mHandler);
        }
    }
    
    /**
     * Returns the wrappers whose own flag is set, in list order. When nothing is chosen the list
     * is empty, and Gson serialises it as "[]".
     */
    public List<AttData> getChooseType(){
        List<AttData> chooseList=new ArrayList<AttData>();
        for(int i=0;i<list.size();i++){
            if(list.get(i).isOwn()){
                chooseList.add(list.get(i));
            }
        } 
        return chooseList;
    }
}
