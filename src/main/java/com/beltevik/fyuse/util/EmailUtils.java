/*
 * Opens the device's email apps through a chooser, with recipients, subject and body prefilled.
 * sendContactUsEmail builds a support message from string resources plus the app version, device
 * name and Android version, then hands it to sendEmail. If no app can handle the send intent, a
 * short toast is shown instead.
 */
package com.beltevik.fyuse.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.R;

public class EmailUtils{

    private static final String TAG = "EmailUtils";
    private static final boolean VERBOSE = false;

    public static void sendContactUsEmail(Context context){
        String[] to = {"support@mail.example"};

        String subject = context.getResources().getString(R.string.m_SETTINGS_SUPPORT_EMAIL_TITLE);
        // The resource body and the version are joined with no separator, and the device name and
        // Android version follow after commas; for example a body ending "v" with version "3"
        // gives "v3, <device>, <android version>".
        String body = String.format("%1$s%2$s, %3$s, %4$s",
                context.getResources().getString(R.string.m_SETTINGS_SUPPORT_EMAIL_BODY),
                AppController.getInstance().getVersionNumber(),
                IOHelper.getDeviceName(),
                AppController.getInstance().getAndroidVersion());
        // cc is passed as null; sendEmail never reads cc, so it has no effect on the intent.
        sendEmail(context, to, null, subject, body);
    }

    public static void sendEmail(Context context, String[] to, String[] cc, String subject, String body) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setData(Uri.parse("mailto:"));
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, to);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);

        try {
            // The chooser lets the user pick an app each time; startActivity throws
            // ActivityNotFoundException when nothing matches, which is turned into a toast.
            context.startActivity(Intent.createChooser(i,"Send Email"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
