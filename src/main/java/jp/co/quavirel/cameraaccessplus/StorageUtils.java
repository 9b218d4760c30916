/*
 * Reports the free bytes on a filesystem, or 0 when StatFs fails for any reason.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.StatFs;

public final class StorageUtils
{
	static public long getAvailableBytes(String storageRoot)
	{
		long availableBytes;
		try
		{
			StatFs statFs = new StatFs(storageRoot);
			// The long cast keeps the product from overflowing int, for example 1,000,000 blocks ×
			// 4096 bytes.
			availableBytes = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
		} catch (Exception e)
		{
			availableBytes = 0L;
		}
		return availableBytes;
	}
}
