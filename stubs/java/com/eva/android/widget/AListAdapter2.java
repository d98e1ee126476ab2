// Stand-in for the UI helper library the app uses: a list adapter over an ArrayList.
package com.eva.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class AListAdapter2<T> extends BaseAdapter
{
	protected Activity context;
	protected LayoutInflater layoutInflater;
	protected ArrayList<T> listData;
	/** Layout of a row, -1 when rows are built otherwise. */
	protected int itemResId;

	public AListAdapter2(Activity context, int itemResId)
	{
		this.context = context;
		this.itemResId = itemResId;
		this.layoutInflater = LayoutInflater.from(context);
		this.listData = createListData();
	}

	protected abstract ArrayList<T> createListData();

	public ArrayList<T> getListData()
	{
		return listData;
	}

	public void setListData(ArrayList<T> listData)
	{
		this.listData = listData;
	}

	public boolean checkIndexValid(int index)
	{
		return listData != null && index >= 0 && index < listData.size();
	}

	public void removeItem(int index)
	{
		if (checkIndexValid(index))
		{
			listData.remove(index);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return listData == null ? 0 : listData.size();
	}

	/** The row's element, null for an index out of range. */
	@Override
	public T getItem(int position)
	{
		return checkIndexValid(position) ? listData.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
