/*
 * Adapts MarketDataListItem objects to market_data_item rows that show icon, name, provider,
 * download date and price. Icons are requested from ImageLoader at construction, with each row's
 * position as task ID. onFinishRequest turns a finished file into a drawable, caches it by
 * position and paints the ImageView that getView last bound to that position. getView keeps the
 * position-to-view map current as rows are recycled, and ReleaseBitmap recycles the cached
 * downloaded bitmaps.
 */
package com.lanretix.ar.tenorin;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.ar.tenorin.util.ImageLoader;
import com.lanretix.ar.tenorin.util.Util;

import java.util.HashMap;
import java.util.List;

public class MarketDataListAdapter extends ArrayAdapter<MarketDataListItem> implements ImageLoader.HttpRequestFileListener{
	// xmlにあるid
	private static final int LAYOUT_ID = R.layout.market_data_item;
	private static final int ICON_IMAGEVIEW_ID = R.id.icon_imageview;
	private static final int PROVIDER_TEXTVIEW_ID = R.id.provider_textview;
	private static final int CONTENT_NAME_TEXTVIEW_ID = R.id.content_name_textview;
	private static final int DOWNLOAD_DATE_TEXTVIEW_ID = R.id.download_date_textview;
	private static final int COST_TEXTVIEW_ID = R.id.cost_textview;

	/**
	 * Downloaded icons keyed by list position.
	 */
	HashMap<Integer, DownloadItem> mIconCacheMap;
	LayoutInflater mInflater;
	/**
	 * The row ImageView currently showing each position, so a late download can update the visible
	 * row.
	 */
	private HashMap<Integer, ImageView> mIconView;
	private Context mContext;

	@Override
	public void onFinishRequest(String absoluteFilePath, String taskId) {

		// Decodes the downloaded file at absoluteFilePath into a drawable.
		Drawable icon = new BitmapDrawable(mContext.getResources(), absoluteFilePath);
		// The task ID is the position string passed in init; a non-numeric ID throws
		// NumberFormatException.
		int position = Integer.valueOf(taskId);

		boolean downloadFlg = true;
		DownloadItem downloadItem = new DownloadItem(icon, downloadFlg);
		mIconCacheMap.put(position, downloadItem);
		icon.setCallback(null);
		icon = downloadItem.getIconData();

		ImageView iconImageView = mIconView.get(position);
		// If no row shows this position yet, the icon waits in the cache for getView.
		if(iconImageView != null) {

			iconImageView.setImageDrawable(icon);
			icon.setCallback(null);
		}
	}
    /**
     * Wraps a cached icon; the flag marks icons whose bitmap this adapter may recycle.
     */
    private class DownloadItem {
    	boolean mDownloadIconFlg = false;
    	//ダウンロード済アイコンデータ
    	Drawable mIconData = null;

    	public DownloadItem(Drawable icon, boolean downloadFlg) {
    		mIconData = icon;
    		mDownloadIconFlg = downloadFlg;
    	}

    	public Drawable getIconData() {
    		return mIconData;
    	}

    	public void releaseBitmap() {

    		// Recycles the bitmap, skipping one already recycled, and drops the reference, so
    		// getView then shows no icon for this position.
    		if(this.mDownloadIconFlg == true) {
    			Bitmap tmpBmp = ((BitmapDrawable)mIconData).getBitmap();

        		if((tmpBmp != null) && (tmpBmp.isRecycled() == false)) {
        			tmpBmp.recycle();
        		}

    			mIconData = null;
    		}

    	}
    }

	/**
	 * Broadcasts the SHOW_DETAIL action with the row position under data_index, leaving the detail
	 * screen to a receiver of that action.
	 */
	class DetailClickListener implements View.OnClickListener{
		private int mPosition;
		public DetailClickListener(int position) {
			mPosition = position;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.lanretix.ar.tenorin.action.SHOW_DETAIL");
			intent.putExtra("data_index", mPosition);
			getContext().sendBroadcast(intent);
		}
	}
	public MarketDataListAdapter(Context context, MarketDataListItem[] objects) {
		// The second argument is a view ID where the base adapter expects a layout. getView is
		// overridden, so the base class never inflates with it.
		super(context, CONTENT_NAME_TEXTVIEW_ID, objects);
		init(context);
	}
	public MarketDataListAdapter(Context context, List<MarketDataListItem> objects) {
		super(context, CONTENT_NAME_TEXTVIEW_ID, objects);
		init(context);
	}
	public MarketDataListAdapter(Context context) {
		super(context, CONTENT_NAME_TEXTVIEW_ID);
		init(context);
	}
	private void init(Context context) {

		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIconCacheMap = new HashMap<Integer, DownloadItem>();
		mIconView = new HashMap<Integer, ImageView>();

		// Icons are requested only for items present at construction. The no-item constructor
		// requests none. Icons already on disk are cached at once.
		for (int i = 0; i < getCount(); i ++) {
			MarketDataListItem item = getItem(i);

			ImageLoader.setListener(MarketDataListAdapter.this);
			// Passes the position as the task ID, which onFinishRequest turns back into a
			// position.
			Drawable cachedIcon = ImageLoader.getImage(this.getContext(),
					"https://content-server.example/app3/contents/",
					String.format("%s/icon01.png", item.getContentId()),
					String.valueOf(i));
			if (cachedIcon != null) {
				mIconCacheMap.put(i, new DownloadItem(cachedIcon, true));
			}
		}

	}

	public void ReleaseBitmap() {
		DownloadItem item;

		// Cache keys are positions. This walks every cached entry, whatever its position.
		for (DownloadItem cached : mIconCacheMap.values()) {
			item = cached;
			// Null entries are skipped. Released entries stay in the map, holding no drawable.
			if(item != null) {
				item.releaseBitmap();
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/* convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る */
		if (null == convertView) {
			convertView = mInflater.inflate(LAYOUT_ID, null);
		}
		MarketDataListItem item = this.getItem(position);
		// A null item leaves the row as it was.
		if (item != null) {
			ImageView iconImageView = (ImageView)convertView.findViewById(ICON_IMAGEVIEW_ID);
			// Viewインスタンス保持 (a recycled row's view now shows this position)
			mIconView.values().remove(iconImageView);
			mIconView.put(position, iconImageView);
			DownloadItem iconItem = mIconCacheMap.get(position);
			// Clears a recycled image when this position has no icon yet.
			iconImageView.setImageDrawable(iconItem != null ? iconItem.getIconData() : null);

			// タイトル
			TextView contentNameTextView = (TextView)convertView.findViewById(CONTENT_NAME_TEXTVIEW_ID);
			// 提供元
			TextView providerTextView = (TextView)convertView.findViewById(PROVIDER_TEXTVIEW_ID);
			// ダウンロード日時
			TextView downloadDateTextView = (TextView)convertView.findViewById(DOWNLOAD_DATE_TEXTVIEW_ID);
			// 料金
			TextView costView = (TextView)convertView.findViewById(COST_TEXTVIEW_ID);

	    	// リソース取得
	    	Resources resources = getContext().getResources();

			contentNameTextView.setText(item.getContentName());


	    	// 提供元
	    	String providerTag = resources.getString(R.string.text_provider);
	    	providerTextView.setText(providerTag + item.getProvider());

			// ダウンロード日時
	    	String downloadDate = Util.getListDateFromW3C(getContext(), item.getDownloadDate());
	    	// Rows whose date Util.getListDateFromW3C returns as null hide the date line.
	    	if((downloadDate != null)) {
	    		String downloadDateTag = resources.getString(R.string.text_download_date);
	    		downloadDateTextView.setText(downloadDateTag + downloadDate);
	    		downloadDateTextView.setVisibility(View.VISIBLE);
	    	} else {
	    		downloadDateTextView.setVisibility(View.GONE);
	    	}

			// 料金
	    	if(item.getPrice() > 0) {
	    		// 金額
		    	String unit = resources.getString(R.string.text_cost_unit);
				costView.setText(String.valueOf(item.getPrice()) + " " + unit);
	    	} else {
	    		// 無料
		    	String free = resources.getString(R.string.text_cost_free);
				costView.setText(free);
	    	}


		}
		return convertView;
	}
	/**
	 * Compares IDs as integers, so 000123 matches 123. A non-numeric ID on either side ends the
	 * search with -1, even if a later item would match; -1 also means no match or an empty list.
	 */
	public int getContentPosition(String contentId) {
		int position = -1;
		for(int i = 0; i < getCount(); i ++) {
			MarketDataListItem item = this.getItem(i);
			try {
				int findId   = Integer.valueOf(contentId);
				int targetId = Integer.valueOf(item.getContentId());
				if(findId == targetId) {
					position = i;
					break;
				}
			} catch(NumberFormatException e) {
				position = -1;
				break;
			}
		}

		return position;
	}
}
