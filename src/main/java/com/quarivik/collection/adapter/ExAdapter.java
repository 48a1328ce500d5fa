/*
 * Feeds an ExpandableListView with museum rooms grouped under titles, inflating each group row and
 * room row once and then reusing it through a holder kept as the view's tag. Group and child
 * counts come straight from two parallel lists, so child needs one inner list per group title, in
 * the same order. Group rows show an up or down arrow from the expanded state, and room rows show
 * a name and a count.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.MuseumData;

import java.util.List;

/**
 * Rooms of a museum: one group per title, its rooms as children. In the owner's museum the first
 * child of the first group is the "new room" entry, which shows no count. Both lists are kept by
 * reference, so a caller may refill them and call notifyDataSetChanged.
 */
public class ExAdapter extends BaseExpandableListAdapter {
	private List<String> group;
	/**
	 * child.get(i) holds the rooms of group.get(i); a title with no inner list makes
	 * getChildrenCount throw.
	 */
	private List<List<MuseumData>> child;
	private Context context;
	private boolean isOwn;

	public ExAdapter(List<String> group, List<List<MuseumData>> child, Context context, boolean isOwn) {
		this.group = group;
		this.child = child;
		this.context = context;
		this.isOwn = isOwn;
	}

	/**
	 * Returns the live outer list, so changes made through it show after notifyDataSetChanged.
	 */
	public List<List<MuseumData>> getChild() {
		return child;
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return child.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public MuseumData getChild(int groupPosition, int childPosition) {
		return child.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, not stable ones, so a child id repeats across groups; for
		// example, the first room of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * The group view's tag is its Holder: the fragments flip holder.arrows on a group click.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Holder holder;
		// A reused row already carries its Holder as tag, so findViewById runs only once per
		// inflated row.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_ex_group, parent, false);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.ex_group_name);
			holder.arrows = (ImageView) convertView.findViewById(R.id.ex_group_arrows);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.name.setText(getGroup(groupPosition));
		// The arrow is set on every bind, not only on inflation, because a reused row may come
		// from a group in the other state.
		holder.arrows.setImageResource(isExpanded ? R.drawable.arrows_up : R.drawable.arrows_down);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ChildHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_ex_child, parent, false);
			holder = new ChildHolder();
			holder.name = (TextView) convertView.findViewById(R.id.ex_child_name);
			holder.num = (TextView) convertView.findViewById(R.id.ex_child_num);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		MuseumData data = getChild(groupPosition, childPosition);
		holder.name.setText(data.getName());
		// The count is blanked explicitly rather than left alone, because a reused row may still
		// show the count of another room.
		if (isOwn && groupPosition == 0 && childPosition == 0) {
			holder.num.setText("");
		} else {
			holder.num.setText(data.getNum());
		}
		return convertView;
	}

	/**
	 * Rooms must be selectable, or the list never calls the fragments' child click listener.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Public, with a public arrows field, so code outside this package can cast a group view's tag
	 * and change its arrow.
	 */
	public static class Holder {
		TextView name;
		public ImageView arrows;
	}

	static class ChildHolder {
		TextView name, num;
	}
}
