/*
 * Feeds DirectoryListItem rows to a ListView. For each position it inflates directory_listview and
 * fills the row's thumbnail image and path text from the item at that position.
 */
package com.syrario.scoop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DirectoryListItemAdapter extends ArrayAdapter<DirectoryListItem> {
	private LayoutInflater mInflater;
 
	public DirectoryListItemAdapter(Context context, int rid, List<DirectoryListItem> list) {
		super(context, rid, list);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
 
	@Override
	public View getView(int position, View contentview, ViewGroup parent){
		DirectoryListItem item = getItem(position);
		View view = mInflater.inflate(R.layout.directory_listview, null);
 
		//ImageView
		ImageView Thumbnail_image = (ImageView) view.findViewById(R.id.thumbnail_image);
		// A null bitmap leaves the thumbnail empty.
		Thumbnail_image.setImageBitmap(item.image);
 
		TextView directory_path = (TextView) view.findViewById(R.id.video_file_path);
		directory_path.setText(item.directory_path);
 
		return(view);
	}
}
