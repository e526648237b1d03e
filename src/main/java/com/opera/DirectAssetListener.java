/*
 * Registers each listed asset's offset and length inside the APK with the native side, and raises
 * AssetProcessor.Exc when registration is refused.
 */
package com.opera;

import com.opera.bream.AssetProcessor;
import com.opera.bream.BreamNative;

class DirectAssetListener implements AssetProcessor.Listener {
	@Override public final void onAsset(String asset, long offset, long len)
			throws AssetProcessor.Exc {
		if(!BreamNative.addAsset(asset, offset, len))
			throw new AssetProcessor.Exc();
	}
}
