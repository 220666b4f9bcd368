package com.privelix.davell.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privelix.davell.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the home list. Each row map holds device_lock (0/1), device_name, device_mac,
 * set_temp, room_temp, power (drawable id), DVType (0 general, 1 hybrid, 2 CB) and
 * device_state (drawable id). move() reorders the rows and hands the new order back.
 */
public class DragListAdapter extends BaseAdapter {
	private static final String[] TYPE_NAMES = {"", "Hybrid", "CB"};
	private Context context;
	private ArrayList<Map<String, Object>> list;
	private OnResultInterface onResult;

	public DragListAdapter(Context context, ArrayList<Map<String, Object>> list, OnResultInterface onResult) {
		this.context = context;
		// Kept by reference: the caller's list is the one reordered by move().
		this.list = list;
		this.onResult = onResult;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Moves the row at from to to, shifting the rows between, and passes the new order on.
	 */
	public void move(int from, int to) {
		if (from == to || from < 0 || to < 0 || from >= list.size() || to >= list.size()) {
			return;
		}
		list.add(to, list.remove(from));
		notifyDataSetChanged();
		onResult.saveResult(list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.drag_list_item, parent, false);
		}
		Map<String, Object> item = list.get(position);
		((ImageView) convertView.findViewById(R.id.device_state)).setImageResource((Integer) item.get("device_state"));
		((TextView) convertView.findViewById(R.id.device_name)).setText(String.valueOf(item.get("device_name")));
		((TextView) convertView.findViewById(R.id.device_mac)).setText(String.valueOf(item.get("device_mac")));
		((TextView) convertView.findViewById(R.id.set_temp)).setText(String.valueOf(item.get("set_temp")));
		((TextView) convertView.findViewById(R.id.room_temp)).setText(String.valueOf(item.get("room_temp")));
		((ImageView) convertView.findViewById(R.id.power)).setImageResource((Integer) item.get("power"));
		convertView.findViewById(R.id.device_lock).setVisibility(
				Integer.valueOf(1).equals(item.get("device_lock")) ? View.VISIBLE : View.GONE);
		int type = (Integer) item.get("DVType");
		TextView typeView = (TextView) convertView.findViewById(R.id.device_type);
		typeView.setText(type > 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "");
		typeView.setVisibility(typeView.length() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
