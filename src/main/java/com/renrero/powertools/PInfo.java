/*
 * Plain holder of one entry's names, icon, description, font and icon sizes, and checked flag.
 */
package com.renrero.powertools;

import android.graphics.drawable.Drawable;

public class PInfo {
    String appname = "";
    Drawable icon;
	String descr = "";
	
    String pname = "";
    int font_type;
    int fontsize;
    int icon_size;
	boolean checked;
	
	void setChecked(boolean in) {
		checked = in;
	}
	
	void setDescription(String msg) {
		descr = msg;
	}
	
}
