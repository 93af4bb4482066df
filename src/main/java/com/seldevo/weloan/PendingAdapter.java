/*
 * Binds each row of a list to a map of strings: for each position it copies the value under each
 * key in paramNames into the TextView whose id sits at the same index in viewIds. The row's toIden
 * button opens WXIdenActivity with that row's "money" value and then finishes the host, so context
 * must be an Activity and the two arrays must be parallel.
 */
package com.seldevo.weloan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class PendingAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap<String, String>> listData;
	private int resource;
	private String[] paramNames;
	private int[] viewIds;
	private LayoutInflater inflater;

	public PendingAdapter(Context context,
			List<HashMap<String, String>> listData, int resource,
			String[] paramNames, int[] viewIds) {
		this.context = context;
		this.listData = listData;
		this.resource = resource;
		this.paramNames = paramNames;
		this.viewIds = viewIds;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		if (convertView == null) {
			// A recycled row is reused as is; every field and the listener are set again below, so
			// no old values remain.
			convertView = inflater.inflate(resource, null);
		}
		// Stays "0" only when paramNames has no "money" key; if the key exists but the row lacks
		// it, get returns null instead.
		String money = "0";
		for (int i = 0; i < paramNames.length; i++) {
			TextView textView = (TextView) convertView
					.findViewById(viewIds[i]);
			textView.setText(listData.get(position).get(paramNames[i]));
			if ("money".equals(paramNames[i])) {
				money = listData.get(position).get(paramNames[i]);
			}
		}
		Button button = (Button) convertView.findViewById(R.id.toIden);
		// A final copy captured per bind, and the listener is replaced on each bind, so a recycled
		// row's button uses its current row's amount.
		final String fmoney = money;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, WXIdenActivity.class);
				intent.putExtra("credit", fmoney);
				// The "from" value is 1 here, sent alongside the row's credit amount.
				intent.putExtra("from", 1);
				context.startActivity(intent);
				((Activity) context).finish();
			}
		});
		return convertView;
	}
}
