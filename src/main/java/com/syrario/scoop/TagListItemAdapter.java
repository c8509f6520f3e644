/*
 * Adapter that shows each TagListItem's text in a row built from the tag_listview layout.
 */
package com.syrario.scoop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class TagListItemAdapter extends ArrayAdapter<TagListItem> {

	private LayoutInflater mInflater;

	public TagListItemAdapter(Context context, int rid, List<TagListItem> list) {
		super(context, rid, list);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View contentview, ViewGroup parent) {
		TagListItem item = getItem(position);
		// A new view is inflated on every call and contentview is never reused, so every row that
		// is shown gets a freshly inflated layout.
		View view = mInflater.inflate(R.layout.tag_listview, null );

		TextView ListItemText = (TextView)view.findViewById(R.id.tagText);
		ListItemText.setText(item.text);

		return view;
	}
}
