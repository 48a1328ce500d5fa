/*
 * Second step of adding or editing a treasure: name, introduction, contact, up to two type
 * attributes and extra configuration rows. Picks made in SelectAttDataFragment come back through
 * enter(), which fills firstData or secondData or adds a row to add_att_lay. checkAtt then
 * rebuilds confiuerList as the union of the chosen types' configures and drops rows no chosen type
 * supports. onShow takes photos and, when editing, fills the form once from product data. Next
 * validates the form and packs every value into a bundle for the third step. It also stores the
 * contact in shared preferences, which prefill it next time.
 */
package com.quarivik.collection.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.AttData;
import com.quarivik.collection.data.ConfigureData;
import com.quarivik.collection.data.PhotoInfo;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.data.TypeData;
import com.solrolin.framework.PatternUtil;
import com.solrolin.framework.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddTreasureStepSecondFragment extends CollectionBaseFragment {

	private View firstLayout;
	private View secondLayout;
	private EditText edit_name;
	private EditText edit_intruduction;
	private List<TypeData> typeList;
	private List<AttData> list, confiuerList;
	private AttData firstData, secondData;
	private LinearLayout add_att_lay, all_layout;
	private ArrayList<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
	/**
	 * isFouc is reset to true on hide and cleared by enter(). isFirst makes setViewFromProductData
	 * fill the form only once, and only while no pick has come back since the last hide.
	 */
	private boolean isFouc = true, isFirst = true;
	private ScrollView scrollView;
	private View hintLayout;
	private EditText contact;
	private boolean firstInView=true;
	
	SharedPreferences mySharedPreferences;

	@Override
	protected void initView() {
		super.initView();
		confiuerList = new ArrayList<AttData>();
		firstLayout = getView(R.id.firstLay);
		hintLayout = getView(R.id.hintLayout);
		all_layout = (LinearLayout) getView(R.id.all_layout);
		secondLayout = getView(R.id.secondLay);
		edit_name = (EditText) getView(R.id.edit_name);
		edit_intruduction = (EditText) getView(R.id.edit_intruduction);
		scrollView = (ScrollView) getView(R.id.scrollview);
		contact = (EditText) getView(R.id.contact);
		righttv.setText(getString(R.string.next));
		mySharedPreferences = getActivity().getSharedPreferences("eeark", Activity.MODE_PRIVATE);  
		// Prefills the contact saved by the last successful Next.
		String contactValue = mySharedPreferences.getString("eeark_contact", ""); 
		contact.setText(contactValue);
		firstLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CreateTypeFragment(0);
			}
		});
		secondLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CreateTypeFragment(1);
			}
		});
		getView(R.id.att_lay).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CreateAttDataFragment();
			}
		});
		righttv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// replaceBlank strips whitespace, so a name of only spaces counts as missing.
				if (PatternUtil.replaceBlank(edit_name.getText().toString()).equals("")) {
					baseactivity.showToast(R.string.add_have_no_name_toast);
				} else if (firstData == null) {
					baseactivity.showToast(R.string.add_have_no_first_attribute_toast);
				} else {
					Bundle bundle = new Bundle();
					bundle.putSerializable("photo", photoList);
					List<AttData> attDatas = new ArrayList<AttData>();
					// The chosen types are sent as type 1 and the rows below as type 2.
					firstData.setType(1);
					attDatas.add(firstData);
					if (secondData != null) {
						secondData.setType(1);
						attDatas.add(secondData);
					}
					// The last child of add_att_lay is a fixed trailing view. Rows are inserted
					// before it, so every loop over rows stops at childCount - 1.
					for (int i = 0; i < add_att_lay.getChildCount() - 1; i++) {
						AttData data = new AttData();
						data.setType(2);
						data.setId((String) add_att_lay.getChildAt(i).getTag());
						EditText nameEditText = (EditText) add_att_lay.getChildAt(i).findViewById(R.id.edit);
						data.setName(nameEditText.getText().toString());
						EditText conEditText = (EditText) add_att_lay.getChildAt(i).findViewById(R.id.content);
						data.setContent(conEditText.getText().toString());
						// A row without an id tag is a custom one and needs both name and content.
						// A row with an id needs only content, since its name comes from the
						// configuration.
						if (data.getId() == null) {
							if (!PatternUtil.replaceBlank(nameEditText.getText().toString()).equals("")
									&& !PatternUtil.replaceBlank(conEditText.getText().toString()).equals("")) {
								attDatas.add(data);
							}
						} else {
							if (!PatternUtil.replaceBlank(conEditText.getText().toString()).equals("")) {
								attDatas.add(data);
							}
						}
					}
					bundle.putSerializable("data", (Serializable) attDatas);
					bundle.putString("name", edit_name.getText().toString());
					bundle.putString("intruduction", edit_intruduction.getText().toString());
					bundle.putString("contact", contact.getText().toString());
					
					SharedPreferences.Editor editor = mySharedPreferences.edit();
					editor.putString("eeark_contact", contact.getText().toString());
					// commit writes synchronously before the next fragment is added.
					editor.commit();
					
					if (getBundle().getSerializable("productdata") != null) {
						bundle.putSerializable("productdata", getBundle().getSerializable("productdata"));
					}
					baseactivity.add(AddTreasureStepThirdFragment.class, bundle);
				}

			}
		});

		Util.setEditTextNoEnter(edit_name);
		Util.setEditTextNoEnter(edit_intruduction);
		add_att_lay = (LinearLayout) getView(R.id.add_att_lay);
		typeList = new ArrayList<TypeData>();
		list = new ArrayList<AttData>();
		// list gets one AttData per TypeData, in the same order as typeList, so an index found in
		// list is used directly on typeList in checkAtt.
		if (list.size() == 0) {
			List<TypeData> temps = getBaseApplication().getList();
			for (int i = 0; i < temps.size(); i++) {
				AttData data = new AttData(temps.get(i));
				list.add(data);
			}
			typeList.addAll(temps);
		}
		// Keyboard focus goes to the name only for a new item; in edit mode the fields are filled
		// from product data instead.
		if (getBundle().getSerializable("productdata") == null) {
			nameEditGetFoucs();
		}
	}

	@Override
	public void hide() {
		super.hide();
		isFouc = true;
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_treasure_step_second;
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		
		if (getBundle().getStringArrayList("data") != null) {
			photoList.clear();
			// Replaces rather than appends, so returning from step one with a changed photo set
			// leaves no stale photos.
			photoList.addAll((ArrayList<PhotoInfo>) getBundle().getSerializable("data"));
		}
		if (getBundle().getSerializable("productdata") != null) {
			setViewFromProductData((ProductData) getBundle().getSerializable("productdata"));
		}
	}

	public void CreateAttDataFragment() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", (Serializable) confiuerList);
		bundle.putInt("type", 2);

		baseactivity.add(SelectAttDataFragment.class, bundle);
	}

	/**
	 * Asking for the second slot before a first type exists is redirected to slot 0. "select"
	 * carries the other slot's pick, secondData for slot 0 and firstData for slot 1.
	 */
	public void CreateTypeFragment(int index) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", (Serializable) list);
		if (index == 1 && firstData == null) {
			index = 0;
		}
		bundle.putInt("type", index);
		bundle.putSerializable("select", index == 0 ? secondData : firstData);
		baseactivity.add(SelectAttDataFragment.class, bundle);
	}

	@Override
	public int getTitleId() {
		return R.string.add_title_second;
	}

	public void checkAtt() {
		List<AttData> attList = new ArrayList<AttData>();
		if (firstData != null) {
			attList.add(firstData);
		}
		if (secondData != null) {
			attList.add(secondData);
		}

		// The rows and hint appear only when at least one type is chosen.
		if (firstData == null && secondData == null) {
			add_att_lay.setVisibility(View.GONE);
			hintLayout.setVisibility(View.GONE);
		} else {
			add_att_lay.setVisibility(View.VISIBLE);
			hintLayout.setVisibility(View.VISIBLE);
		}

		List<View> removeViews = new ArrayList<View>();

		// A row survives if its id is found among the configures of either chosen type. The
		// lookups use indexOf with probe objects holding only an id.
		for (int i = 0; i < add_att_lay.getChildCount() - 1; i++) {
			String id = (String) add_att_lay.getChildAt(i).getTag();
			boolean isHave = false;
			for (int j = 0; j < attList.size(); j++) {
				String attId = attList.get(j).getId();
				TypeData data = new TypeData();
				data.setId(attId);
				int num = typeList.indexOf(data);
				TypeData typeData = typeList.get(num);
				List<ConfigureData> cList = typeData.getConfigures();
				if (cList != null) {
					ConfigureData cData = new ConfigureData();
					cData.setId(id);
					int cNum = cList.indexOf(cData);
					if (cNum != -1) {
						isHave = true;
					}
				}
			}
			if (!isHave) {
				removeViews.add(add_att_lay.getChildAt(i));
			}
		}
		for (int i = 0; i < removeViews.size(); i++) {
			add_att_lay.removeView(removeViews.get(i));
		}
		// Rebuilt from scratch as the deduplicated union of both types' configures. A configure
		// shared by both types appears once.
		confiuerList.clear();
		if (firstData != null) {
			int num = list.indexOf(firstData);
			List<ConfigureData> configures = typeList.get(num).getConfigures();
			if (configures != null) {
				for (int j = 0; j < configures.size(); j++) {
					AttData data = new AttData(configures.get(j));
					if (confiuerList.indexOf(data) == -1) {
						confiuerList.add(data);
					}
				}
			}
		}
		if (secondData != null) {
			int num = list.indexOf(secondData);

			List<ConfigureData> configures = typeList.get(num).getConfigures();
			if (configures != null) {
				for (int j = 0; j < configures.size(); j++) {
					AttData data = new AttData(configures.get(j));
					int index = confiuerList.indexOf(data);
					if (index == -1) {
						confiuerList.add(data);
					}
				}
			}
		}
		// checkAtt builds new AttData objects, so each row copies its select and edit flags onto
		// the matching new object and retags its delete view. Deleting the row then clears select
		// on the object now held in confiuerList.
		for (int i = 0; i < add_att_lay.getChildCount() - 1; i++) {
			AttData data = (AttData) add_att_lay.getChildAt(i).findViewById(R.id.del).getTag();
			int index = confiuerList.indexOf(data);
			if (index != -1) {
				confiuerList.get(index).setSelect(data.isSelect());
				confiuerList.get(index).setEdit(data.isEdit());
				add_att_lay.getChildAt(i).findViewById(R.id.del).setTag(confiuerList.get(index));
			}
		}
	}

	public void changeData(int index) {
		if (index == 0) {
			TextView tv = (TextView) getView(R.id.edit_first_attribute);
			if (firstData == null) {
				tv.setText("");
			} else {
				tv.setText(firstData.getName());
			}
		} else if (index == 1) {
			TextView tv = (TextView) getView(R.id.edit_second_attribute);
			if (secondData == null) {
				tv.setText("");
			} else {
				tv.setText(secondData.getName());
			}
		}
		checkAtt();
	}

	/**
	 * Slots 0 and 1 set a type and run checkAtt through changeData. Any other index adds a
	 * configuration row. Clearing isFouc stops a later onShow from overwriting the user's picks.
	 */
	public void enter(int index, AttData attData) {
		isFouc = false;
		if (index == 0) {
			firstData = attData;
			changeData(index);
		} else if (index == 1) {
			secondData = attData;
			changeData(index);
		} else {
			if (attData != null) {
				if (attData.getType() != 1) {
					// An incoming pick without an id breaks out early, so custom rows are always
					// added. A pick whose id matches an existing row returns without adding.
					for (int i = 0; i < add_att_lay.getChildCount() - 1; i++) {
						AttData att = (AttData) add_att_lay.getChildAt(i).findViewById(R.id.del).getTag();
						if (attData.getId() == null) {
							break;
						}
						if (att.getId() != null) {
							if (att.getId().equals(attData.getId())) {
								return;
							}
						}
					}
					final View v = LayoutInflater.from(baseactivity).inflate(R.layout.view_addtreasure_att, null);
					final EditText nameEditText = (EditText) v.findViewById(R.id.edit);
					nameEditText.setText(attData.getName());
					// The id tag is what Next and checkAtt read back from each row.
					v.setTag(attData.getId());
					
					nameEditText.setEnabled(attData.isEdit());
					final EditText conEditText = (EditText) v.findViewById(R.id.content);
					Util.setEditTextNoEnter(conEditText);
					conEditText.setText(attData.getContent());
					// Editable (custom) rows get an empty name field with focus. Preset rows focus
					// the content field, but only in edit mode. The 200 ms delay lets the inflated
					// row be attached first.
					if(attData.isEdit()){
						nameEditText.setText("");
						nameEditText.setOnFocusChangeListener(new AddFocusChangeListener());
						baseactivity.getHandler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								nameEditText.requestFocus();
								nameEditText.setFocusable(true);
								nameEditText.setFocusableInTouchMode(true);
								InputMethodManager inputManager = (InputMethodManager) nameEditText.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
								inputManager.showSoftInput(nameEditText, 0);
							}
						}, 200);
						
					}else{
						
						conEditText.setOnFocusChangeListener(new AddFocusChangeListener());
						baseactivity.getHandler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if (getBundle().getSerializable("productdata") != null){
								conEditText.requestFocus();
								conEditText.setFocusable(true);
								conEditText.setFocusableInTouchMode(true);
								InputMethodManager inputManager = (InputMethodManager) conEditText.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
								inputManager.showSoftInput(conEditText, 0);
								}
							}
						}, 200);
					}
					View del = v.findViewById(R.id.del);
					del.setTag(attData);
					del.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Clearing select on the removed row's AttData lets the selection
							// screen show it as free again.
							add_att_lay.removeView(v);
							((AttData) view.getTag()).setSelect(false);
						}
					});
					// Inserts just before the trailing view, which keeps that view last.
					add_att_lay.addView(v, add_att_lay.getChildCount() - 1);
				}
			}
		}
	}

	public void setViewFromProductData(ProductData data) {
		if (isFouc && isFirst) {
			isFirst = false;
			edit_name.setText(data.getName());
			edit_name.setSelection(edit_name.getText().toString().length());
			edit_intruduction.setText(data.getContent());
			edit_intruduction.setSelection(edit_intruduction.getText().toString().length());
			contact.setText(data.getContact());
			contact.setSelection(contact.getText().toString().length());
			List<ConfigureData> type_content = data.getType_content();
			int num = 0;
			// At most the first two type ids that exist in list are entered, into slots 0 and 1.
			// Each enter runs checkAtt, so confiuerList is filled before the configure loop below
			// looks ids up in it.
			for (int i = 0; i < type_content.size(); i++) {
				AttData attData = new AttData();
				attData.setId(type_content.get(i).getId());
				int index = list.indexOf(attData);
				if (index != -1) {
					list.get(index).setSelect(true);
					if (num < 2) {
						enter(num, list.get(index));
						num++;
					} else {
						break;
					}
				}
			}
			List<ConfigureData> configureDatas = data.getCon_configure();
			firstInView=false;
			if (configureDatas != null) {
				for (int i = 0; i < configureDatas.size(); i++) {
					AttData attData = new AttData();
					attData.setId(configureDatas.get(i).getConid());
					int index = confiuerList.indexOf(attData);
					if (index != -1) {
						confiuerList.get(index).setSelect(true);
						confiuerList.get(index).setContent(configureDatas.get(i).getValue());
						confiuerList.get(index).setName(configureDatas.get(i).getName());
					
						enter(2, confiuerList.get(index));
					} else {
						// A configure with conid "51" that no chosen type offers is still added as
						// its own row with its saved value.
						if("51".equals(configureDatas.get(i).getConid())){
							AttData attData1 = new AttData(configureDatas.get(i));
							attData1.setContent(configureDatas.get(i).getValue());
							enter(2, attData1);
						}
				
					}
				
				}
			}
			firstInView=true;
		}
	}

	/**
	 * Focus and keyboard come after 200 ms. A further 200 ms later the scroll view resets to the
	 * top so the name field stays in view.
	 */
	public void nameEditGetFoucs() {
		baseactivity.getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				edit_name.requestFocus();
				edit_name.setFocusable(true);
				edit_name.setFocusableInTouchMode(true);
				InputMethodManager inputManager = (InputMethodManager) edit_name.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(edit_name, 0);
				scrollView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						scrollView.scrollTo(0, 0);
						
					}
				},200);
			}
		}, 200);
	}

	/**
	 * Scrolls by twice the last child's measured height minus the scroll view's height, floored at
	 * 0. Any exception falls back to scrolling 200 px.
	 */
	public static void scrollToBottom(final View scroll, final View inner) {
		Handler mHandler = new Handler();

		mHandler.post(new Runnable() {
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}

				int offset;
				try {
					int i = ((LinearLayout) inner).getChildCount();
					View childLastView =((LinearLayout) inner).getChildAt(i);
					offset =childLastView.getMeasuredHeight() - scroll.getHeight();
					if (offset < 0) {
						offset = 0;
					}
					scroll.scrollBy(0, offset*2);
				} catch (Exception e) {
					scroll.scrollBy(0, 200);
				}
			}
		});
	}

	/**
	 * When a row field gains focus, waits 200 ms and scrolls so the field is not hidden behind the
	 * keyboard.
	 */
	class AddFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(final View view, boolean hasFocus) {
			if (hasFocus) {
			
				scrollView.postDelayed(new Runnable() {

					@Override
					public void run() {
						int[] temp = new int[2];
						view.getLocationInWindow(temp);
						scrollToBottom(scrollView, all_layout);
					}
				}, 200);

			}
		}

	}
}
