/*
 * A popup for picking a picture source. The caller's listener receives clicks from the take-photo
 * and pick-photo buttons and has to tell them apart by view id, while the cancel button only
 * dismisses the popup. The window spans the full width over a translucent dark background, takes
 * focus, and closes when a touch is released above the visible panel.
 */
package com.melberex.finance.mxxxx.widget;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.melberex.finance.R;

public class SelectPicturePopup extends PopupWindow{
	private View contentView;
	private Button takePhotoButton, pickPhotoButton, cancelButton;

	@SuppressWarnings("deprecation")
	public SelectPicturePopup(AppCompatActivity activity, View.OnClickListener lstn) {
		super(activity);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popwindow_select_picture, null);
		takePhotoButton = (Button) contentView
				.findViewById(R.id.btn_take_photo);
		pickPhotoButton = (Button) contentView
				.findViewById(R.id.btn_pick_photo);
		cancelButton = (Button) contentView
				.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Both photo buttons share the caller's listener, and this code does not dismiss the popup
		// when they are clicked.
		pickPhotoButton.setOnClickListener(lstn);
		takePhotoButton.setOnClickListener(lstn);

 

		// 设置弹出窗体的View
		this.setContentView(contentView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可获取焦点
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.PopupAnimation);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// contentView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		contentView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// pop_layout's top is read on each event, in the same coordinates as the event's
				// y. A touch released with a smaller y, on the dimmed area above the panel,
				// dismisses the popup.
				int height = contentView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						SelectPicturePopup.this.dismiss();
					}
				}
				// Every touch on the content view is consumed, including touches inside the panel.
				return true;
			}
		});

	}
}
