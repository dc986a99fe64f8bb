/*
 * Feeds a channel grid from a NewsConfig list, one cell per entry showing its name. Removal takes
 * two steps: setRemove blanks the chosen cell while its entry stays in the list, then removeItem
 * deletes that entry and resets the marker. setShow can blank the last cell in the same way.
 */
package com.melberex.finance.m1010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.m1010.data.NewsConfig;

import java.util.List;

/**
 * 频道Adapter
 * 
 */
public class OtherChannelAdapter extends BaseAdapter {
	boolean isItemShow = true;
	/** TextView 频道内容 */
	private TextView textView;
	/** 要删除的position */
	public int remove_position = -1;
	public List<NewsConfig> newsList;
	private Context context;

	@Override
	public Object getItem(int position) {

		return getNewsConfig(position);
	}

	public OtherChannelAdapter(Context context, List<NewsConfig> newsList) {
		this.context = context;
		this.newsList = newsList;
	}

	@Override
	public int getCount() {
		return (newsList == null) ? 0 : newsList.size();
	}

	public NewsConfig getNewsConfig(int pos) {
		if (newsList == null || newsList.size() == 0) {
			return null;
		}
		// Only a null or empty list gives null; an out-of-range pos still reaches List.get and
		// throws.
		return newsList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call and convertView is not reused. textView is
		// reassigned each time, so it refers to the cell built last.
		View view = LayoutInflater.from(context).inflate(
				R.layout.m1010_subscribe_category_item, null);
		textView = (TextView) view
				.findViewById(R.id.text_item);
		NewsConfig news = getNewsConfig(position);
		textView.setText(news.getNews_name());

		// setShow does not refresh the grid, so a change to isItemShow appears on the next redraw.
		if (!isItemShow && position == newsList.size() - 1) {
			textView.setText("");
		}
		/** 在这里控制要删除哪个格子 */
		if (remove_position == position) {
			textView.setText("");
		}
		return view;
	}

	/** 添加频道列表 */
	public void addNews(NewsConfig news) {
		// newsList is the reference given to the constructor, so this also changes the caller's
		// list.
		newsList.add(news);
		notifyDataSetChanged();
	}

	/** 设置删除的position */
	public void setRemove(int position) {
		remove_position = position;
		notifyDataSetChanged();
	}

	/** 删除频道列表 */
	public void removeItem() {
		try {
			// remove(int) removes by index. With the marker at -1 or past the end it throws, and
			// the empty catch leaves both the list and the marker unchanged.
			newsList.remove(remove_position);
			remove_position = -1;
			notifyDataSetChanged();

		} catch (Exception localException) {
		}
	}

	public void setShow(boolean isShow) {
		isItemShow = isShow;
	}

}
