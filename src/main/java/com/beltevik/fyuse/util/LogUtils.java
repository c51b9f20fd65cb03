/*
 * Records and uploads the app's debug logs. restartLogging empties the session log file and starts
 * a logcat process that writes into it. sendLog renames that file, then uses encryptFile to zip
 * and encrypt it into a timestamped archive and, when the network is up, runs uploadLogFiles.
 * uploadLogFiles and uploadDbFiles scan a directory for archives with a matching extension and
 * start a PutFile upload for each, at most five per call. A file is deleted only after the server
 * answers with a positive "success" value. logcatProcess is shared state between successive
 * restartLogging calls.
 */
package com.beltevik.fyuse.util;

import android.os.AsyncTask;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.Compress;
import com.beltevik.fyuse.CountlyEvents;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.PutFile;
import com.beltevik.fyuse.PutFileListener;
import com.beltevik.fyuse.SecurityUtils;
import com.beltevik.fyuse.feed.RestApi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles processing the debug logs.
 */
public class LogUtils {
    // Tag for this class
    private static final String TAG = LogUtils.class.getCanonicalName();
    private static final boolean VERBOSE = false;

    // Base URL for log uploads.
    private static final String LOG_PREFIX = "https://logs.example/api/hw/1.0/";

    /**
     * One worker thread runs the uploadDbFiles directory scans one after another in submit order;
     * the uploads themselves run elsewhere.
     */
    private static ExecutorService uploadService = Executors.newSingleThreadExecutor();

    /**
     * The logcat process started by the latest restartLogging call.
     */
    private static Process logcatProcess;

    /**
     * Called after each exec so the pipes to the child process are released; any failure to close
     * a stream is ignored so the other streams still get closed.
     */
    private static void closeStreams(Process process) {
        try { process.getOutputStream().close(); } catch (IOException ignored) { }
        try { process.getInputStream().close(); } catch (IOException ignored) { }
        try { process.getErrorStream().close(); } catch (IOException ignored) { }
    }

    /**
     * The number of log files to send at a time.
     */

    private static final int NUM_LOGS_TO_UPLOAD_AT_ONCE_LIMIT = 5;

    public static void logInflate(String where) {
    }

    /**
     * The session file is zipped into a fixed zip path in the log directory, so each call
     * overwrites the previous zip. Returns false if encryption or writing throws; the zip and read
     * steps sit outside the try block.
     */
    public static boolean encryptFile(String sessionFilename, String encryptedFileName) {
        // Compress session file.
        String [] sessionStrings = { sessionFilename };

        Compress c = new Compress(sessionStrings, IOHelper.getLogDirectory()
                + File.separator + GlobalConstants.g_SESSION_ZIP_FILE);
        c.zip();

        // read zipped file in as bytes
        byte[] zippedData = SecurityUtils.getBytesForFile(IOHelper.getLogDirectory()
                + File.separator + GlobalConstants.g_SESSION_ZIP_FILE);

        boolean encryptionSuccess = true;

        try {
        	// encrypt the bytes
            byte[] encryptedData = SecurityUtils.encryptPBE(zippedData);

	        // encrypted data should be stored as (IV + SALT + ENCRYPTED_DATA)
            byte[] outputData = new byte[encryptedData.length + SecurityUtils.getIV().length + SecurityUtils.getSalt().length];

            // ByteBuffer writes one part after another, so this order fixes the file layout of IV,
            // then salt, then ciphertext, which anything reading the file must split by those same
            // lengths.
            ByteBuffer outputDataBuffer = ByteBuffer.wrap(outputData);
            outputDataBuffer.put(SecurityUtils.getIV(), 0, SecurityUtils.getIV().length);
            outputDataBuffer.put(SecurityUtils.getSalt(), 0, SecurityUtils.getSalt().length);
            outputDataBuffer.put(encryptedData, 0, encryptedData.length);

            SecurityUtils.saveBytesToFile(encryptedFileName, outputData);

        } catch (Exception e) {
            e.printStackTrace();
        	encryptionSuccess = false;
        }

        return encryptionSuccess;
    }

    /**
     * Uploads all the events database dumps (tilts data).
     */
    public static void uploadDbFiles(final String logDirectory) {
        // The flush start and end events both fire on the calling thread around submit, which does
        // not wait, so the end event is recorded before the scan runs.
        CountlyEvents.startTiltFlush();
        DLog.d("FY_TILT_START_FLUSH", "");
        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                File logDirectoryPath = new File(logDirectory);
                // list returns null if the path is not a directory or cannot be read, and the null
                // check then skips the whole scan.
                String files[] = logDirectoryPath.list();

                int logsSent = 0;

                if (files != null) {
                    for (String fileName : files) {

                        // return ends the scan, not just this file, once five uploads have been
                        // started in this run.
                        if (logsSent >= NUM_LOGS_TO_UPLOAD_AT_ONCE_LIMIT) {
                            return;
                        }

                        String fileNameSplit[] = fileName.split("\\.");

                        final String extension;
                        // The extension is "." plus the text after the last dot; a name without a
                        // dot yields "." plus the whole name, which fails the check below.
                        extension = "." + fileNameSplit[fileNameSplit.length - 1];

                        if (extension.equals(GlobalConstants.g_TILTS_ARCHIVED_FILE_EXTENSION.toString())) {

                            final String filepath = logDirectory + File.separator + fileName;
                            final File sessionFile = new File(filepath);

                            // Empty or vanished files are skipped and do not count toward the
                            // limit.
                            if (sessionFile != null && sessionFile.exists() && sessionFile.length() > 0) {

                                String url;
                                // Both branches send the free-user key and token; a logged-in user
                                // also adds the session access token.
                                if (AppController.isLogged()) {
                                    final String key = RestApi.getKeyForFreeUsers();
                                    final String token = RestApi.getTokenForFreeUsers();

                                    url = LOG_PREFIX + "logs/crash/?key=" + key +
                                            "&access_token=" + AppController.getInstance().getToken() +
                                            "&token=" + token;

                                } else {
                                    final String key = RestApi.getKeyForFreeUsers();
                                    final String token = RestApi.getTokenForFreeUsers();
                                    url = LOG_PREFIX + "logs/crash/?key=" + key +
                                            "&token=" + token;
                                }

                                final PutFileListener listener = new PutFileListener() {
                                    @Override
                                    public void onProgress(long progress, long total) {
                                    }

                                    @Override
                                    public void finishedUploadWithResult(boolean success) {

                                    }

                                    @Override
                                    public void onResponse(final String response) {
                                        try {
                                            // Only a parsable response with a success value above
                                            // zero deletes the file; a null or failed response
                                            // leaves it for a later scan.
                                            if (response != null) {
                                                final JSONObject data = new JSONObject(response);
                                                final int success = data.getInt("success");

                                                if (success > 0) {
                                                    final File sentFile = new File(filepath);
                                                    if (sentFile.exists()) {
                                                        sentFile.delete();
                                                    }
                                                    CountlyEvents.registerTiltFileUploadSuccess();
                                                    DLog.d("FY_TILT_FILE_UPLOAD_SUCCESS", "");
                                                } else {
                                                    CountlyEvents.registerTiltFileUploadFailed();
                                                    DLog.d("FY_TILT_FILE_UPLOAD_FAILED", "");
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // Unreadable response: the file is kept for a later attempt.
                                        }
                                    }
                                };
                                // The counter rises before execution, so an upload whose start
                                // throws still uses up one of the five slots.
                                logsSent++;

                                try {
                                    PutFile task = new PutFile(sessionFile.getAbsolutePath(), url, listener);
                                    // The upload runs on the shared AsyncTask pool, so
                                    // uploadService serializes only the scans, not the network
                                    // transfers.
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (RejectedExecutionException e) {
                                    e.printStackTrace();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                // The started event is recorded even when the execute call above
                                // threw.
                                CountlyEvents.registerTiltFileUploadStarted();
                                DLog.d("FY_TILT_FILE_UPLOAD_STARTED", "");
                            } else {
                                DLog.d(TAG, "uploadDbFiles: sessionFile does not exist!");
                            }
                        }
                    }
                }
            }
        };
        uploadService.submit(uploadTask);
        CountlyEvents.endTiltFlush();
        DLog.d("FY_TILT_END_FLUSH", "");
    }

    /**
     * Uploads the archived log files, flagging crash logs as such.
     */
    public static void uploadLogFiles(final String logDirectory) {

        // Unlike uploadDbFiles, this scan runs on the calling thread.
        File logDirectoryPath = new File(logDirectory);
        String files[] = logDirectoryPath.list();

        int logsSent = 0;

        if (files != null) {
            for (String fileName : files) {

                if (logsSent >= NUM_LOGS_TO_UPLOAD_AT_ONCE_LIMIT) {
                    return;
                }

                String fileNameSplit[] = fileName.split("\\.");

                if (fileNameSplit.length < 2) {
                    // If it doesn't have an extension, it's not worth processing.
                    continue;
                }

                // The crash flag comes from the segment before the extension; sendLog names crash
                // archives "crash_<timestamp>_" plus the extension, so that segment contains
                // "crash".
                final boolean isCrashLog = fileNameSplit[fileNameSplit.length - 2].contains("crash");

                final String extension;
                extension = "." + fileNameSplit[fileNameSplit.length - 1];

                // The constant is compared with a leading dot, matching how extension is built
                // above.
                if (extension.equals(GlobalConstants.g_LOGS_ARCHIVED_FILE_EXTENSION.toString())) {

                    final String filepath = logDirectory + File.separator + fileName;

                    final File sessionFile = new File(filepath);

                    if (sessionFile != null && sessionFile.exists() && sessionFile.length() > 0) {

                        String url;
                        if (AppController.isLogged()) {
                            // The URL carries the app version as id, the free-user key and token,
                            // the OS and the user id, plus the access token when logged in.
                            url = LOG_PREFIX + "logs/?id=" + AppController.getInstance().getVersionNumber() +
                                    "&key=" + RestApi.getKeyForFreeUsers() +
                                    "&token=" + RestApi.getTokenForFreeUsers() +
                                    "&access_token=" + AppController.getToken() +
                                    "&os=android" + "&uid=" + AppController.getInstance().getUid();
                        } else {
                                url = LOG_PREFIX + "logs/?id=" + AppController.getInstance().getVersionNumber() +
                                        "&key=" + RestApi.getKeyForFreeUsers() +
                                        "&token=" + RestApi.getTokenForFreeUsers() +
                                        "&os=android" + "&uid=" + AppController.getInstance().getUid();
                        }

                        if (isCrashLog) {
                            url += "&crash=1";
                        }

                        // The platform value appended to the URL is "sdk".
                        String t = "sdk";

                        if (!t.equals("")) {
                            url += "&platform=" + t;
                        }

                        final PutFileListener listener = new PutFileListener() {
                            @Override
                            public void onProgress(long progress, long total) {
                            }

                            @Override
                            public void finishedUploadWithResult(boolean success) {

                            }

                            @Override
                            public void onResponse(final String response) {
                                // A file is removed only after a positive success value, so
                                // archives that fail stay in the directory and are picked up by
                                // later calls.
                                if (response != null) {
                                    try {
                                        final JSONObject data = new JSONObject(response);
                                        final int success = data.getInt("success");
                                        if (success > 0) {
                                            final File sentFile = new File(filepath);
                                            if (sentFile.exists()) {
                                                sentFile.delete();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // Unreadable response: the file is kept for a later attempt.
                                    }
                                }
                            }
                        };

                        // Counted before the upload starts, as in uploadDbFiles, so failed starts
                        // also count toward the limit.
                        logsSent++;
                        try {
                            PutFile task = new PutFile(sessionFile.getAbsolutePath(), url, listener);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (RejectedExecutionException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                    } else {
                        DLog.d(TAG, "uploadDbFiles: sessionFile does not exist!");
                    }
                }
            }
        }
    }

    /**
     * Renames a file, and adds a timestamp.
     * @return the new file name
     */
    public static String renameAndTimestampFile(final String directory, final String filepath, final String extension) {
        File oldLogFile = new File(filepath);
        // The new name is a timestamp plus the given extension, placed in the given directory.
        String uniqueFilename = IOHelper.createTimestampString() + extension;
        File uniqueFile = new File(directory, uniqueFilename);
        oldLogFile.renameTo(uniqueFile);
        // The generated name is returned whether or not renameTo succeeded, since its boolean
        // result is not checked.
        return uniqueFilename;
    }

    /**
     * Clears the session log file and starts writing logcat output into it
     * (verbose for the SDK tag, errors for everything else).
     */
    public static void restartLogging() {
        try {
            // The earlier logcat process is stopped first so only one process writes into the
            // session file.
            if (logcatProcess != null) {
                closeStreams(logcatProcess);
                logcatProcess.destroy();
                logcatProcess = null;
            }

            // Empty the logs --- this should start the logs at the start of the session.
            File filename = new File(IOHelper.getLogDirectory() + File.separator + GlobalConstants.g_SESSION_LOG_FILE);

            // createNewFile returns false when the file already exists; deleting and creating it
            // again leaves an empty file.
            if (!filename.createNewFile()) {
                filename.delete();
                filename.createNewFile();
            }

            String[] clearLogcat = {"logcat", "-c" };
            // Clearing the logcat buffer keeps older entries out of the new file; the clear
            // command is not waited for.
            closeStreams(Runtime.getRuntime().exec(clearLogcat));

            String[] logCommand = {"logcat", "-f", filename.getAbsolutePath(), "com.beltevik.sdk:V", "*:E"};
            // exec starts logcat as a separate process that keeps writing to the file, and it does
            // not wait for it. The filter keeps everything from com.beltevik.sdk and only errors
            // from other tags.
            logcatProcess = Runtime.getRuntime().exec(logCommand);
            // logcat writes through -f rather than its output stream, so closing the pipes here
            // does not stop the logging.
            closeStreams(logcatProcess);

            // chmod 600 limits the log file to its owner, and 700 does the same for the log
            // directory.
            String[] chmod = {"chmod", "600", filename.getAbsolutePath()};
            closeStreams(Runtime.getRuntime().exec(chmod));
            chmod = new String[] {"chmod", "700", IOHelper.getLogDirectory()};
            closeStreams(Runtime.getRuntime().exec(chmod));

        } catch (IOException e){
            // An IOException is only printed; if it happens after the old process was stopped,
            // logcatProcess stays null and no logging runs.
            e.printStackTrace();
        }
    }

    /**
     * Sends log, including crash log if necessary
     */
    public static void sendLog(boolean crash) {

        // /logs/?id=[client-version]&crash=1&key=[fyc-key]&token=[your-auth-token-here]

        // Move previous log to lastlog
        File oldLogFile = new File(IOHelper.getLogDirectory() + File.separator + GlobalConstants.g_SESSION_LOG_FILE);

        // With no session log file, nothing is archived or uploaded.
        if(oldLogFile.exists()) {

            String lastLogFileStr = IOHelper.getLogDirectory() + File.separator + GlobalConstants.g_LAST_SESSION_LOG_FILE;
            File lastLogFile = new File(lastLogFileStr);
            // The rename moves the current session log aside under the last-session name, which
            // encryptFile then reads.
            oldLogFile.renameTo(lastLogFile);

            String ext;
            ext = GlobalConstants.g_LOGS_ARCHIVED_FILE_EXTENSION.toString();

            // With crash set this gives "<log dir>/crash_<timestamp>_" plus the archived
            // extension, which puts "crash" in the second-to-last dot segment that uploadLogFiles
            // checks.
            final String crashFileName = IOHelper.getLogDirectory() + File.separator
                    + (crash?"crash_":"")
                    + IOHelper.createTimestampString() + "_" + ext;
            encryptFile(lastLogFileStr, crashFileName);

            // If there is an active connection, upload it right away
            if (AppController.getInstance().isNetworkAvailable()) {
                // The upload covers any archives left over from earlier failures as well as the
                // new one, still limited to five per call.
                LogUtils.uploadLogFiles(IOHelper.getLogDirectory());
            }

        } else {
            DLog.d(TAG, "Previous session log file does not exist.");
            // No old session log file.
        }
    }
}
