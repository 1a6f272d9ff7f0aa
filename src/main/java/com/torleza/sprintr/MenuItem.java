/*
 * Pairs a menu title with an int icon value.
 */
package com.torleza.sprintr;

public class MenuItem {
	public String title;
	public int icon;
	
	public MenuItem(String title, int icon)
	{
		this.title = title;
		this.icon = icon;
	}
}
