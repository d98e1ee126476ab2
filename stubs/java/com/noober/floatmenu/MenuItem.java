// Stand-in for the popup-menu library the app uses: one entry of a FloatMenu.
package com.noober.floatmenu;

public class MenuItem
{
	private String item;
	private int itemResId = 0;
	private int itemActionId;

	public String getItem()
	{
		return item;
	}

	public MenuItem setItem(String item)
	{
		this.item = item;
		return this;
	}

	public int getItemResId()
	{
		return itemResId;
	}

	/** Icon drawable shown left of the text; 0 for none. */
	public MenuItem setItemResId(int itemResId)
	{
		this.itemResId = itemResId;
		return this;
	}

	public int getItemActionId()
	{
		return itemActionId;
	}

	public MenuItem setItemActionId(int itemActionId)
	{
		this.itemActionId = itemActionId;
		return this;
	}
}
