/*
 * Static helpers that give the total and free byte sizes of the external storage volume and of the
 * internal data directory. Each size is block size times block count from StatFs. External figures
 * are computed only while the storage state is mounted, and -1 is returned otherwise. Below API 18
 * the int-returning StatFs getters are used, and the long getters from API 18 on.
 */
package com.lanretix.ar.satch.satchviewer.device;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DeviceMemoryInfo {
	/**
	 * 外部記憶装置が使用出来るかどうかを取得します。
	 * @return 外部記憶装置が使用出来る場合true,出来ない場合false
	 */
	public static boolean canUseExternalMemory(){
		// Exact match on the mounted state, so a read-only mount or any other state gives false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 外部記憶装置のマウントされたパスを取得します。
	 * @return 外部記憶装置のマウントパス。マウントされていない場合はnull
	 */
	public static File getExternalMemoryMoutedPath(){
		// Gives null whenever the state check fails.
		return DeviceMemoryInfo.canUseExternalMemory() ? Environment.getExternalStorageDirectory() : null;
	}

	/**
	 * 外部記憶装置の使用可能領域サイズを取得します。
	 * @return 使用可能領域サイズ(Byte)。外部記憶装置にアクセス出来ない場合は-1
	 */
	@SuppressWarnings("deprecation")
	public static long getExteranlMemoryAvailableSize(){
		// -1 is kept as the result when storage is not mounted or the path is null.
		long size = -1;

		if( canUseExternalMemory() ){
			File path = getExternalMemoryMoutedPath();
			// getExternalMemoryMoutedPath reads the mount state again, so it can still return null
			// after the check above.
			if( path != null ){
				StatFs stat = new StatFs(path.getPath());
				long blockSize;
				long availableBlocks;
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ){ //API17以前
					// The int results widen to long here, so the multiplication below runs in long
					// arithmetic.
					blockSize = stat.getBlockSize();
					availableBlocks = stat.getAvailableBlocks();
				}
				else{ //API18以上
					blockSize = stat.getBlockSizeLong();
					availableBlocks = stat.getAvailableBlocksLong();
				}
				// Example: 4096-byte blocks × 1,000,000 free blocks = 4,096,000,000 bytes, which
				// is past int range, so the long product is needed.
				size = blockSize * availableBlocks;
			}
		}

		return size;
	}

	/**
	 * 外部記憶装置の総サイズを取得します。
	 * @return 外部記憶装置の総サイズ(Byte)。外部記憶装置にアクセス出来ない場合は-1
	 */
	@SuppressWarnings("deprecation")
	public static long getExteranlMemorySize(){
		long size = -1;

		if( canUseExternalMemory() ){
			File path = getExternalMemoryMoutedPath();
			if( path != null ){
				StatFs stat = new StatFs(path.getPath());
				long blockSize;
				long totalBlocks;
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ){ //API17以前
					blockSize = stat.getBlockSize();
					totalBlocks = stat.getBlockCount();
				}
				else{ //API18以上
					blockSize = stat.getBlockSizeLong();
					totalBlocks = stat.getBlockCountLong();
				}
				// Same product, but using all blocks instead of free ones.
				size = blockSize * totalBlocks;
			}
		}

		return size;
	}

	/**
	 * 内部記憶装置の使用可能領域サイズを取得します。
	 * @return 使用可能領域サイズ(Byte)。内部記憶装置にアクセス出来ない場合は-1
	 */
	@SuppressWarnings("deprecation")
	public static long getInternalMemoryAvailableSize(){
		long size = -1;

		// Internal storage has no mount check; the data directory is queried directly.
		File path = Environment.getDataDirectory();
		if( path != null ){
			StatFs stat = new StatFs(path.getPath());
			long blockSize;
			long availableBlocks;
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ){ //API17以前
				blockSize = stat.getBlockSize();
				availableBlocks = stat.getAvailableBlocks();
			}
			else{ //API18以上
				blockSize = stat.getBlockSizeLong();
				availableBlocks = stat.getAvailableBlocksLong();
			}
			// Bytes free on the data partition, for example 4096 × 250,000 = 1,024,000,000.
			size = blockSize * availableBlocks;
		}

		return size;
	}

	/**
	 * 内部記憶装置の総サイズを取得します。
	 * @return 内部記憶装置の総サイズ(Byte)。内部記憶装置にアクセス出来ない場合は-1
	 */
	@SuppressWarnings("deprecation")
	public static long getInternalMemorySize(){
		long size = -1;

		File path = Environment.getDataDirectory();
		if( path != null ){
			StatFs stat = new StatFs(path.getPath());
			long blockSize;
			long totalBlocks;
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ){ //API17以前
				blockSize = stat.getBlockSize();
				totalBlocks = stat.getBlockCount();
			}
			else{ //API18以上
				blockSize = stat.getBlockSizeLong();
				totalBlocks = stat.getBlockCountLong();
			}
			// Total bytes on the data partition, the same block product as the available size but
			// over all blocks.
			size = blockSize * totalBlocks;
		}

		return size;
	}
}
