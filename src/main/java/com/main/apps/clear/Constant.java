/*
 * Integer keys naming a first page, second page and layout id.
 */
package com.main.apps.clear;

public class Constant {

	public static final int KEY_FIRSTPAGE = 1;
	public static final int KEY_SECONDPAGE = 2;
	
	public static final int KEY_LAYOUT_ID = 3;
}
