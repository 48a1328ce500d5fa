/*
 * Abstract list adapter that inflates a row layout, fills a holder object by reflection and leaves
 * the data binding to subclasses. On each getView call the layout id comes from getViewId; only
 * when no view is recycled is a new view inflated, given a fresh holder from getHold, filled by
 * getViewFromLayout and tagged with that holder. initView then runs for every call, new or
 * recycled. The context passed in must be a BaseActivity, because the constructor casts it.
 */
package com.solrolin.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Field;
import java.util.List;

public abstract class AdapterImpl<T> extends BaseAdapter {
    protected BaseActivity baseActivity;
    protected Context context;
    protected List<T> list;

    public abstract Object getHold();

    public abstract int getViewId(int position);

    public abstract void initView(View view, int position);

    public AdapterImpl(List<T> list, Context context) {
        this.list = list;
        this.context = context;
        // A context that is not a BaseActivity makes this cast throw ClassCastException;
        // getBackGroundIdFromString depends on it.
        this.baseActivity = (BaseActivity) context;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public T getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View tarView, ViewGroup parent) {
        // A recycled view is reused as it is, so the id chosen here only takes effect when a view
        // is inflated.
        int id = getViewId(position);
        if (tarView == null) {
            tarView = LayoutInflater.from(this.context).inflate(id, null);
            try {
                // Every inflated view gets its own holder; a null holder skips the binding and
                // leaves the view without a tag.
                Object hold = getHold();
                if (hold != null) {
                    getViewFromLayout(hold, tarView);
                    tarView.setTag(hold);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Runs on every call, so subclasses can read the holder back with getTag and bind the item
        // at this position.
        initView(tarView, position);
        return tarView;
    }

    /* Binds each field of the holder to the view found by tag or by id of the same name. */
    public void getViewFromLayout(Object hold, View tarView) throws IllegalAccessException, IllegalArgumentException {
        // Only the holder class's own declared fields are visited, not inherited ones, and a field
        // with no matching view keeps its value; a field whose type does not fit the found view
        // makes set throw IllegalArgumentException.
        for (Field field : hold.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            View tagView = tarView.findViewWithTag(field.getName());
            if (tagView != null) {
                field.set(hold, tagView);
            } else {
                View idView = tarView.findViewById(this.context.getResources().getIdentifier(field.getName(), "id", this.context.getPackageName()));
                if (idView != null) {
                    field.set(hold, idView);
                }
            }
        }
    }

    public int getBackGroundIdFromString(String name) {
        // Delegates to the activity, which looks up a drawable by name and returns 0 when none
        // exists.
        return this.baseActivity.getBackGroundIdFromString(name);
    }
}
