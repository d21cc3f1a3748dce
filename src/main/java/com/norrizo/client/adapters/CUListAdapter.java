/*
 * Lists CuData entries with their name, IP, MAC and version in cu_list_item rows. getView inflates
 * a row only when no recycled view is given, and caches its four TextViews in a CuItemHolder
 * stored as the view's tag. A recycled view reuses its holder. updateList swaps in a copy of a new
 * list and refreshes the list view.
 */
package com.norrizo.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrizo.client.R;
import com.norrizo.data.CuData;

import java.util.ArrayList;

public class CUListAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private ArrayList<CuData> mCUlist;
	private Context mContext;

	public CUListAdapter(Context context,ArrayList<CuData> cuList){
		mContext = context;
		// The constructor keeps the caller's list by reference, unlike updateList, which clones
		// it.
		mCUlist = cuList;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return mCUlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mCUlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the row position, so it does not follow an entry when the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		CuItemHolder holder = null;

		if (convertView == null) {
			view = mLayoutInflater.inflate(R.layout.cu_list_item, parent, false);

			holder = new CuItemHolder();
			holder.nameText = (TextView) view.findViewById(R.id.cuListItemName);
			holder.ipText = (TextView) view.findViewById(R.id.cuListItemIP);
			holder.macText = (TextView) view.findViewById(R.id.cuListItemMac);
			holder.versionText = (TextView) view.findViewById(R.id.cuListItemVersion);

			view.setTag(holder);

		}
		else {
			view = convertView;
			holder = (CuItemHolder) view.getTag();
		}

		CuData itemData = mCUlist.get(position);

		holder.update(itemData);

		return view;

	}

	public void updateList(ArrayList<CuData> list){
		// Cloning keeps later changes to the caller's list from reaching the adapter without a
		// refresh. The copy is shallow, so the CuData objects are shared.
		mCUlist = (ArrayList<CuData>) list.clone();
		notifyDataSetChanged();
	}

	public class CuItemHolder{

		TextView nameText,ipText,macText,versionText;


		/**
		 * The holder's four TextViews are filled from this entry's fields.
		 */
		public void update(CuData item){
			nameText.setText(item.name);
			ipText.setText(item.CUIP);
			macText.setText(item.mac);
			versionText.setText(item.CUVersion);
		}

	}

}
