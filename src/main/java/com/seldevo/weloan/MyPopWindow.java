/*
 * Popup window inflated from activity_popwindow that spans the full width, wraps its content's
 * height and can take focus. The caller's single click listener is attached to the take-photo,
 * choose-album and cancel items, so it must tell them apart by view id.
 */
package com.seldevo.weloan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 自定义PopupWindow
 */
public class MyPopWindow extends PopupWindow {
	private View mainView;

	/**
	 * Inflating with a null parent is intended here, since the popup's content has no parent view.
	 */
	@SuppressLint("InflateParams")
	public MyPopWindow(final Activity context, View.OnClickListener itemClick) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainView = inflater.inflate(R.layout.activity_popwindow, null);
		setContentView(mainView);

		setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);// 设置弹出窗口的宽

		setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);// 设置弹出窗口的高

		setFocusable(true);// 设置弹出窗体可获取焦点

		// The popup's background is a plain colour drawable.
		ColorDrawable d = new ColorDrawable(0xb0000000);
		// 设置背景颜色
		this.setBackgroundDrawable(d);

		TextView takePhoto = (TextView) mainView.findViewById(R.id.take_photo);
		takePhoto.setOnClickListener(itemClick);

		TextView chooseAbulm = (TextView) mainView.findViewById(R.id.choose_abulm);
		chooseAbulm.setOnClickListener(itemClick);

		TextView cancle = (TextView) mainView.findViewById(R.id.cancle);
		cancle.setOnClickListener(itemClick);
	}

}
