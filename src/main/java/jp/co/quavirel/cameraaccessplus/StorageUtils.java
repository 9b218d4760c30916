package jp.co.quavirel.cameraaccessplus;

import android.os.StatFs;

public final class StorageUtils
{
	static public long getAvailableBytes(String storageRoot)
	{
		long blockSize;
		try
		{
			StatFs statFs = new StatFs(storageRoot);
			// The long cast avoids int overflow: 2,000,000 blocks × 4096 bytes exceeds int. Any
			// exception yields 0.
			blockSize = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
		} catch (Exception e)
		{
			blockSize = 0L;
		}
		return blockSize;
	}
}
