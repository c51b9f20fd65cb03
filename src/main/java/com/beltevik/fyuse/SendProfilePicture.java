/*
 * Uploads the stored profile image in the background. It reads the file at
 * IOHelper.getProfileImagePath() fully into memory, posts it as a multipart file part to the URL
 * given as the first task argument, and passes any non-empty server reply to AppController. The
 * reply string is the task result; it is null when the file can't be opened or read, or when the
 * upload throws.
 */
package com.beltevik.fyuse;

import android.os.AsyncTask;

import com.beltevik.fyuse.AppController.AppController;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SendProfilePicture extends AsyncTask<String,Void,String>{

    @Override
    protected String doInBackground(String... strings) {
        String response=null;
        // Executing the task with no arguments fails here; only the first argument is used.
        String url=strings[0];
        FileInputStream fis=null;
        try {
            fis= new FileInputStream(IOHelper.getProfileImagePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return response;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            // read returns -1 at end of file, and only readNum bytes of each 1024-byte chunk are
            // copied, so the last partial chunk isn't padded.
            for (int readNum; (readNum = fis.read(buf)) != -1;) {
                baos.write(buf, 0, readNum);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return response;
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            CustomHttpClient client=new CustomHttpClient(url);
            client.connectForMultipart();
            client.addFilePart("avatar","avatar",baos.toByteArray());
            client.finishMultipart();
            response=client.getResponse();
        } catch (Throwable t) {
            t.printStackTrace();
        }


        if(response!=null && !response.isEmpty()) {
            AppController.getInstance().updateUsernameFromJSONonlyImage(response);
        }
        return response;
    }




}
