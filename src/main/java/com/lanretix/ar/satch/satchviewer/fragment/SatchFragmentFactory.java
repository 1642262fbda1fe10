/*
 * Maps each ViewType to a fresh viewer fragment; a new instance is made on every call.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import com.lanretix.ar.satch.satchviewer.view.ViewType;

/**
 * ビューアーのFragmentのファクトリークラス
 */
public class SatchFragmentFactory {

	/**
	 * 引数のタイプに応じたFragmentを返却します。
	 * @param view ViewType
	 * @return 対応するViewerのFragment。SIREの場合はnull
	 */
	public SatchBaseFragment create(ViewType view){
		SatchBaseFragment satchFragment = null;

		switch(view){
			// All five of these types share VisionFragment.
			case VISION:
			case TENOHIRA:
			case SEARCH:
			case LOCAL_SEARCH:
			case SEARCH_DEBUG:
				satchFragment = new VisionFragment();
				break;
			// SIRE yields null, so callers must check the result.
			case SIRE:
				break;
			case PALM:
				satchFragment = new TenorinFragment();
				break;
			case CAMERA:
				satchFragment = new CameraFragment();
				break;
			// Any type not named above gets a StubFragment.
			default:
				satchFragment = new StubFragment();
				break;
		}
		return satchFragment;
	}
}
