package com.opera.bream;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

// This class is for dealing with android's async API for "mediascan"
class OperaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {

  // two-fases initialization
  public final void setConnectionAndPath( MediaScannerConnection connection, String path ) {
    // Both fields must be set before the scanner connects, because the connected callback reads
    // them.
    this.connection = connection;
    this.path = path;
  }

  @Override
  public void onMediaScannerConnected() {

    // map /sdcard/ paths to /mnt/sdcard/ where that mount point exists
    if (path.startsWith("/sdcard/"))  {
      if (new File("/mnt/sdcard/").exists()) {
        // replace changes every "/sdcard/" occurrence, not only the leading one.
        path = path.replace("/sdcard/", "/mnt/sdcard/");
      }
    }
    connection.scanFile( path, null );
  
  }
  
  @Override
  public void onScanCompleted( String path, Uri uri ) {
    // Disconnects after the first completed scan, so one client serves one file.
    connection.disconnect();
  }
  
  /* fields */
  private String path;
  private MediaScannerConnection connection;
}
