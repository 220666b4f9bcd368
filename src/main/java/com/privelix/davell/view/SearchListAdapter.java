/*
 * Adapts a list of DeviceInfo entries into rows showing each device's name and MAC. A tap on a
 * row's add icon becomes a Message to the supplied Handler, carrying that row's position and MAC.
 * The list is kept by reference rather than copied, so the rows reflect what the caller's list
 * holds when they are built.
 */
package com.privelix.davell.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privelix.davell.DeviceInfo;
import com.privelix.davell.R;

import java.util.ArrayList;
import java.util.Map;

public class SearchListAdapter extends BaseAdapter {
	private Context context;
	ArrayList<DeviceInfo> list;
	private ArrayList<Map<String, Object>> arrayTitles;  
	private Handler handler;
	private static final String TAG  = "SearchListAdapter";
	public SearchListAdapter (Context context,ArrayList<DeviceInfo> list ,  Handler handler){
		this.context = context;
		this.list = list;
		this.handler = handler;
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



	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView, so each returned
			// view gets its own freshly bound text, listener and tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.search_list_item, null);
			DeviceInfo item = list.get(position);
			TextView textView_name = (TextView) convertView.findViewById(R.id.textView_name);
			textView_name.setText(item.getName());
			TextView textView_mac = (TextView) convertView.findViewById(R.id.textView_mac);
			textView_mac.setText(item.getMac());
			
			ImageView imageView_add = (ImageView)convertView.findViewById(R.id.imageView_search_add);
			imageView_add.setOnClickListener(onSearchAddClickListener);
			// The position is stored as a tag so that the one shared listener can tell which row
			// was tapped.
			imageView_add.setTag(position);
			return convertView;
	}

	
	private View.OnClickListener onSearchAddClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Recovers the row index from the tag set in getView; for example, a tag of 3 selects
			// list entry 3.
			final int position = Integer.parseInt(v.getTag().toString());
			
			final DeviceInfo item = list.get(position);
			
			// The message sets no what code, so receivers must read the bundle keys "position" and
			// "mac".
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			bundle.putString("mac", item.getMac());
			message.setData(bundle);
			handler.sendMessage(message);
		}
	};
}
