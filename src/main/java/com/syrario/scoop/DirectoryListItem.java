/*
 * Holds one row of the directory list: a thumbnail bitmap and a path, which is empty until set.
 */
package com.syrario.scoop;

import android.graphics.Bitmap;

public class DirectoryListItem {
	public Bitmap image;
	public String directory_path = "";
}
