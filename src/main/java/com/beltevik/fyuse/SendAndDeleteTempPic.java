/*
 * Uploads the stored profile image in the background and deletes the local copy once the server
 * reports success. params[0] is the upload URL; the whole file is read into memory and sent as one
 * multipart part named avatar. The response string is returned, or null on any read, network or
 * JSON failure.
 */
package com.beltevik.fyuse;

import android.os.AsyncTask;

import com.beltevik.fyuse.AppController.AppController;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendAndDeleteTempPic extends AsyncTask<String,Void,String>{

    @Override
    protected String doInBackground(String... params) {
        String fURL = params[0];
        FileInputStream fis;
        try {
            fis = new FileInputStream(IOHelper.getProfileUploadImage());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        ByteArrayOutputStream baos;
        baos = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int n;
        try {
            // Reads in 1024-byte chunks until read returns -1; the stream is closed in the finally
            // block on both success and failure.
            while (-1 != (n = fis.read(buf)))
                baos.write(buf, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String response = null;
        try {
            CustomHttpClient client = new CustomHttpClient(fURL);

            client.connectForMultipart();
            client.addFilePart("avatar", "avatar", baos.toByteArray());
            client.finishMultipart();
            response = client.getResponse();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        if (response != null && !response.isEmpty()) {
            JSONObject r;
            try {
                r = new JSONObject(response);
                // A missing success key counts as 0, so the local image is kept unless success is
                // positive.
                int success = r.has("success") ? r.getInt("success") : 0;
                if ( success > 0) {
                    IOHelper.deleteUploadProfileImage();
                }
            } catch (JSONException e) {
                return null;
            }
            // Runs whether or not success was positive, but is skipped when the response is not
            // valid JSON, since that path returns early.
            AppController.getInstance().updateUsernameFromJSONonlyImage(response);
        }
        return response;
    }
}
