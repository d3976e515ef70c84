/*
 * Binds a list of scanned devices, each a map of strings, to rows of item_device and draws one row
 * highlighted. notifymDataSetChanged replaces the list and setSelectePos moves the highlight; both
 * redraw at once. getView reuses recycled rows through a ViewHolder kept in the view's tag.
 */
package com.ks.pl_wristband.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ks.pl_wristband.R;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the wristbands found by a scan. Each map holds "device_name" (null when the
 * advertisement carries no name), "device_address" and "device_RSSI".
 */
public class DeviceAdapter extends BaseAdapter {
	/**
	 * Held by reference, so a caller that changes the list in place must still call a notify
	 * method for the rows to follow.
	 */
	private List<HashMap<String, String>> data;
	private LayoutInflater inflater;
	private Context ctx;
	/**
	 * Row of the device being bound, drawn highlighted; -1 highlights none.
	 */
	private int selectePos = -1;

	public DeviceAdapter(List<HashMap<String, String>> data, Context ctx) {
		this.data = data;
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
	}

	public void setSelectePos(int selectePos) {
		this.selectePos = selectePos;
		notifyDataSetChanged();
	}

	/**
	 * Takes the new list, which may be another object than the one held, and redraws the rows.
	 */
	public void notifymDataSetChanged(List<HashMap<String, String>> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable id; the id is the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when no recycled view is given. A recycled one keeps its
		// holder in the tag, so the three findViewById calls run once per row view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_device, parent, false);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.item_device_name);
			holder.tv_address = (TextView) convertView.findViewById(R.id.item_device_address);
			holder.tv_rssi = (TextView) convertView.findViewById(R.id.item_device_rssi);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = data.get(position);
		String name = map.get("device_name");
		holder.tv_name.setText(name == null ? ctx.getString(R.string.device_item_unknown_name) : name);
		holder.tv_address.setText(map.get("device_address"));
		holder.tv_rssi.setText(ctx.getString(R.string.device_item_rssi, map.get("device_RSSI")));
		// The background is set on every bind, so a recycled row that was highlighted loses the
		// highlight when it shows another position.
		convertView.setBackgroundResource(position == selectePos ? R.color.device_item_selected : R.color.device_item_normal);
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_name;
		TextView tv_address;
		TextView tv_rssi;
	}
}
