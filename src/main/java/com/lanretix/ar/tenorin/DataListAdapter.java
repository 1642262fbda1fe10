/*
 * Backs a list of content items, where each row shows an icon, a name, a provider, a download date
 * and set/play and delete buttons. init fills mIconCacheMap by list position. Preset items get a
 * bundled drawable, and other items ask ImageLoader for their icon, tagged with the position. When
 * a download finishes, onFinishRequest caches the decoded icon and pushes it into the ImageView
 * that getView last bound to that position through mIconView. Row buttons broadcast intents that
 * carry the row position as "data_index". ReleaseBitmap recycles the downloaded bitmaps once the
 * list is no longer shown.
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
import com.lanretix.ar.tenorin.util.Log;
import com.lanretix.ar.tenorin.util.SettingsManager;
import com.lanretix.ar.tenorin.util.Util;

import java.util.HashMap;
import java.util.List;

public class DataListAdapter extends ArrayAdapter<DataListItem> implements ImageLoader.HttpRequestFileListener {
	private static final int SET_DATA_BUTTON_ID		= R.id.set_data_button;
	private static final int PROVIDER_TEXTVIEW_ID	= R.id.provider_textview;
	private static final int LAYOUT_ID				= R.layout.datalist_item;
	private static final int CONTENT_NAME_TEXTVIEW_ID	= R.id.content_name_textview;
	private static final int REMOVE_DATA_BUTTON_ID	= R.id.datalist_remove;
	private static final int ICON_IMAGEVIEW_ID		= R.id.icon_imageview;
	private static final int DOWNLOAD_DATE_TEXTVIEW_ID = R.id.download_date_textview;
	
	/**
	 * Maps a list position to the ImageView now showing it, so an icon that arrives later lands on
	 * the right row; getView keeps each view under at most one position.
	 */
	private HashMap<Integer, ImageView> mIconView;
	LayoutInflater mInflater;
	/**
	 * Maps a list position to its icon; a missing position means no icon yet, and its row shows a
	 * blank image.
	 */
	HashMap<Integer, DownloadItem > mIconCacheMap;
	private Context mContext;
	
	/**
	 * The flag marks icons that came from a download, so only their bitmaps are recycled and
	 * bundled resource drawables are left alone.
	 */
	private class DownloadItem
	{
		boolean mDownloadIconFlg = false;
		Drawable mIconData 		  = null;

		public DownloadItem(Drawable iconData, boolean flg)
		{
			mIconData 	  = iconData;
			mDownloadIconFlg = flg;
		}

		public Drawable getIconData()
		{
			return mIconData;
		}

		/**
		 * Casts to BitmapDrawable, so any icon flagged as downloaded must be one; afterwards
		 * getIconData returns null for this entry.
		 */
		public void releaseBitmap()
		{
			if(mDownloadIconFlg == true){
				Bitmap tmpBmp = ((BitmapDrawable) mIconData).getBitmap();
				if ((tmpBmp != null) && (!tmpBmp.isRecycled()))
				{
					tmpBmp.recycle();
				}
				mIconData = null;
			}
		}
	}

	public DataListAdapter(Context context, DataListItem[] objects) {
		super(context, CONTENT_NAME_TEXTVIEW_ID, objects);
		this.init(context);
	}
	
	public DataListAdapter(Context context, List<DataListItem> list) {
		super(context, CONTENT_NAME_TEXTVIEW_ID, list);
		this.init(context);
	}

	public DataListAdapter(Context context) {
		super(context, CONTENT_NAME_TEXTVIEW_ID);
		this.init(context);
	}

	/**
	 * Called by ImageLoader when a file is ready; the tag is the position string sent from init,
	 * so tag "3" becomes key 3 and replaces any earlier entry. A non-numeric tag makes
	 * Integer.valueOf throw. If no row is bound yet, only the cache changes, and getView picks the
	 * icon up later.
	 */
	@Override
	public void onFinishRequest(String targetPath, String tag) {
		Drawable iconData = new BitmapDrawable(mContext.getResources(), targetPath);
		int key = Integer.valueOf(tag);
		DownloadItem d_item = new DownloadItem(iconData, true);
		mIconCacheMap.put(key, d_item);
		
		// Clearing the callback after setImageDrawable leaves the drawable with no reference back
		// to the ImageView.
		iconData.setCallback(null);
		iconData = d_item.getIconData();
		ImageView v = mIconView.get(key);

		if( v != null )
		{
			v.setImageDrawable(iconData);
			iconData.setCallback(null);
		}
	}

	private void init(Context context) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIconCacheMap = new HashMap<Integer, DownloadItem>();
		mContext = context;
		Resources res = context.getResources();
		mIconView = new HashMap<Integer, ImageView>();
		
		// Runs after super() has stored the items, so getCount sees them. Preset icons and icons
		// already on disk are cached at once. Other items start a download tagged with their
		// position, and their cache entry is filled in onFinishRequest.
		for (int i = 0; i < this.getCount(); i++) {
			DataListItem item = getItem(i);

			if (item.isPreset()) {
				// Falls back to the border drawable when the preset one is null; the false flag
				// keeps ReleaseBitmap from recycling a shared resource.
				Drawable iconData = res.getDrawable(R.drawable.preset);
				boolean downloadFlg = false;
				if( iconData == null )
				{
					iconData = res.getDrawable(R.drawable.thumbnail_border);
				}
				DownloadItem d_item = new DownloadItem(iconData, downloadFlg);
				mIconCacheMap.put(i, d_item);
				iconData.setCallback(null);
			} else  {
				// The position string is the tag that onFinishRequest parses back into the cache
				// key.
				ImageLoader.setListener(this);
				Drawable cachedIcon = ImageLoader.getImage(getContext(), 
						"https://assets.example/catalog/contents/", 
						String.format("%s/icon01.png", item.getContentId()), 
						String.valueOf(i));
				// A non-null result means the icon is already on disk, so it is cached at once
				// with the downloaded flag.
				if (cachedIcon != null) {
					mIconCacheMap.put(i, new DownloadItem(cachedIcon, true));
				}
			}
		}
	}

	/**
	 * Downloaded entries keep their key but lose their drawable, so getView shows no icon for them
	 * afterwards; preset entries are untouched.
	 */
	public void ReleaseBitmap()
	{
		for( DownloadItem iconDownloadItem : mIconCacheMap.values())
		{
			if(iconDownloadItem != null )
			{
				iconDownloadItem.releaseBitmap();
			}
		}
	}
	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View v = convertView;
			
		if (convertView == null) {
			v = mInflater.inflate(LAYOUT_ID, null);
		}
		DataListItem item = this.getItem(index);
		
		if (item != null) {
			ImageView iconImageView = (ImageView)v.findViewById(ICON_IMAGEVIEW_ID);
			// A recycled row's view now shows this position.
			mIconView.values().remove(iconImageView);
			mIconView.put(index, iconImageView);
			DownloadItem iconItem = mIconCacheMap.get(index);
			// A null drawable clears the previous position's icon while this one is still pending.
			iconImageView.setImageDrawable(iconItem != null ? iconItem.getIconData() : null);
			
			TextView contentNameTextView	= (TextView)v.findViewById(CONTENT_NAME_TEXTVIEW_ID);
			TextView providerTextView		= (TextView)v.findViewById(PROVIDER_TEXTVIEW_ID);
			TextView downloadDateTextView	= (TextView)v.findViewById(DOWNLOAD_DATE_TEXTVIEW_ID);
			ImageView setDataButton			= (ImageView)v.findViewById(SET_DATA_BUTTON_ID);
			ImageView removeDataButton		= (ImageView)v.findViewById(REMOVE_DATA_BUTTON_ID);
			Resources resources				= getContext().getResources();

			// コンテンツ名、プロバイダ名、ダウンロード日
			contentNameTextView.setText(item.getContentName());
			String str_provider = resources.getString(R.string.text_provider);
			providerTextView.setText(str_provider + item.getProvider());
			// A null result hides the date line; otherwise the label and the formatted date are
			// joined, for example the label followed by the date.
			String list_data = Util.getListDateFromW3C(getContext(), item.getDownloadDate());
		
			if(list_data != null)
			{
				String tmpDownloadDate = list_data;
				String str_downloadDate = resources.getString(R.string.text_download_date);
				downloadDateTextView.setText(str_downloadDate + tmpDownloadDate);
				downloadDateTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				downloadDateTextView.setVisibility(View.GONE);
			}
			// Each listener captures the position, not the content id, so receivers must resolve
			// data_index against the adapter's current order.
			removeDataButton.setOnClickListener(new DeleteDataClickListener(index));

			// The row whose content id equals the current setting is marked selected, and its
			// button broadcasts play instead of set.
			String ids = SettingsManager.getCurrentContent(getContext());
			if (ids.equals(item.getContentId())) {
				Log.v("now set " + index);
				setDataButton.setSelected(true);
				setDataButton.setOnClickListener(new PlayDataClickListener(index));
			} else {
				setDataButton.setEnabled(true);
				setDataButton.setSelected(false);
				Log.v("cur-pos : " + ids + " x " + item.getContentId());
				setDataButton.setOnClickListener(new SetDataClickListener(index));
			}

			if (item.getLimitDate().length() >= 24) {
				setDataButton.setVisibility(View.VISIBLE);
			} else {
				setDataButton.setVisibility(View.VISIBLE);
			}
			
			// プリセットデータに関しては個別調整
			// ダウンロード日
			if (item.isPreset()) {
				downloadDateTextView.setVisibility(View.GONE);
			} else {
				downloadDateTextView.setVisibility(list_data != null ? View.VISIBLE : View.GONE);
			}
		}
		return v;
	}

	/**
	 * Broadcasts SHOW_SET_DATA with the row position.
	 */
	class SetDataClickListener implements View.OnClickListener {
		final int mIndex;
		public SetDataClickListener(int index) {
			mIndex = index;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.lanretix.ar.tenorin.action.SHOW_SET_DATA");
			intent.putExtra("data_index", mIndex);
			getContext().sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts SHOW_PLAY_DATA with the row position.
	 */
	class PlayDataClickListener implements View.OnClickListener {
		final int mIndex;
		public PlayDataClickListener(int index) {
			mIndex = index;
		}
		
		@Override
		public void onClick(View v) {
			Log.e("play " + mIndex);
			Intent intent = new Intent("com.lanretix.ar.tenorin.action.SHOW_PLAY_DATA");
			intent.putExtra("data_index", mIndex);
			getContext().sendBroadcast(intent);
		}
	}
	
	/**
	 * Broadcasts SHOW_DELETE_DATA with the row position.
	 */
	class DeleteDataClickListener implements View.OnClickListener {
		final int mIndex;
		public DeleteDataClickListener(int index) {
			mIndex = index;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.lanretix.ar.tenorin.action.SHOW_DELETE_DATA");
			intent.putExtra("data_index", mIndex);
			getContext().sendBroadcast(intent);
		}
	}
}
