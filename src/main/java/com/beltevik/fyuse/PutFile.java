/*
 * Uploads a byte range of a local file with an HTTP PUT on a background thread and reports
 * progress, the server's reply and the outcome to a PutFileListener. doInBackground checks the
 * file and opens the connection with a fixed body length of at most 2600000 bytes, starting at
 * mOffset. It streams that range in reads of up to 65536 bytes, then passes either the response
 * body (status 200) or the status message to onResponse. The progress counter is shared by both
 * write loops. onPostExecute hands the boolean result to the listener.
 */
package com.beltevik.fyuse;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLException;

/**
 * Takes no parameters; the Boolean result is false when an early check fails, a caught failure
 * returns false, or an exception reaches the outer catch.
 */
public class PutFile extends AsyncTask<Void, Void, Boolean> {
    private volatile PutFileListener mListener;
    private volatile String mFilePath;
    private volatile String mUrl;
    /**
     * Status-line message, passed to onResponse when the status is not 200.
     */
    private volatile String response;
    /**
     * Running count of bytes written, shared by both write loops and compared against their
     * limits.
     */
    private volatile long progress = 0;
    /**
     * Byte position in the file where this request's range begins; 0 with the three-argument
     * constructor.
     */
    private volatile int mOffset = 0;
    private volatile Exception exception;
    
    
    public PutFile(String file, String url, PutFileListener listener) {
        mListener = listener;
        mFilePath = file;
        mUrl = url;
    }
    public PutFile(String file, String url, int offset, PutFileListener listener) {
        mListener = listener;
        mFilePath = file;
        mUrl = url;
        mOffset = offset;
    }

    protected Boolean doInBackground(Void... params){

        try {
            File file = new File(mFilePath);
            // A missing or empty file returns false before any connection is opened.
            if (file.exists()) {
                if (file.length() < 1) {
                    return false;
                }
            }
            else {
                return false;
            }

            URL _url = null;
            // A malformed URL is only logged here; _url stays null, openConnection then throws,
            // and the outer catch returns false.
            try {
                _url = new URL(mUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection httpCon = null;
            try {
                httpCon = (HttpURLConnection) _url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Allow Inputs
            httpCon.setDoInput(true);
            // Allow Outputs
            httpCon.setDoOutput(true);
            // Don't use a cached copy.
            httpCon.setUseCaches(false);

            // at most 2600000 bytes are sent per request
            long content_length = Math.min(2600000L, file.length() - mOffset);
            {
                long contentLen = content_length;
                // Fixed-length mode streams the body instead of buffering it, and expects exactly
                // contentLen bytes to be written.
                httpCon.setFixedLengthStreamingMode(contentLen);
                httpCon.setRequestProperty ("Content-length", String.valueOf(contentLen));
            }

            httpCon.setRequestProperty("Content-Type","application/stream");
            httpCon.setRequestProperty("Connection","Keep-Alive");

            // Use a put method.
            httpCon.setRequestMethod("PUT");

            
            BufferedOutputStream out = new BufferedOutputStream(httpCon.getOutputStream());

            FileInputStream fis = null;

                fis = new FileInputStream(file);
                // Skipping to mOffset makes the first byte read the start of the range.
                fis.skip(mOffset);

            BufferedInputStream bfis = new BufferedInputStream(fis);

            // Sized for the whole range, but each read fills at most 65536 bytes starting at index
            // 0.
            byte buffer[] = new byte[(int)content_length];

            if (content_length > 0) {
                //  write the bytes in chunks rather than all at once
                int bufferLength = 0;
                int localOffset = 0;
                // For 800000 bytes, twelve reads of 65536 reach 786432, then maxRead becomes
                // 13568; after that it is 0, read returns 0 and the loop ends.
                int maxRead = Math.min((int) content_length - localOffset, 65536);

                try {
                    // Stops at end of file, when maxRead reaches zero, or once progress reaches
                    // content_length.
                    while ((bufferLength = bfis.read(buffer, 0, maxRead)) > 0 && progress < content_length) {
                        localOffset += bufferLength;

                        out.write(buffer, 0, bufferLength);
                        try {
                            out.flush();
                        }
                        catch (SSLException sslex) {
                            bfis.close();
                            //  try to close the output stream
                            out.close();
                            out = null;

                            return false;
                        }
                        progress += bufferLength;
                        if (mListener != null) {
                            // Reports this chunk's size, not the running total, against the whole
                            // file length rather than content_length.
                            mListener.onProgress(bufferLength, file.length());
                        }
                        maxRead = Math.min((int) content_length - localOffset, 65536);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            if(out != null) {
                out.close();
            }

            OutputStream outStream = null;
            // If requesting the output stream again throws, the file stream is closed and the task
            // fails.
            try {
                outStream = httpCon.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                bfis.close();
                return false;
            }


            if (outStream != null) {
                BufferedOutputStream bufout = new BufferedOutputStream(outStream);
                fis = null;
                try {
                    fis = new FileInputStream(file);
                    fis.skip(mOffset);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (fis != null) {
                        fis.close();
                    }
                    bfis.close();
                    return false;
                }

                int bufferLength = 0;
                try {
                    // Read file
                    while ((bufferLength = bfis.read(buffer)) > 0 && progress < 2600000L) {
                        bufout.write(buffer, 0, bufferLength);
                        bufout.flush();
                        progress += bufferLength;
                        if (mListener != null) {
                            mListener.onProgress(bufferLength, file.length());
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    bufout.close();
                    // Closing the body first lets the request complete before the status line is
                    // read.
                    response = httpCon.getResponseMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    fis.close();
                    bfis.close();
                    return false;
                }


                if (fis != null) {
                    fis.close();
                    bfis.close();
                }

                try {
                    // On 200 the body lines are joined without line breaks before being passed on;
                    // any other status passes the status message instead.
                    if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String output;
                        try {
                            while ((output = br.readLine()) != null) {
                                sb.append(output);
                            }
                            DLog.d("response", sb.toString());
                            if (mListener != null) {
                                mListener.onResponse(sb.toString());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        } finally {
                            br.close();
                            httpCon.disconnect();
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the main thread with doInBackground's result.
     */
    protected void onPostExecute(Boolean result) {
        if(mListener != null) {
            mListener.finishedUploadWithResult(result);
        }
    }

}
