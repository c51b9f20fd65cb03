package com.beltevik.fyuse;

/**
 * One slice of a fyuse being uploaded by UploadFyuseTask: its file, how far it is sent and whether
 * the encoder has finished writing it.
 */
public class UploadingSlice {

  public int index;
  public String filePath;
  public long fileLength;
  public int offset = 0;
  public boolean encodedFully = false;
  public boolean finishedUploading = false;

  public UploadingSlice(int index) {
    this.index = index;
  }

  @Override
  public String toString() {
    return "slice " + index + " " + offset + "/" + fileLength + (encodedFully ? " encoded" : "");
  }
}
