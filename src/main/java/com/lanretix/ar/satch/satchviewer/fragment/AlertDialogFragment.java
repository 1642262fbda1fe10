/*
 * Alert dialog fragment whose whole content is read from its arguments Bundle. The nested Builder
 * fills that Bundle under fixed string keys, and onCreateDialog reads it back. Button presses,
 * list taps, checkbox changes and cancellation all go to a DialogFragmentListener resolved when
 * the dialog is created: the target fragment first, then the host activity, else a listener that
 * does nothing. Each callback carries the fragment tag and the caller's "params" Bundle, so one
 * listener can tell several dialogs apart.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lanretix.ar.satch.satchviewer.api.DialogFragmentListener;

/**
 * アラートダイアログ処理を記述したクラス
 */
public class AlertDialogFragment extends DialogFragment
{
	/**
	 *  ボタンが押された時のコールバック
	 */
	private DialogFragmentListener mCallbacks;

	/**
	 * Runs before the dialog can be shown or cancelled, so mCallbacks is always assigned before
	 * any click or cancel callback reads it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// コンテキストからコールバックインターフェイスを解決
		if( getTargetFragment() != null && getTargetFragment() instanceof DialogFragmentListener ){
			// A target fragment that implements the interface takes priority over an activity that
			// also implements it.
			mCallbacks = (DialogFragmentListener)getTargetFragment();
		}
		else if( getActivity() instanceof DialogFragmentListener ){
			mCallbacks = (DialogFragmentListener)getActivity();
		}
		else{
			//ハンドラがない場合は何もしないリスナを割り当てる
			mCallbacks = new DialogFragmentListener() {
				//ボタンが押された時のコールバック
				@Override
				public void onDialogClicked(String tag, Bundle params, int which, boolean isChecked) {
					//do nothing
				}
				//取り消されたときのコールバック
				@Override
				public void onDialogCancelled(String tag, Bundle params) {
					//do nothing
				}
			};
		}

		// Used only for checkbox lists; it passes the new checked state through to the listener.
		DialogInterface.OnMultiChoiceClickListener multiChoiceclickListener = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// params is null when Builder.setParams was never called, and the listener then
				// receives null.
				Bundle params = getArguments().getBundle("params");
				//ボタンが押された時のコールバック
				mCallbacks.onDialogClicked(AlertDialogFragment.this.getTag(), params, which, isChecked);
			}
		};

		// One listener serves all three buttons and both plain and single-choice lists. which is a
		// DialogInterface button constant for buttons, or the tapped item's index for lists, and
		// isChecked is always false.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Bundle params = getArguments().getBundle("params");
				//ボタンが押された時のコールバック
				mCallbacks.onDialogClicked(AlertDialogFragment.this.getTag(), params, which, false);
			}
		};

		// ダイアログの内容を組み立て
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// 引数を解決
		Bundle args = getArguments();
		// An icon is set only when the Builder received one, because the Builder stores no key for
		// the -1 default.
		if( args.containsKey("icon") ){
			builder.setIcon(args.getInt("icon"));
		}
		// For title, message and each button, a resource id wins over a literal string. The
		// Builder stores only one of the two anyway.
		if( args.containsKey("title_id") ){
			builder.setTitle(args.getInt("title_id"));
		}
		else if( args.containsKey("title") ){
			builder.setTitle(args.getString("title"));
		}
		if( args.containsKey("message_id") ){
			builder.setMessage(args.getInt("message_id"));
		}
		else if( args.containsKey("message") ){
			builder.setMessage(args.getString("message"));
		}
		if( args.containsKey("positive_text_id") ){
			builder.setPositiveButton(args.getInt("positive_text_id"), clickListener);
		}
		else if( args.containsKey("positive_text") ){
			builder.setPositiveButton(args.getString("positive_text"), clickListener);
		}
		if( args.containsKey("negative_text_id") ){
			builder.setNegativeButton(args.getInt("negative_text_id"), clickListener);
		}
		else if( args.containsKey("negative_text") ){
			builder.setNegativeButton(args.getString("negative_text"), clickListener);
		}
		if( args.containsKey("neutral_text_id") ){
			builder.setNeutralButton(args.getInt("neutral_text_id"), clickListener);
		}
		else if( args.containsKey("neutral_text") ){
			builder.setNeutralButton(args.getString("neutral_text"), clickListener);
		}
		// Choice mode priority: a checked_items array makes a checkbox list, then checked_item
		// makes a radio list, then a plain list from a resource id, then from strings. Both choice
		// modes take their labels only from the "items" string array.
		if( args.containsKey("checked_items") ){
			builder.setMultiChoiceItems(args.getStringArray("items"), args.getBooleanArray("checked_items"), multiChoiceclickListener);
		}
		else if( args.containsKey("checked_item") ){
			// A tap on a radio item reports its index through clickListener; the dialog is not
			// dismissed by that tap alone.
			builder.setSingleChoiceItems(args.getStringArray("items"), args.getInt("checked_item"), clickListener);
		}
		else if( args.containsKey("items_id") ){
			builder.setItems(args.getInt("items_id"), clickListener);
		}
		else if( args.containsKey("items") ){
			builder.setItems(args.getStringArray("items"), clickListener);
		}

		return builder.create();
	}

	/**
	 * Reports back-key or outside-touch cancellation; button presses arrive through clickListener
	 * instead.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		Bundle params = getArguments().getBundle("params");
		//ダイアログキャンセル時のコールバック
		mCallbacks.onDialogCancelled(getTag(), params);
	}

	/**
	 * Collects dialog settings and writes them into the fragment's arguments in create(). An int
	 * field of -1 or a null string field means "not set", so no key is written for it.
	 */
	public static class Builder {
		/**
		 * -1 sentinel: any icon resource id other than -1 is stored.
		 */
		private int    mIcon = -1;
		private String mTitle;
		private int    mTitleId = -1;
		private String mMessage;
		private int    mMessageId = -1;
		private String mPositiveText;
		private int    mPositiveTextId = -1;
		private String mNegativeText;
		private int    mNegativeTextId = -1;
		private String mNeutralText;
		private int    mNeutralTextId = -1;
		private String[] mItems;
		private int    mItemsId = -1;
		private int    mCheckedItem = -1;
		private boolean[] mCheckedItems;
		private Bundle   mParams;
		/**
		 * Used only together with mTargetFragment.
		 */
		private int    mRequestCode;
		private Fragment mTargetFragment;
		/**
		 * Cancelable unless the caller turns it off.
		 */
		private boolean  mCancelable = true;

		public Builder setIcon(int icon) {
			mIcon = icon;
			return this;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}
		public Builder setTitle(int titleId) {
			mTitleId = titleId;
			return this;
		}
		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}
		public Builder setMessage(int messageId) {
			mMessageId = messageId;
			return this;
		}
		public Builder setPositiveText(String text) {
			mPositiveText = text;
			return this;
		}
		public Builder setPositiveText(int textId) {
			mPositiveTextId = textId;
			return this;
		}
		public Builder setNegativeText(String text) {
			mNegativeText = text;
			return this;
		}
		public Builder setNegativeText(int textId) {
			mNegativeTextId = textId;
			return this;
		}
		public Builder setNeutralText(String text) {
			mNeutralText = text;
			return this;
		}
		public Builder setNeutralText(int textId) {
			mNeutralTextId = textId;
			return this;
		}

		public Builder setItems(String[] items) {
			mItems = items;
			return this;
		}

		public Builder setItems(int itemsId) {
			mItemsId = itemsId;
			return this;
		}

		/**
		 * Sets labels and a preselected index together. An index of -1 counts as unset, so the
		 * dialog then falls back to a plain list.
		 */
		public Builder setSingleChoiceItems(String[] items, int checkedItem) {
			mItems = items;
			mCheckedItem = checkedItem;
			return this;
		}

		/**
		 * checkedItems should match items in length, one flag per label.
		 */
		public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems) {
			mItems = items;
			mCheckedItems = checkedItems;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setParams(Bundle params) {
			// Copies the caller's Bundle so that keys added or removed afterward do not change
			// what the dialog reports.
			mParams = new Bundle(params);
			return this;
		}

		public Builder setTargetFragment(Fragment fragment, int requestCode){
			mTargetFragment = fragment;
			mRequestCode = requestCode;
			return this;
		}

		/**
		 * Builds a new fragment and moves each set value into its arguments; each call produces an
		 * independent dialog.
		 */
		public AlertDialogFragment create() {
			AlertDialogFragment dialog = new AlertDialogFragment();

			if( mTargetFragment != null ){
				// Setting the target makes onCreateDialog route callbacks to this fragment rather
				// than to the activity.
				dialog.setTargetFragment(mTargetFragment, mRequestCode);
			}

			// ダイアログの引数
			Bundle args = new Bundle();

			if( mIcon != -1 ){
				args.putInt("icon", mIcon);
			}
			if( mTitleId != -1 ){
				args.putInt("title_id", mTitleId);
			}
			else if( mTitle != null ){
				args.putString("title", mTitle);
			}
			if( mMessageId != -1 ){
				args.putInt("message_id", mMessageId);
			}
			else if( mMessage != null ){
				args.putString("message", mMessage);
			}
			if( mPositiveTextId != -1 ){
				args.putInt("positive_text_id", mPositiveTextId);
			}
			else if( !TextUtils.isEmpty(mPositiveText) ){
				args.putString("positive_text", mPositiveText);
			}
			if( mNegativeTextId != -1 ){
				args.putInt("negative_text_id", mNegativeTextId);
			}
			else if( !TextUtils.isEmpty(mNegativeText) ){
				args.putString("negative_text", mNegativeText);
			}
			if( mNeutralTextId != -1 ){
				args.putInt("neutral_text_id", mNeutralTextId);
			}
			else if( !TextUtils.isEmpty(mNeutralText) ){
				args.putString("neutral_text", mNeutralText);
			}

			// When a resource id is set, the string array is not stored at all.
			if( mItemsId != -1 ){
				args.putInt("items_id", mItemsId);
			}
			else if( mItems != null ){
				args.putStringArray("items", mItems);
			}
			// checked_item and checked_items are stored independently. If both setters ran,
			// onCreateDialog uses the checkbox mode.
			if( mCheckedItem != -1 ){
				args.putInt("checked_item", mCheckedItem);
			}
			if( mCheckedItems != null ){
				args.putBooleanArray("checked_items", mCheckedItems);
			}

			if( mParams != null ){
				args.putBundle("params", mParams);
			}
			// Cancelability is set on the fragment itself rather than in arguments, so
			// onCreateDialog never sees it.
			dialog.setCancelable(mCancelable);
			dialog.setArguments(args);

			return dialog;
		}
	}
}
