/*
 * Plain mutable row data: a check flag plus title and summary text, all in public fields.
 */
package com.prisanex.textreader;

class CheckableItem {
	public boolean checked;
	public String title;
	public String summary;
}
