/*
 * First step of adding or editing a treasure, where the user builds the photo list shown in a
 * grid. When a ProductData arrives in the bundle, its images are loaded once as remote photos.
 * Later onShow calls instead merge a returned list of photo paths into the slots after those
 * remote photos, or copy back one photo's rotation. Next passes the photos and any product data,
 * carrying the pids of removed photos, to the second step. Back pops the second and third steps as
 * well.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.AddPhotoAdapter;
import com.quarivik.collection.data.PhotoInfo;
import com.quarivik.collection.data.ProductData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddTreasureStepFirstFragment extends CollectionBaseFragment {

    private GridView gridView;

    private AddPhotoAdapter adapter;

    private List<PhotoInfo> photoInfoList;

    private View deleteRoom;

    private ProductData pData;

    /**
     * Pids of photos removed through delPhoto. They reach the next step only when editing,
     * attached to pData.
     */
    private List<String> delList = new ArrayList<String>();
    
    /**
     * Set inside the image loop, so it becomes true only when the product has at least one image.
     * After that, onShow merges instead of reloading.
     */
    private boolean isFirstEdit=false;

    @Override
    protected void initView() {
        super.initView();
        photoInfoList = new ArrayList<PhotoInfo>();
        adapter = new AddPhotoAdapter(photoInfoList, baseactivity);
        gridView = (GridView) getView(R.id.addList);
        deleteRoom = getView(R.id.delete_room);
        deleteRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete control is visible only when product data was supplied, so pData is
                // set whenever it can be clicked.
                creteaEnterdialog(1037,pData.getId());
            }
        });
        gridView.setAdapter(adapter);
        righttv.setText(getResources().getString(R.string.next));
        righttv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	// An empty photo list blocks moving to the second step.
            	if(photoInfoList.size()==0){
            		baseactivity.showToast(getResources().getString(R.string.add_have_no_photo_toast));
            	}else{
            		 Bundle bundle = new Bundle();
            	        bundle.putSerializable("data", (Serializable) photoInfoList);
            	        if(pData!=null){
            	        	pData.setDeListIds(delList);
                	        bundle.putSerializable("productdata", pData);
            	        }
            	    	baseactivity.add(AddTreasureStepSecondFragment.class, bundle);
            	}
            }
        });
        lefttv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                removeFragment();
            }
        });
    }

    /**
     * Pops back to this fragment, removing the second and third step fragments listed by class
     * name.
     */
    public void removeFragment() {
        List<String> temps = new ArrayList<String>();
        temps.add(AddTreasureStepSecondFragment.class.getName());
        temps.add(AddTreasureStepThirdFragment.class.getName());
        baseactivity.popToPreWithList(temps);
    }


    @Override
    public boolean onKeyBack() {
        removeFragment();
        // Returning true marks the back key as handled, so it only triggers the pop.
        return true;
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_treasure_step_first;
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);
        if(getBundle().getSerializable("data")!=null){
            pData = (ProductData) getBundle().getSerializable("data");
            // Clearing the key means a later onShow does not re-read it, while pData keeps the
            // value in the field.
            getBundle().putSerializable("data", null);
            deleteRoom.setVisibility(View.VISIBLE);
        }else{
            deleteRoom.setVisibility(View.GONE);
        }
        if(!isFirstEdit&& pData!=null){
        	List<String> temps = pData.getImages();
        	for (int i = 0; i < temps.size(); i++) {
        		isFirstEdit=true;
                String url = temps.get(i);
                // Relative image paths get the site base prefix so every entry holds a full URL.
                if(!url.startsWith("http"))
                	url="http://www.treasure-site.example/"+url;
                PhotoInfo info = new PhotoInfo();
                info.setUrl(url);
                info.setIndex(i);
                // images, infos and imageids are read at the same index i, so the code treats them
                // as parallel lists.
                info.setInfo(new int[]{pData.getInfos().get(i).get("width"),pData.getInfos().get(i).get("height")});
                info.setPid(pData.getImageids().get(i));
                photoInfoList.add(info);
            }
        	adapter.notifyDataSetChanged();
        }else{
            List<String> photoStringList = getBundle().getStringArrayList("photoList");
            // The list is consumed once, so returning here again without a new selection takes the
            // rotation branch.
            getBundle().putStringArrayList("photoList", null);
            int selecteNum=0;
            // Counts the leading remote photos and stops at the first local one. For example,
            // reUrls [http…, http…, /sdcard/a] give 2.
            for (int i = 0; i < photoInfoList.size(); i++) {
            	if(photoInfoList.get(i).getReUrl().startsWith("http"))
            		selecteNum++;
            	else
            		break;
            }
            
            if (photoStringList != null) {
                for (int i = 0; i < photoStringList.size(); i++) {
                    // 照片编辑的时候
                    if (selecteNum+i < photoInfoList.size()) {
                        if (!photoInfoList.get(selecteNum+i).getReUrl().equals(photoStringList.get(i))) {
                            photoInfoList.get(selecteNum+i).setUrl(photoStringList.get(i));
                        }
                    } else {
                        PhotoInfo info = new PhotoInfo();
                        info.setUrl(photoStringList.get(i));
                        info.setIndex(i);
                        photoInfoList.add(info);
                    }
                    
                }

                // Trims the tail so the size equals remote count plus returned paths. For example,
                // 2 remote + 3 local with 2 returned paths removes one entry.
                if (photoInfoList.size() > photoStringList.size()+selecteNum) {
                    for (; photoInfoList.size() > photoStringList.size()+selecteNum;) {
                    	photoInfoList.remove(photoInfoList.size()-1);
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                // With no path list, the return came from a single-photo view, and its rotation is
                // applied to the photo at its stored index.
                PhotoInfo info = (PhotoInfo) getBundle().getSerializable("info");
                getBundle().putSerializable("info", null);
                if (info != null) {
                    photoInfoList.get(info.getIndex()).setRotion(info.getRotion());
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
	@Override
	public int getTitleId() {
		return R.string.add_title_first;
	}
	
	/**
	 * Photos with a non-empty pid already exist on the server, so their pid is queued for deletion
	 * before the entry is dropped.
	 */
	public void delPhoto(int index){
		PhotoInfo info=photoInfoList.get(index);
			if(!info.getPid().equals("")){
				delList.add(info.getPid());
			}
			photoInfoList.remove(index);
			adapter.notifyDataSetChanged();
	}

}
