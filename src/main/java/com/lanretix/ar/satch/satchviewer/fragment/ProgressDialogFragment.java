/*
 * Progress dialog configured from an arguments Bundle whose keys are the KEY_ constants, created
 * through newInstance. The host activity must implement DialogFragmentListener, or onCreateDialog
 * throws ClassCastException. Cancellation is reported to the activity with the tag and the whole
 * arguments Bundle. updateProgress moves the bar on the live dialog and does nothing while there
 * is none.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanretix.ar.satch.satchviewer.api.DialogFragmentListener;

public class ProgressDialogFragment extends DialogFragment {

	/**
	 * プログレスダイアログの設定に使用するBundle引数
	 */
	/**
	 * プログレスダイアログの表示スタイル
	 */
	public static final String KEY_STYLE = "style";
	/**
	 * プログレスの最大値
	 * 値:numeric
	 */
	public static final String KEY_MAX = "max";
	/**
	 * プログレスダイアログのタイトル
	 * 値:string
	 */
	public static final String KEY_TITLE = "title";
	/**
	 * プログレスダイアログのメッセージ
	 * 値:string
	 */
	public static final String KEY_MESSAGE = "message";
	/**
	 * キャンセル可否
	 * 値:Boolean
	 */
	public static final String KEY_CANCELABLE = "cancelable";

	//リスナ
	private DialogFragmentListener mListener;

	/**
	 * 引数を設定して新しい ProgressDialogFragment インスタンスを生成して返します。
	 *
	 * @param args
	 */
	public static ProgressDialogFragment newInstance(Bundle args) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// コンテキストからコールバックインターフェイスを解決
		if( getActivity() instanceof DialogFragmentListener ){
			mListener = (DialogFragmentListener)getActivity();
		}
		else{
			// Fails fast when the dialog is created, not later on cancel.
			throw new ClassCastException("Activity must implement DialogFragmentListener.");
		}

		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		Bundle bundle = getArguments();

		if( bundle.getString(KEY_TITLE) != null ){
			progressDialog.setTitle(bundle.getString(KEY_TITLE));
		}
		if( bundle.getString(KEY_MESSAGE) != null ){
			progressDialog.setMessage(bundle.getString(KEY_MESSAGE));
		}
		// Checks presence first, so a missing key keeps the fragment's default cancelability
		// instead of forcing false.
		if( bundle.get(KEY_CANCELABLE) != null ){
			setCancelable(bundle.getBoolean(KEY_CANCELABLE));
		}
		// Defaults are a spinner style and a maximum of 100. A bar at 50 then shows half full.
		progressDialog.setProgressStyle(bundle.getInt(KEY_STYLE, ProgressDialog.STYLE_SPINNER));
		progressDialog.setMax(bundle.getInt(KEY_MAX,  100));

		return progressDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Passes the full arguments, unlike AlertDialogFragment, which passes only its "params"
		// entry.
		mListener.onDialogCancelled(getTag(), getArguments());
		super.onCancel(dialog);
	}

	@Override
	public void onDestroyView() {
		// The listener is cleared with the view and assigned again by the next onCreateDialog.
		mListener = null;
		super.onDestroyView();
	}

	/**
	 * ダイアログの進捗を更新します。
	 * @param progress ダイアログに表示する進捗
	 */
	public void updateProgress(int progress) {
		// Progress calls made before the dialog exists or after it is gone are ignored.
		if( getDialog() != null ){
			((ProgressDialog)getDialog()).setProgress(progress);
		}
	}

}
