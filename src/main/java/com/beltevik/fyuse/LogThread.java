/*
 * Packs the last session's log into an encrypted file on a background thread. The session file is
 * zipped into the log directory, the zip is read back and encrypted with SecurityUtils.encryptPBE,
 * and the result is written with its IV and salt placed in front. Any exception during encryption
 * or writing is printed and ends the run.
 */
package com.beltevik.fyuse;

import java.io.File;
import java.nio.ByteBuffer;

public class LogThread extends Thread
{
    private File lastSessionFile;
    private boolean bLastSessionCrashed=false;

    public LogThread(File last_session, boolean bLastSessionCrashed)
    {
        lastSessionFile = last_session;
        this.bLastSessionCrashed = bLastSessionCrashed;
    }
    @Override
    public void run()
    {
        String []filesToZip = new String[1];
        filesToZip[0] = lastSessionFile.toString();
        Compress c = new Compress(filesToZip, IOHelper.getLogDirectory()+ File.separator+GlobalConstants.g_SESSION_ZIP_FILE);
        c.zip();

        byte []inputBytes = SecurityUtils.getBytesForFile(IOHelper.getLogDirectory() + File.separator + GlobalConstants.g_SESSION_ZIP_FILE);
        try
        {
            byte [] encryptedBytes = SecurityUtils.encryptPBE(inputBytes);
            // The output layout is IV, then salt, then ciphertext, sized as their sum; for
            // example, a 16-byte IV, an 8-byte salt and a 1000-byte ciphertext give a 1024-byte
            // file.
            byte [] outputBuffer = new byte[encryptedBytes.length + SecurityUtils.getIV().length + SecurityUtils.getSalt().length];
            ByteBuffer outputDataBuffer = ByteBuffer.wrap(outputBuffer);
            outputDataBuffer.put(SecurityUtils.getIV(), 0, SecurityUtils.getIV().length);
            outputDataBuffer.put(SecurityUtils.getSalt(), 0, SecurityUtils.getSalt().length);
            outputDataBuffer.put(encryptedBytes, 0, encryptedBytes.length);
            SecurityUtils.saveBytesToFile(IOHelper.getLogDirectory()+ File.separator+GlobalConstants.g_SESSION_ENCRYPTED_FILE, outputBuffer);

            // When enabled, this reads the file back in the same order, restores IV and salt into
            // SecurityUtils, and decrypts the remainder to original.zip; the read order must match
            // the write order above.
            final boolean ENCRYPT_DECRYPT_TEST = false;

            if (ENCRYPT_DECRYPT_TEST)
            {
                inputBytes = SecurityUtils.getBytesForFile(IOHelper.getLogDirectory() + File.separator + GlobalConstants.g_SESSION_ENCRYPTED_FILE);
                outputDataBuffer = ByteBuffer.wrap(inputBytes);
                outputDataBuffer.rewind();

                byte[] iv = new byte[SecurityUtils.getIV().length];
                outputDataBuffer.get(iv, 0, SecurityUtils.getIV().length);
                SecurityUtils.setIV(iv);

                byte[] salt = new byte[SecurityUtils.getSalt().length];
                outputDataBuffer.get(salt, 0, SecurityUtils.getSalt().length);
                SecurityUtils.setSalt(salt);

                byte[] inputData = new byte[inputBytes.length - salt.length - iv.length];

                outputDataBuffer.get(inputData, 0, inputData.length);

                byte[] decrypt = SecurityUtils.decryptPBE(inputData);
                SecurityUtils.saveBytesToFile(IOHelper.getLogDirectory() + File.separator + "original.zip", decrypt);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
