/*
 * Adds pull-up loading to a SwipeRefreshLayout around a ListView. When the list shows its last
 * item and the finger has moved up by at least the touch slop, a footer view is added and the
 * OnLoadListener is called. Touch positions come from dispatchTouchEvent, and both a finger lift
 * and each scroll callback can start a load. isLoading blocks further loads until the caller
 * passes false to setLoading, which hides the footer and clears the recorded positions;
 * setListView must run before setLoading.
 */
package com.seldevo.weloan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

@SuppressLint("InflateParams")
public class RefreshLayout extends SwipeRefreshLayout implements OnScrollListener {

	private ListView listView;
	private OnLoadListener onLoadListener;
	
	private boolean isLoading = false;
	private View listViewFooter;
	
	private int touchSlop;
	private int yLast;
	private int yDown;
	
	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		//为判断滑动距离，touchSlop为滑动的最小距离，小于这个距离系统不认为你是滑动
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		
		//上拉加载时显示的底部视图
		listViewFooter = LayoutInflater.from(context).inflate(R.layout.listview_footer, null, false);
	}
	
	public RefreshLayout(Context context) {
		this(context, null);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	public void setListView(ListView listView, BaseAdapter adapter) {
		this.listView = listView;
		// Adding a footer before setAdapter makes the list wrap the adapter in a
		// HeaderViewListAdapter, so the footer can be added and removed later. It is removed
		// straight away so nothing shows until a load starts.
		if (this.listView.getFooterViewsCount() == 0) {
			this.listView.addFooterView(listViewFooter);
		}
		this.listView.setAdapter(adapter);
		this.listView.removeFooterView(listViewFooter);
		
		this.listView.setOnScrollListener(this);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			yDown = (int) ev.getRawY();
			// A tap without a move is no pull-up.
			yLast = yDown;
			break;
		case MotionEvent.ACTION_MOVE:
			yLast = (int) ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			if (canLoad()) {
				loadData();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean canLoad() {
		return isBottom() && !isLoading && isPullUp();
	}
	
	private void loadData() {
		if (onLoadListener != null) {
			// Set before the callback so scroll events during the load cannot start a second one.
			setLoading(true);
			onLoadListener.onload();
		}
	}
	
	public void setLoading(boolean loading) {
		isLoading = loading;
		if (isLoading && this.listView.getFooterViewsCount() == 0) {
			this.listView.addFooterView(listViewFooter);
		} else if (!isLoading) {
			if (listView.getAdapter() instanceof HeaderViewListAdapter) {
				this.listView.removeFooterView(listViewFooter);
			} else {
				listViewFooter.setVisibility(View.GONE);
			}
			// With a positive slop, zeroed positions make isPullUp false until a new touch, so
			// onScroll right after a load does not start another.
			yDown = 0;
			yLast = 0;
		}
	}
	
	public void setOnLoadingListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}
	
	/**
	 * 监听是否滑动到底部
	 */
	private boolean isBottom() {
		if (this.listView != null && this.listView.getAdapter() != null) {
			if (this.listView.getLastVisiblePosition() == (this.listView.getAdapter().getCount() - 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断是否是上拉动作
	 */
	private boolean isPullUp() {
		// Screen y grows downward, so a finger moving up leaves yDown above yLast. For example,
		// with a slop of 16, down at 900 and last at 870 give 30, which counts as a pull-up.
		return (yDown - yLast) >= touchSlop;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Lets a fling that reaches the bottom after the finger lifts still start a load, using
		// the last recorded positions.
		if (canLoad()) {
			loadData();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	public interface OnLoadListener {
		public void onload();
	}
	
}
