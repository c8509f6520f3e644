/*
 * Plain mutable row record, filled from an inbox JSON entry or handed over by the search callback,
 * then read by ListItemAdapterClass, which also stores the cached thumbnail bitmap in it.
 */
package com.syrario.scoop;

import android.graphics.Bitmap;

/**
 * Item of list view
 */
public class ListItem{
	public int	id;
	public String	Title;
	public String	Summary;
	public String	Url;
	public String	FileFormat;
	public String	FileSize;
	public String	RefererUrl;
	public int	ReserveTableId;
	public String	ClickUrl;
	public String	Width;
	public String	Height;
	public String	Thumbnail;
	public String	Thumbnail_Url;
	public String	Thumbnail_Width;
	public String	Thumbnail_Height;
	public String   Restrictions;
	public Bitmap	Thumbnail_image;
	public Bitmap	image;
	public String   recordRawJsonStr;
	public String   inboxRecordHash;
}
