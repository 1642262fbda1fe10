package com.lanretix.ar.satch.satchviewer.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lanretix.ar.satch.satchviewer.api.ISatchFragmentNotify;
import com.lanretix.ar.satch.satchviewer.api.SatchFragmentListener;
import com.lanretix.ar.satch.satchviewer.api.SatchFragmentListener.TaskType;
import com.lanretix.ar.satch.satchviewer.model.SmlParam;
import com.lanretix.ar.satch.satchviewer.task.DownloadAsyncTask;
import com.lanretix.ar.satch.satchviewer.task.UnzipAsyncTask;
import com.lanretix.ar.satch.satchviewer.util.CacheStorageManager;
import com.lanretix.ar.satch.satchviewer.util.FileUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * Base of the viewer's camera fragments. Its arguments are an SmlParam bundle; the host activity
 * is the SatchFragmentListener. On create it prepares the content named by the param's data URL:
 * a cached zip is used, else it is downloaded into the cache; then it is extracted beside the zip
 * (unless shouldStopExtracting says no) and handed to loadContents on the UI thread once the
 * fragment has started, again on every later start. Progress goes to onContentLoadChanged with the
 * LOAD_* statuses. Without a data URL onNoDataUrl is called instead.
 */
public abstract class SatchBaseFragment extends Fragment implements ISatchFragmentNotify {

	private static final int TASK_ID = 0;

	protected SmlParam mSmlParam;
	protected SatchFragmentListener mListener;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean isStarted;
	private File mContent;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SatchFragmentListener) {
			mListener = (SatchFragmentListener) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSmlParam = new SmlParam(getArguments() != null ? getArguments() : new Bundle());
		prepareContents();
	}

	@Override
	public void onStart() {
		super.onStart();
		isStarted = true;
		if (mContent != null) {
			// posted, so the subclass's onStart has built its component first
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isStarted) {
						loadContents(mContent, false);
					}
				}
			});
		}
	}

	@Override
	public void onStop() {
		isStarted = false;
		super.onStop();
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	public void onLocalRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	public boolean sendComponentMessage(JSONObject json) {
		return false;
	}

	@Override
	public void userInputNotify() {
	}

	public void doAutoFocus() {
	}

	public void changeRotation(Configuration newConfig) {
	}

	/**
	 * The content zip is already in the cache. Returning true stops the preparation here.
	 */
	protected abstract boolean onCacheHit(File cachePath);

	protected abstract void loadContents(File contentPath, boolean withDecryption);

	protected abstract void onNoDataUrl();

	/**
	 * Returning true hands the zip itself to loadContents, unextracted.
	 */
	protected boolean shouldStopExtracting(String zipPath, File extractDir) {
		return false;
	}

	private void prepareContents() {
		String url = mSmlParam.getData();
		if (TextUtils.isEmpty(url)) {
			onNoDataUrl();
			return;
		}
		if (url.toLowerCase().startsWith("file://")) {
			File local = new File(Uri.parse(url).getPath());
			if (local.isDirectory()) {
				contentReady(local);
			} else {
				extract(local.getPath());
			}
			return;
		}
		final File cache = new File(CacheStorageManager.getCacheDataPath(getActivity(), url, mSmlParam.getVersion()));
		if (cache.exists()) {
			if (!onCacheHit(cache)) {
				extract(cache.getPath());
			}
			return;
		}
		cache.getParentFile().mkdirs();
		new DownloadAsyncTask(url, cache.getParentFile(), cache.getName(), new DownloadAsyncTask.DownloadListener() {
			@Override
			public void onPrepared(int requestId, int size) {
				report(TaskType.Download, SatchFragmentListener.LOAD_STARTED, 0);
			}

			@Override
			public boolean onUpdateReadSize(int requestId, int rate) {
				report(TaskType.Download, SatchFragmentListener.LOAD_PROGRESS, rate);
				return false;
			}

			@Override
			public void onCompleted(int requestId, String filePath) {
				report(TaskType.Download, SatchFragmentListener.LOAD_FINISHED, 100);
				extract(filePath);
			}

			@Override
			public void onCanceled(int requestId) {
				cache.delete();
				report(TaskType.Download, SatchFragmentListener.LOAD_CANCELED, 0);
			}

			@Override
			public void onError(int requestId, int errCode) {
				cache.delete();
				report(TaskType.Download, SatchFragmentListener.LOAD_ERROR, 0);
			}
		}).execute();
	}

	private void extract(String zipPath) {
		final File dir = new File(zipPath.replaceFirst("\\.zip$", "") + "_files");
		if (shouldStopExtracting(zipPath, dir)) {
			contentReady(new File(zipPath));
			return;
		}
		UnzipAsyncTask task = new UnzipAsyncTask(zipPath, dir, new UnzipAsyncTask.UnzipListener() {
			@Override
			public void onUnzipPrepared(int requestId, int fileCount) {
				report(TaskType.Unzip, SatchFragmentListener.LOAD_STARTED, 0);
			}

			@Override
			public boolean onUnzipUpdate(int requestId, int progress) {
				report(TaskType.Unzip, SatchFragmentListener.LOAD_PROGRESS, progress);
				return false;
			}

			@Override
			public void onUnzipCompleted(int requestId, String fileDirPath) {
				report(TaskType.Unzip, SatchFragmentListener.LOAD_FINISHED, 100);
				contentReady(new File(fileDirPath));
			}

			@Override
			public boolean onUnzipCacheHit(int requestId, String fileDirPath) {
				return true;
			}

			@Override
			public void onUnzipCanceled(int requestId) {
				report(TaskType.Unzip, SatchFragmentListener.LOAD_CANCELED, 0);
			}

			@Override
			public void onUnzipError(int requestId) {
				if (dir.exists()) {
					FileUtil.deleteDirectory(dir);
				}
				report(TaskType.Unzip, SatchFragmentListener.LOAD_ERROR, 0);
			}
		});
		task.enableCache(true);
		task.execute();
	}

	private void contentReady(File content) {
		mContent = content;
		if (isStarted) {
			loadContents(content, false);
		}
	}

	/**
	 * The tasks report from their worker threads too; the listener hears on the UI thread.
	 */
	private void report(final TaskType type, final int status, final int progress) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onContentLoadChanged(type, TASK_ID, status, progress);
				}
			}
		});
	}
}
