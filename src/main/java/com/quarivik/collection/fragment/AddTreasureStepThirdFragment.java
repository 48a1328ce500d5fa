/*
 * Collects the sale terms on the last step of adding or editing a treasure (sale mode, price,
 * quantity and unit) and then submits the whole item. onShow reloads the attributes, photos, name,
 * contact and introduction from the fragment bundle, and prefills the fields when a "productdata"
 * entry marks an edit. The text watchers and the check-box listener keep the inputs in shape while
 * the user types. submit validates the fields and builds a positional argument list, which
 * CreateProductData reads back by index to make a local ProductData. It then starts the photo
 * upload and pops back to the product list.
 */
package com.quarivik.collection.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.AttData;
import com.quarivik.collection.data.ConfigureData;
import com.quarivik.collection.data.PhotoInfo;
import com.quarivik.collection.data.ProductData;
import com.google.gson.Gson;
import com.solrolin.framework.PatternUtil;
import com.solrolin.framework.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class AddTreasureStepThirdFragment extends CollectionBaseFragment {
    private TextView protocol;
    private EditText price;
    private EditText num;
    private EditText num_unit;
    private CheckBox checkBox;
    private CheckBox priceBox;
    private CheckBox bargainingBox;
    /**
     * Attribute rows from earlier steps; type 1 rows become the category id and name, and the rows
     * from the first type 2 onward are sent as JSON.
     */
    private List<AttData> attList = new ArrayList<>();
    private String name;
    private String contact;
    private String intruduction;
    /**
     * Photos to submit; submit removes unchanged remote photos from this list in edit mode, so
     * onShow must refill it before each use.
     */
    private List<PhotoInfo> photoList = new ArrayList<>();

    @Override
    protected void initView() {
        // The price field starts disabled; only checking priceBox enables it.
        super.initView();
        protocol = (TextView) getView(R.id.protocol);
        protocol.setText(getResources().getString(R.string.add_protocol));
        checkBox = (CheckBox) getView(R.id.checkBox);
        priceBox = (CheckBox) getView(R.id.pricecheckBox);
        bargainingBox = (CheckBox) getView(R.id.bargainingcheckBox);
        checkBox.setOnCheckedChangeListener(new TreasureCheckClickListener());
        priceBox.setOnCheckedChangeListener(new TreasureCheckClickListener());
        bargainingBox.setOnCheckedChangeListener(new TreasureCheckClickListener());
        price = (EditText) getView(R.id.price);
        num = (EditText) getView(R.id.num);
        num_unit = (EditText) getView(R.id.num_unit);
        // The right title button finishes the flow; any exception thrown inside submit becomes an
        // edit-failed or add-failed toast, chosen by whether "productdata" is present.
        righttv.setText(getResources().getString(R.string.finish));
        righttv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    submit();
                } catch (Exception e) {
                    e.printStackTrace();
                    baseactivity.showToast(getBundle().getSerializable("productdata") != null
                            ? R.string.edit_fail_toast : R.string.add_fail_toast);
                }
            }
        });
        price.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Each setText below fires this watcher again, so a fix is applied one step per
                // pass until the text is stable.
                String num = price.getText().toString();
                num = num.trim();
                if (".".equals(num)) {
                    price.setText("");
                } else if (num.startsWith(".") || num.startsWith("0")) {
                    num = num.substring(1);
                    price.setText(num);
                } else {
                    // 判断小数
                    String[] split = num.split("\\.");
                    // Accepts up to 8 integer digits and at most 2 decimals as they stand.
                    if (split.length == 0 || (split.length == 1 && split[0].length() <= 8)) {

                    } else if (split.length == 2 && split[0].length() <= 8 && split[1].length() <= 2) {
                        if (num.endsWith(".")) {
                            num = num.substring(0, num.length() - 1);
                            price.setText(num);
                            price.setSelection(num.length());
                        }
                    } else {
                        // 非法
                        if (split.length > 2) {
                            String p_prefix = split[0];
                            String p_suffix = split[1];
                            num = p_prefix + "." + p_suffix;
                            price.setText(num);
                        } else {
                            // Too many digits: truncates to 8 integer and 2 decimal digits, e.g.
                            // "12.345" becomes "12.34" and "123456789" becomes "12345678", then
                            // puts the cursor at the end.
                            StringBuffer ok = new StringBuffer();
                            for (int i = 0; i <= 1 || i <= split.length; i++) {
                                if (split.length > i) {
                                    if (ok.length() > 0) {
                                        ok.append(".");
                                    }
                                    String temp = split[i];
                                    if (i == 0) {
                                        if (temp.length() > 8) {
                                            ok.append(temp.substring(0, 8));
                                        } else {
                                            ok.append(temp);
                                        }
                                    } else {
                                        if (temp.length() > 2) {
                                            ok.append(temp.substring(0, 2));
                                        } else {
                                            ok.append(temp);
                                        }
                                    }
                                }
                            }
                            price.setText(ok);
                            price.setSelection(ok.length());
                        }
                        return;
                    }
                }
            }
        });
        // Pads the price to two decimals when the field loses focus.
        price.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    priceFormat();
                }
            }
        });
        num.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Drops one leading '0' per pass, and setText triggers the watcher again, so "007"
                // turns into "07" and then "7".
                String st = s.toString();
                if (st.length() > 0) {
                    if (st.charAt(0) == '0') {
                        st = st.substring(1, st.length());
                        num.setText(st);
                        num.setSelection(st.length());
                    }
                }

                // Pasted newlines are removed by joining the lines, which keeps the quantity on a
                // single line.
                String[] temp = s.toString().split("\n");
                if (temp.length > 1) {
                    String sst = "";
                    for (int i = 0; i < temp.length; i++) {
                        sst += temp[i];
                    }
                    num.setText(sst);
                    num.setSelection(sst.length());
                }
            }
        });
        price.setEnabled(false);
        Util.setEditTextNoEnter(num_unit);
    }


    /**
     * Pads a non-empty price to two decimals: "5" becomes "5.00", and both "5." and "5.0" become
     * "5.00". "5.5" is left as is.
     */
    public void priceFormat() {
        String st = price.getText().toString();
        if (st.length() > 0) {
            if (st.indexOf(".") == -1) {
                // 没有小数点
                st = st + ".00";
                price.setText(st);
                price.setSelection(st.length());
            } else {
                if (st.endsWith(".0")) {
                    st = st + "0";
                    price.setText(st);
                    price.setSelection(st.length());
                } else if (st.endsWith(".")) {
                    st = st + "00";
                    price.setText(st);
                    price.setSelection(st.length());
                }
            }
        }
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_treasure_step_third;
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);
        // The bundle must hold the "data" and "photo" lists; both are reloaded each time the
        // fragment is shown.
        attList.clear();
        attList.addAll((List<AttData>) getBundle().getSerializable("data"));
        photoList.clear();
        photoList.addAll((Collection<? extends PhotoInfo>) getBundle().getSerializable("photo"));
        name = getBundle().getString("name");
        contact = getBundle().getString("contact");
        intruduction = getBundle().getString("intruduction");
        if (getBundle().getSerializable("productdata") != null) {
            ProductData pdata = (ProductData) getBundle().getSerializable("productdata");
            // The price is set before the boxes are checked, and checking checkBox or
            // bargainingBox through the listener clears it again, so only the fixed-price mode
            // keeps a prefilled price.
            price.setText(pdata.getPrice());
            // issale "0" maps to checkBox, "1" to priceBox, and anything else to bargainingBox,
            // which mirrors the 0/1/2 codes that submit sends.
            if (pdata.getIssale().equals("0")) {
                checkBox.setChecked(true);
            } else if (pdata.getIssale().equals("1")) {
                priceBox.setChecked(true);
            } else {
                bargainingBox.setChecked(true);
            }
            num_unit.setText(pdata.getUnit());
            num.setText(pdata.getNum());
        }
        num.requestFocus();
    }

    @Override
    public int getTitleId() {
        return R.string.add_title_third;
    }

    public void submit() throws Exception {
        // A price is required only in fixed-price mode; the quantity and the unit are always
        // required.
        if (priceBox.isChecked() && PatternUtil.replaceBlank(price.getText().toString()).equals("")) {
            baseactivity.showToast(R.string.add_have_no_price_toast);
            return;
        }
        if (PatternUtil.replaceBlank(num.getText().toString()).equals("")) {
            baseactivity.showToast(R.string.add_have_no_num_toast);
            return;
        }
        if (PatternUtil.replaceBlank(num_unit.getText().toString()).equals("")) {
            baseactivity.showToast(R.string.add_have_no_num_unit_toast);
            return;
        }
        // The price is padded before it is read into the argument list.
        priceFormat();
        // Positional arguments: 0 user id, 1 name, 2 type ids, 3 type names, 4 introduction, 5
        // sale mode, 6 price, 7 quantity, 8 unit, 9 attribute JSON, 10 contact; edits add 11
        // new-photo flag, 12 deleted image ids, 13 product id. CreateProductData reads these
        // indices, so the order must be kept.
        List<Object> objects = new ArrayList<>();
        objects.add(getBaseApplication().getUserData().getId());
        objects.add(name);
        String typeId = "";
        String typeName = "";
        // Joins the ids and names of type 1 attributes with commas, e.g. ids 3 and 7 give "3,7,".
        // The trailing comma is cut off below.
        for (int i = 0; i < attList.size(); i++) {
            if (attList.get(i).getType() == 1) {
                typeId += attList.get(i).getId() + ",";
                typeName += attList.get(i).getName() + ",";
            }
        }
        typeId = typeId.substring(0, typeId.length() - 1);
        typeName = typeName.substring(0, typeName.length() - 1);
        objects.add(typeId);
        objects.add(typeName);
        objects.add(intruduction);
        if (checkBox.isChecked()) {
            objects.add(0);
        } else if (priceBox.isChecked()) {
            objects.add(1);
        } else {
            objects.add(2);
        }
        objects.add(price.getText().toString());
        objects.add(num.getText().toString());
        objects.add(num_unit.getText().toString());
        // Index of the first type 2 attribute, or -1 when there is none; this local shadows the
        // num field.
        int num = -1;
        for (int i = 0; i < attList.size(); i++) {
            if (attList.get(i).getType() == 2) {
                num = i;
                break;
            }
        }
        List<AttData> tempList;
        Gson gson = new Gson();
        String st;
        if (num != -1) {
            // Every attribute from that index to the end is serialized; with no type 2 attribute,
            // "[]" is sent.
            tempList = attList.subList(num, attList.size());
            st = gson.toJson(tempList);
        } else {
            tempList = new ArrayList<>();
            st = gson.toJson(tempList);
        }
        objects.add(st);
        objects.add(contact);
        // The request flag passed to uploadPhoto; an edit replaces it with 1039.
        int flag = 1008;
        // Snapshot of all photos made before the edit branch prunes photoList, used for the local
        // ProductData and the first photo's URL.
        List<PhotoInfo> photoTempList = new ArrayList<>();
        for (int i = 0; i < photoList.size(); i++) {
            photoTempList.add(photoList.get(i));
        }
        String id = null;
        if (getBundle().getSerializable("productdata") != null) {
            ProductData pdata = (ProductData) getBundle().getSerializable("productdata");
            List<PhotoInfo> imageList = new ArrayList<>();
            for (int i = 0; i < photoList.size(); i++) {
                // A remote photo ("http" prefix) with zero rotation needs no upload. A rotated
                // remote photo stays in photoList to be uploaded again, and the image id at the
                // same index is queued for deletion, so photoList and getImageids must line up by
                // index.
                if (photoList.get(i).getUrl().startsWith("http") && photoList.get(i).getRotion() == 0) {
                    imageList.add(photoList.get(i));

                } else if (photoList.get(i).getUrl().startsWith("http") && photoList.get(i).getRotion() != 0) {
                    pdata.getDeListIds().add(pdata.getImageids().get(i));
                }
            }
            photoList.removeAll(imageList);
            // True when any local or rotated photo is still left to upload.
            if (photoList.size() > 0) {
                objects.add(true);
            } else {
                objects.add(false);
            }
            objects.add(pdata.getDeListIds());
            objects.add(pdata.getId());
            id = pdata.getId();
            flag = 1039;
        }

        List<String> temps = new ArrayList<>();
        temps.add(AddTreasureStepSecondFragment.class.getName());
        temps.add(AddTreasureStepFirstFragment.class.getName());
        temps.add(AddTreasureStepThirdFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putString("id", getUserid());
        // The bundle carries a locally built ProductData under "isAdd" for the product screen.
        bundle.putSerializable("isAdd", CreateProductData(id, objects, tempList, photoTempList));
        getMainActivity().uploadPhoto(objects, flag, photoList, photoTempList.get(0).getUrl());
        baseactivity.popToPreWithList(MainPageFragment.class, ProductFragment.class, bundle, temps);
    }

    /**
     * Rebuilds a ProductData from the positional argument list that submit assembles, plus the
     * attribute rows and photos, without any server response.
     */
    public ProductData CreateProductData(String id, List<Object> objects, List<AttData> list, List<PhotoInfo> photoList) {
        ProductData tempdata = new ProductData();
        tempdata.setUserid(getUserid());
        tempdata.setuName(getBaseApplication().getUserData().getName());
        tempdata.setUserUrl(getBaseApplication().getUserData().getImage());
        tempdata.setName((String) objects.get(1));
        tempdata.setContent((String) objects.get(4));
        tempdata.setId(id);
        // The sale mode is stored as an Integer at index 5 and turned into the string form that
        // onShow compares against.
        tempdata.setIssale((Integer) objects.get(5) + "");
        tempdata.setNum((String) objects.get(7));
        tempdata.setPrice((String) objects.get(6));
        tempdata.setContact((String) objects.get(10));
        tempdata.setUnit((String) objects.get(8));
        List<ConfigureData> temps = new ArrayList<>();
        // Each attribute row becomes a name/value configuration entry, using its content as the
        // value.
        for (int i = 0; i < list.size(); i++) {
            ConfigureData data = new ConfigureData();
            data.setName(list.get(i).getName());
            data.setValue(list.get(i).getContent());
            temps.add(data);
        }
        List<Integer> levels = new ArrayList<>();
        // Starts with three level entries, all zero.
        for (int i = 0; i < 3; i++) {
            levels.add(0);
        }
        tempdata.setLevel(levels);
        tempdata.setCon_configure(temps);
        List<HashMap<String, Integer>> infos = new ArrayList<>();
        List<String> images = new ArrayList<>();
        for (int i = 0; i < photoList.size(); i++) {
            PhotoInfo info = photoList.get(i);
            HashMap<String, Integer> map = new HashMap<>();
            // Width and height come from elements 0 and 1 of the photo's info array.
            map.put("width", info.getInfo()[0]);
            map.put("height", info.getInfo()[1]);
            infos.add(map);
            images.add(info.getUrl());
        }
        tempdata.setUserid(getUserid());
        tempdata.setUserUrl(getBaseApplication().getUserData().getImage());
        tempdata.setuName(getBaseApplication().getUserData().getName());
        tempdata.setInfos(infos);
        tempdata.setImages(images);
        return tempdata;
    }

    /**
     * Makes the three sale-mode boxes mutually exclusive and keeps at least one of them checked.
     */
    class TreasureCheckClickListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Checking one box unchecks the other two. Those unchecks call back into this
                // listener with arg1 false while the new box is already checked, so they re-check
                // nothing.
                if (arg1) {
                    if (arg0 == priceBox) {
                        price.setEnabled(true);
                        checkBox.setChecked(false);
                        bargainingBox.setChecked(false);
                        showKey(price);
                    } else if (arg0 == checkBox) {
                        // The free and bargaining modes disable and clear the price.
                        price.setEnabled(false);
                        priceBox.setChecked(false);
                        bargainingBox.setChecked(false);
                        price.setText("");
                    } else {
                        price.setEnabled(false);
                        priceBox.setChecked(false);
                        checkBox.setChecked(false);
                        price.setText("");
                    }
                } else {
                    // Unchecking the last checked box falls back to checkBox, so one mode is
                    // always selected.
                    if (arg0 == priceBox) {
                        if (!checkBox.isChecked() && !bargainingBox.isChecked()) {
                            checkBox.setChecked(true);
                        }
                    } else if (arg0 == checkBox) {
                        if (!priceBox.isChecked() && !bargainingBox.isChecked()) {
                            checkBox.setChecked(true);
                        }
                    } else {
                        if (!checkBox.isChecked() && !priceBox.isChecked()) {
                            checkBox.setChecked(true);
                        }
                    }
                }
        }
    }

    private void showKey(final EditText edit) {
        // 延迟弹出软键盘
        baseactivity.getHandler().postDelayed(new Runnable() {
            public void run() {
                edit.requestFocus();
                edit.setFocusable(true);
                edit.setFocusableInTouchMode(true);
                InputMethodManager inputManager = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edit, 0);
            }
        }, 200);
    }
}
