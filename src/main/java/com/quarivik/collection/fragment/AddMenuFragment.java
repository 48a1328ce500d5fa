/*
 * Edits which menu categories the user owns and their order, then saves them. Two modes are
 * toggled by the right button and held in the adapter's choose flag. Choose mode shows every entry
 * in list. Sort mode keeps the owned entries in list, parks the rest in nochooseList and enables
 * dragging. Saving turns the full set into JSON in display order and sends request 1027; getResult
 * then rewrites the application's TypeData list in that order, rebuilds the menu and returns to
 * MainPageFragment.
 */
package com.quarivik.collection.fragment;

import android.os.Message;
import android.view.View;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.AddMenuAdapter;
import com.quarivik.collection.data.AttData;
import com.quarivik.collection.data.TypeData;
import com.quarivik.collection.util.ToolUtil;
import com.google.gson.Gson;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class AddMenuFragment extends CollectionBaseFragment {

	private DragSortListView lv;
	private List<AttData> list;
	/**
	 * Snapshot sent with the save request and read again by getResult, so it must be filled before
	 * the reply arrives.
	 */
	private List<AttData> lastList;
	private List<AttData> chooseList;
	private List<AttData> alllist;
	private List<AttData> nochooseList;
	
	private AddMenuAdapter adapter;
	
	private DragSortListView.DropListener onDrop;
	private DragSortListView.DragScrollProfile ssProfile;

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_add_menu;
	}

	@Override
	protected void initView() {
		super.initView();
		lefttv.setText(getResources().getString(R.string.menu_save));
		lefttv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (lastList == null) {
					lastList = new ArrayList<AttData>();
				}else{
					lastList.clear();
				}
				// In choose mode list already holds every entry; in sort mode the non-owned ones
				// sit in nochooseList and go after the sorted owned ones.
				if (adapter.isChoose()) {
					lastList.addAll(list);
				}else{
					lastList.addAll(list);
					lastList.addAll(nochooseList);
				}
				List<Object> objects = new ArrayList<Object>();
				Gson gson = new Gson();
				String st = gson.toJson(lastList);
				objects.add(getBaseApplication().getUserData().getId());
				objects.add(st);
				getData(1027, objects, true);
			}
		});
		righttv.setText(getResources().getString(R.string.menu_sort));
		righttv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				change(adapter.isChoose());
				if (!adapter.isChoose()) {
					righttv.setText(getResources().getString(R.string.menu_select));
				}else{
					righttv.setText(getResources().getString(R.string.menu_sort));
				}
				setTitleTv();
			}
		});
        lv = (DragSortListView) getView(R.id.list);
        list = new ArrayList<AttData>();
        chooseList = new ArrayList<AttData>();
        alllist = new ArrayList<AttData>();
        nochooseList = new ArrayList<AttData>();
        adapter = new AddMenuAdapter(list,baseactivity);
        onDrop = new DragSortListView.DropListener() {
			
			@Override
			public void drop(int from, int to) {
				// Moving from 4 to 1 removes the item at 4 and reinserts it at 1, shifting entries
				// 1 to 3 down by one.
				AttData item = (AttData) adapter.getItem(from);
				adapter.getList().remove(item);
				adapter.getList().add(to, item);
				adapter.notifyDataSetChanged();
			}
		};
		
		ssProfile = new DragSortListView.DragScrollProfile() {
			
			@Override
			public float getSpeed(float w, long t) {
				// Past 0.8 of the edge zone the speed is the item count times 1000, e.g. 20000 for
				// 20 items; below that it grows linearly, 5 at w 0.5.
				if(w > 0.8f){
					return ((float)adapter.getCount()) / 0.001f;
				}
				else{
					return 10.0f * w;
				}}
		};
		
		lv.setDropListener(onDrop);
		lv.setDragScrollProfile(ssProfile);
		lv.setAdapter(adapter);
		lv.setDragEnabled(false);		    
	
	}


	/**
	 * isChoose is the adapter's current mode, so true switches to sort mode and false back to
	 * choose mode; the adapter flag is flipped at the end.
	 */
	public void change(boolean isChoose){
		if (isChoose) {
			// switch to sort mode: only owned items stay in the list, in draggable order
			chooseList.clear();
			nochooseList.clear();
			for (int i = 0; i < list.size(); i++) {
				if (!list.get(i).isOwn()) {
					nochooseList.add(list.get(i));
				}
			}
			chooseList.addAll(ToolUtil.CreateAttList(list));
			list.clear();
			list.addAll(chooseList);
			lv.setDragEnabled(true);
		}else{
			lv.setDragEnabled(false);
			// Returning from sort mode puts the non-owned entries after the owned ones, keeping
			// the owned ones in their dragged order.
			list.addAll(nochooseList);
		}
		adapter.setChoose(isChoose == true? false : true);
		adapter.notifyDataSetChanged();
	}
	
	
	@Override
	public int getTitleId() {
		int i = R.string.menu_add;
		// Before initView creates the adapter, the bundle's "add" flag decides: true gives
		// menu_add, false the sort title.
		if (adapter == null) {
			if (!getBundle().getBoolean("add")) {
				i = R.string.menu_sort_title;
			}
		}else{
			if(!adapter.isChoose()){
				i = R.string.menu_sort_title;
			}
		}
		return i;
	}
	
	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
		List<TypeData> temps = getBaseApplication().getList();
		List<TypeData> tempsList = new ArrayList<TypeData>();
		for (int i = 0; i < lastList.size(); i++) {
			TypeData temp = new TypeData();
			temp.setId(lastList.get(i).getId());
			// Each saved entry is found by indexOf with a TypeData holding only its id; owned
			// entries get their position as hot, so the saved order becomes their ranking.
			int num = temps.indexOf(temp);
			TypeData tempdata = temps.get(num);
			tempdata.setOwn(lastList.get(i).isOwn());
			if(tempdata.isOwn()){
				tempdata.setHot(i);
			}
			tempsList.add(tempdata);

		}
		getBaseApplication().setList(tempsList);
		getMainActivity().initMenuFromAttData();
		baseactivity.popToClass(MainPageFragment.class,null);
	}

	@Override
	public void onShow() {
		super.onShow();
		list.clear();
		alllist.clear();
		nochooseList.clear();
		alllist.addAll((List<AttData>) getBundle().getSerializable("data"));
		list.addAll(alllist);
		adapter.notifyDataSetChanged();
		baseactivity.setTarViewHidden(true);
		boolean isAdd = getBundle().getBoolean("add");
		// change gets the inverse of "add": true stays in choose mode with list unchanged, since
		// nochooseList was just cleared, and false enters sort mode.
		change(isAdd == true?false : true);
		if (isAdd) {
			righttv.setText(getResources().getString(R.string.menu_sort));
		}else{
			righttv.setText(getResources().getString(R.string.menu_select));
		}
		setTitleTv();
	}

}
