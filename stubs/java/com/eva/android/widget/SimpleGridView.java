// Stand-in for the UI helper library the app uses: a grid of cells (icon and text) from the
// app's layouts; a tap on a cell runs the cell's action.
package com.eva.android.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Inflates the given grid layout into itself, finds the GridView by id and backs it with an
 * adapter holding listDatas itself; each cell reuses or inflates the item layout and sets its text
 * and icon through the given view ids. A tap hands the cell's view to the element's action when
 * there is one.
 */
public class SimpleGridView extends LinearLayout
{
	public static abstract class DefaultItemAction
	{
		private final Object ident;

		public DefaultItemAction(Object ident)
		{
			this.ident = ident;
		}

		public Object get__ident__()
		{
			return ident;
		}

		/** Runs on a tap; caller is the tapped cell's view. */
		public abstract void actionPerformed(Object caller);
	}

	public static class DefaultElementDTO
	{
		private final DefaultItemAction action;
		private final String text;
		private final Drawable icon;

		public DefaultElementDTO(DefaultItemAction action, String text, Drawable icon)
		{
			this.action = action;
			this.text = text;
			this.icon = icon;
		}

		public DefaultItemAction getAction()
		{
			return action;
		}

		public String getText()
		{
			return text;
		}

		public Drawable getIcon()
		{
			return icon;
		}

		/** The ident of the cell's action. */
		public Object get__ident__()
		{
			return action == null ? null : action.get__ident__();
		}
	}

	public static class DefaultListAdapter extends AListAdapter2<DefaultElementDTO>
	{
		protected int maingridviewitem_text_view_id;
		protected int maingridviewitem_image_view_id;

		public DefaultListAdapter(Activity context, int maingridviewitem_layout_res_id
				, int maingridviewitem_text_view_id, int maingridviewitem_image_view_id)
		{
			super(context, maingridviewitem_layout_res_id);
			this.maingridviewitem_text_view_id = maingridviewitem_text_view_id;
			this.maingridviewitem_image_view_id = maingridviewitem_image_view_id;
		}

		@Override
		protected ArrayList<DefaultElementDTO> createListData()
		{
			return new ArrayList<DefaultElementDTO>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = layoutInflater.inflate(itemResId, null);
			DefaultElementDTO e = listData.get(position);
			((TextView) convertView.findViewById(maingridviewitem_text_view_id)).setText(e.getText());
			((ImageView) convertView.findViewById(maingridviewitem_image_view_id)).setImageDrawable(e.getIcon());
			return convertView;
		}
	}

	private final GridView gridview;

	public SimpleGridView(Activity context, int gridLayoutResId, int gridViewId, int itemLayoutResId
			, int itemTextViewId, int itemImageViewId, ArrayList<DefaultElementDTO> listDatas)
	{
		super(context);
		LayoutInflater.from(context).inflate(gridLayoutResId, this, true);
		gridview = (GridView) findViewById(gridViewId);
		final DefaultListAdapter adapter = createListAdapter(context, itemLayoutResId, itemTextViewId, itemImageViewId, listDatas);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				DefaultElementDTO e = adapter.getItem(position);
				if (e != null && e.getAction() != null)
					e.getAction().actionPerformed(view);
			}
		});
	}

	protected DefaultListAdapter createListAdapter(Activity context, int maingridviewitem_layout_res_id
			, int maingridviewitem_text_view_id, int maingridviewitem_image_view_id, ArrayList<DefaultElementDTO> listDatas)
	{
		DefaultListAdapter adapter = new DefaultListAdapter(context, maingridviewitem_layout_res_id
				, maingridviewitem_text_view_id, maingridviewitem_image_view_id);
		adapter.setListData(listDatas);
		return adapter;
	}

	public GridView getGridview()
	{
		return gridview;
	}
}
