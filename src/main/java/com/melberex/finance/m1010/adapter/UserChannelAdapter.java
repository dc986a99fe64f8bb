/*
 * Feeds the user's channel grid from a NewsConfig list, with edit mode, reordering and two-step
 * removal. Each getView builds a cell whose look comes from shared flags: isEdited shows delete
 * icons, and position 0 is normally bold, disabled and without an icon. moveItem, setShow and
 * setRemove each mark one cell to be drawn blank. setEditMode, setShow and setLockFirst only
 * change a flag and do not refresh the grid.
 */
package com.melberex.finance.m1010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.m1010.data.NewsConfig;

import java.util.List;

/**
 * 栏目管理 GridView 的Adapter
 * 
 */
public class UserChannelAdapter extends BaseAdapter {
	/** 要删除的position */
	public int remove_position = -1;
	public List<NewsConfig> newsList;
	private Context context;

	@Override
	public Object getItem(int position) {

		return getNewsConfig(position);
	}
	/**
	 * Set by moveItem, with indexOfItem as the new position. getView uses it once to blank and
	 * select that cell, but while firstItemLock is true it stays set.
	 */
	private boolean isFirstItemSelected = false;
	private int indexOfItem;

	public UserChannelAdapter(Context context, List<NewsConfig> newsList) {
		this.context = context;
		this.newsList = newsList;
	}

	boolean isItemShow = true;
	private boolean isEdited = false;
	public void setEditMode(boolean edit){
		this.isEdited = edit;
	}

	@Override
	public int getCount() {
		return (newsList == null) ? 0 : newsList.size();
	}

	public NewsConfig getNewsConfig(int pos) {
		if (newsList == null || newsList.size() == 0) {
			return null;
		}
		return newsList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.m1010_subscribe_category_item, null);
		text_item = (TextView) view.findViewById(R.id.text_item);
		final ImageView deleteView = (ImageView) view
				.findViewById(R.id.icon_delete);
		NewsConfig news = getNewsConfig(position);

		text_item.setText(news.getNews_name());

		// Only the delete icon differs between modes; both branches set the same background.
		if (isEdited) {
			deleteView.setVisibility(View.VISIBLE);
			text_item.setBackgroundResource(R.drawable.melberex_gray);
		} else {
			deleteView.setVisibility(View.GONE);
			text_item.setBackgroundResource(R.drawable.melberex_gray);
		}

		// Overrides the edit-mode look for the first channel, whatever isEdited is.
		if (position == 0) {
			text_item.setBackgroundResource(R.drawable.melberex_gray);
			deleteView.setVisibility(View.GONE);
			text_item.getPaint().setFakeBoldText(true);
			text_item.setEnabled(false);
		}

		// The flag is cleared here, so only the first render of that position after a move shows
		// the blank, selected cell.
		if (isFirstItemSelected && position == indexOfItem && !firstItemLock) {

			text_item.setText("");
			text_item.setSelected(true);
			text_item.setEnabled(true);
			isFirstItemSelected = false;
		}

		if (!isItemShow && position == newsList.size() - 1) {
			text_item.setText("");
			text_item.setSelected(true);
			text_item.setEnabled(true);
		}
		/** 在这里控制要删除哪个格子 */
		if (remove_position == position) {
			text_item.setText("");
		}
		return view;
	}

	/** 添加频道列表 */
	public void addNews(NewsConfig news) {
		news.setChecked(true);
		newsList.add(news);
		notifyDataSetChanged();
	}

	TextView text_item;
	private boolean firstItemLock = false;

	/**
	 * Inserting before removing keeps oldPosition usable. Moving B from 1 to 3 in [A,B,C,D] adds
	 * at 4, giving [A,B,C,D,B], then removes index 1, giving [A,C,D,B]. Moving D from 3 to 1 adds
	 * at 1, giving [A,D,B,C,D], then removes the shifted original at 4.
	 */
	public void moveItem(int oldPosition, int newPosition) {
		indexOfItem = newPosition;
		NewsConfig news = getNewsConfig(oldPosition);
		if (oldPosition < newPosition) {
			newsList.add(newPosition + 1, news);
			newsList.remove(oldPosition);
		} else {
			newsList.add(newPosition, news);
			newsList.remove(oldPosition + 1);
		}
		isFirstItemSelected = true;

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
			// Removes by index. At -1 or out of range it throws, and the catch leaves the list and
			// the marker as they were.
			newsList.remove(remove_position);
			remove_position = -1;
			notifyDataSetChanged();

		} catch (Exception localException) {
		}
	}

	public void setShow(boolean isShow) {
		isItemShow = isShow;
	}

	/**
	 * While this is true, a pending move highlight is neither drawn nor cleared.
	 */
	public void setLockFirst(boolean lock) {
		firstItemLock = lock;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
