package com.beltevik.fyuse;

import android.graphics.Bitmap;

import beltevik.vislib.VisualizationMeshStorage;

/**
 * How processing a fyuse reports its progress and its result ("Success", or a failure) to the one
 * that asked for it.
 */
public interface ProcessingCallback {

    void onProcessingFinished(String result);

    void onProcessingFinished(String result, int sliceIndex);

    void onProcessingFinished(String result, String fyuseId);

    void onProgress(int current, int total);

    void onProgress(int current, int total, String fyuseId);

    void onProgress(int current, int total, String fyuseId, Bitmap frame, VisualizationMeshStorage mesh, int frameIndex);
}
