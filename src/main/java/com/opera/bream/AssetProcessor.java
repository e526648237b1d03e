/*
 * Reads a text list of asset names from the APK assets, opens each named asset under the given
 * directory as a file descriptor, and passes its name, start offset and length within the APK to a
 * listener. Names are trimmed and blank lines skipped. I/O failures, such as a missing list or
 * asset, are wrapped in Exc, the same type listeners throw.
 */
package com.opera.bream;

import android.content.res.AssetFileDescriptor;

import com.opera.common.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetProcessor {
	public static void processAssets(String asset_list, String asset_dir, Listener listener)
			throws Exc {
		try (BufferedReader listStream=new BufferedReader(
					new InputStreamReader(CommonUtils.getActivity().getAssets().open(asset_list)))) {

			for (String line = listStream.readLine(); line != null; line = listStream.readLine()) {
				line = line.trim();
				if (line.length() > 0) {
					// openFd works only for uncompressed assets; a compressed one raises an
					// IOException, which ends the whole run.
					AssetFileDescriptor assetFd = CommonUtils.getActivity().getAssets().openFd(asset_dir + "/" + line);
					try {
						listener.onAsset(line, assetFd.getStartOffset(), assetFd.getLength());
					} finally {
						// The descriptor is closed even when the listener throws, and that
						// exception stops the loop over the remaining lines.
						assetFd.close();
					}
				}
			}

		} catch (IOException exc) {
			throw new Exc(exc);
		}
	}
	
	public static class Exc extends com.opera.common.OperaException {
		public Exc() {
			super();
		}
		public Exc(Throwable cause) {
			super(cause);
		}
	}
	
	public interface Listener {
		void onAsset(String name, long offset, long length) throws Exc;
	}
}
