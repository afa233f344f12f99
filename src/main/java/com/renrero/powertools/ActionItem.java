/*
 * Plain data holder for one action entry, whose fields callers fill directly.
 */
package com.renrero.powertools;

public class ActionItem
{
	String s_description;
	String s_name;
	String s_display_name;
	String s_data1;
	String s_data2;
	String s_description2;
	int i_type;
	int i_icon;
	int index;
	int fontsize;
	int font_type;
}
