/*
 * Copies each listed asset's byte range out of the APK into a file under the data directory's
 * opera folder, and raises AssetProcessor.Exc when extraction fails.
 */
package com.opera;

import com.opera.bream.AssetProcessor;
import com.opera.common.CommonUtils;
import com.opera.core.Core;

import java.io.File;

class ExtractAssetListener implements AssetProcessor.Listener {
	@Override public final void onAsset(String asset, long offset, long len)
			throws AssetProcessor.Exc {
    	File file = new File(CommonUtils.getApplicationInfo().dataDir, "opera/" + asset);
		File d = file.getParentFile();
		// Missing parent directories are created first, so a nested name such as a/b has a folder
		// to land in.
		if (d != null && !d.exists()) {
			d.mkdirs();
		}
		
		if(!Core.extractAsset(file.toString(), offset, len))
			throw new AssetProcessor.Exc();
	}
}
