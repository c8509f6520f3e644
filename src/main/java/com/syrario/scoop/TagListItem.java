/*
 * Holds a tag's id and text, and compares two tags by their text in String.compareTo order.
 */
package com.syrario.scoop;

import java.util.Comparator;

public class TagListItem implements Comparator<TagListItem> {
	public long id;
	public String text;

	public TagListItem() { ; }


	@Override
	public int compare(TagListItem tag1, TagListItem tag2) {
		String s1 = tag1.text;
		String s2 = tag2.text;
		return s1.compareTo(s2);
	}

}
