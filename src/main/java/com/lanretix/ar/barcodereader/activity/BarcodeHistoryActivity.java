/*
 * Loads the scan history into a list view through one adapter, lets rows be opened or, in edit
 * mode, deleted, and writes the adapter's list back to storage. A row's list position travels to
 * the result screen as its history index, so that screen can replace the same entry. The screen
 * and the adapter each keep their own edit flag, and switchMode flips both together. A delete
 * callback from the adapter hides the edit button once the list is empty.
 */
package com.lanretix.ar.barcodereader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretix.ar.barcodereader.R;
import com.lanretix.ar.barcodereader.barcode.BarcodeData;
import com.lanretix.ar.barcodereader.barcode.BarcodeReader;
import com.socdm.d.adgeneration.ADG;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the saved scan history. Tapping a row opens its result screen, and in edit mode each row
 * shows a delete button. Changes are written back in onPause, and the list is read again in
 * onResume, so a title the result screen saved shows and is kept.
 */
public class BarcodeHistoryActivity extends Activity {
	
	/**
	 * Created in onCreate. onResume and onPause both use it afterwards, so it must exist by then.
	 */
	private CustomAdapter mAdapter;
	private Button mButtonEdit;
	/**
	 * Screen-side edit flag. Only switchMode reads and flips it, and it chooses the button label,
	 * while the adapter keeps its own copy for the rows.
	 */
	private boolean mIsEditMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_history);
		
		ArrayList<BarcodeData> list;
		
		// Any exception from loading is logged and replaced by an empty list, so the adapter and
		// the edit button still get a list.
		try {
			list = BarcodeReader.History.load(this);
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<BarcodeData>();
		}
		
		// Resource id 0 is passed because getView inflates its own row layout instead of using the
		// ArrayAdapter default.
		mAdapter = new CustomAdapter(this, 0, list);
		mAdapter.setOnItemDeletedListener(new OnItemDeletedListener() {
			@Override
			public void onItemDeleted(CustomAdapter adapter) {
				// Runs after each delete. With the last row gone, the edit button disappears.
				mButtonEdit.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
			}
		});
		
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The position is sent as EXTRA_INDEX, which the result screen uses to replace the
				// stored entry at that same place when the pickup text changes.
				BarcodeData data = mAdapter.getItem(position);
				
				Intent intent = new Intent(getApplicationContext(), BarcodeResultActivity.class);
				intent.putExtra(BarcodeResultActivity.EXTRA_BARCODE_DATA, data);
				intent.putExtra(BarcodeResultActivity.EXTRA_INDEX, position);
				startActivity(intent);
			}
		});
		
		mButtonEdit = (Button) findViewById(R.id.button_edit);
		mButtonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchMode();
			}
		});
		// With no rows there is nothing to edit, so the button starts hidden.
		mButtonEdit.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
		
		// アドジェネレーションの広告タグ実装
		ADG adg = new ADG(this);
		adg.setLocationId("ADG_LOCATION_ID_HISTORY");
		adg.setAdFrameSize(ADG.AdFrameSize.SP);
		FrameLayout layoutAd = (FrameLayout) findViewById(R.id.layout_ad);
		layoutAd.addView(adg);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Reloading on resume picks up any entry the result screen appended or replaced. clear
			// and addAll change the list the adapter wraps, which is the same list getAllItems
			// hands to save.
			ArrayList<BarcodeData> list = BarcodeReader.History.load(this);
			mAdapter.clear();
			mAdapter.addAll(list);
		} catch (Exception e) {
			// On failure the rows already shown stay as they are.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Deletions reach storage here, before a result screen saves by position. The adapter
		// edits its list in place, so saving that list saves them.
		try {
			BarcodeReader.History.save(this, mAdapter.getAllItems());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void switchMode() {
		// The button label names the action of the next tap: Complete while editing, Edit
		// otherwise.
		mIsEditMode = !mIsEditMode;
		
		if (mIsEditMode) {
			mButtonEdit.setText(R.string.complete);
			mAdapter.setEditMode(true);
		} else {
			mButtonEdit.setText(R.string.edit);
			mAdapter.setEditMode(false);
		}
	}
	
	/**
	 * Keeps the list given at construction as mItems, so deletes through mItems and the
	 * ArrayAdapter's own clear and addAll act on one list.
	 */
	private class CustomAdapter extends ArrayAdapter<BarcodeData> {
		
		private List<BarcodeData> mItems;
		private SimpleDateFormat mSdf = 
				new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
		/**
		 * Built once and shown again on each delete.
		 */
		private Toast mToast;
		private boolean mIsEditMode = false;
		
		private OnItemDeletedListener mOnItemDeletedListener;
		
		public CustomAdapter(Context context, int resource,
				List<BarcodeData> objects) {
			super(context, resource, objects);
			
			mItems = objects;
			mToast = Toast.makeText(getApplicationContext(), R.string.message_deleted, Toast.LENGTH_SHORT);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A row is inflated, with its views cached in a ViewHolder tag, only when convertView
			// is null. Otherwise the cached holder is reused.
			ViewHolder holder = null;
			
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.list_item_barcode_history, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				
				holder.textScannedDate = (TextView) convertView.findViewById(R.id.text_scanned_date);
				holder.textPickupInfo = (TextView) convertView.findViewById(R.id.text_pickup_info);
				holder.textOriginText = (TextView) convertView.findViewById(R.id.text_origin_text);
				holder.buttonDelete = (Button) convertView.findViewById(R.id.button_delete);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			BarcodeData data = getItem(position);
			
			holder.textScannedDate.setText(mSdf.format(data.scannedDate));
			holder.textPickupInfo.setText(data.pickupInfo);
			holder.textOriginText.setText(data.originText);
			
			// Reset on every bind, because a recycled row may have been bound in the other mode.
			holder.buttonDelete.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
			// A fresh listener is set on each bind so the captured position matches the row this
			// recycled view now shows.
			holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Removes from the backing list directly. notifyDataSetChanged then rebinds
					// the rows, so every later row moves up one position. Storage sees the change
					// only in onPause.
					mItems.remove(position);
					notifyDataSetChanged();
					mToast.show();
					
					if (mOnItemDeletedListener != null) {
						mOnItemDeletedListener.onItemDeleted(CustomAdapter.this);
					}
				}
			});
			
			return convertView;
		}
		
		public void setEditMode(boolean enabled) {
			mIsEditMode = enabled;
			// Rebinds the visible rows so their delete buttons show or hide at once.
			notifyDataSetChanged();
		}
		
		public void setOnItemDeletedListener(OnItemDeletedListener l) {
			mOnItemDeletedListener = l;
		}
		
		/**
		 * Returns the live backing list, not a copy, so saving it stores the rows as they are now
		 * shown.
		 */
		public List<BarcodeData> getAllItems() {
			return mItems;
		}
		
		private class ViewHolder {
			public TextView textScannedDate;
			public TextView textPickupInfo;
			public TextView textOriginText;
			public Button buttonDelete;
		}
		
	}
	
	/**
	 * Receives the adapter so the listener can read the new row count.
	 */
	public interface OnItemDeletedListener {
		public void onItemDeleted(CustomAdapter adapter);
	}

}
