package com.opera.bream;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

// This class is for dealing with android's async API for "mediascan"
class OperaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {

  // two-fases initialization
  public final void setConnectionAndPath( MediaScannerConnection c, String p ) {
    // Both fields must be set before the scanner connects, because the connected callback reads
    // them.
    this.c = c;
    this.p = p;
  }

  @Override
  public void onMediaScannerConnected() {

    // map /sdcard/ paths to /mnt/sdcard/ where that mount point exists
    if (p.startsWith("/sdcard/"))  {
      if (new File("/mnt/sdcard/").exists()) {
        // replace changes every "/sdcard/" occurrence, not only the leading one.
        p = p.replace("/sdcard/", "/mnt/sdcard/");
      }
    }
    c.scanFile( p, null );
  
  }
  
  @Override
  public void onScanCompleted( String path, Uri uri ) {
    // Disconnects after the first completed scan, so one client serves one file.
    c.disconnect();
  }
  
  /* fields */
  private String p;
  private MediaScannerConnection c;
}
