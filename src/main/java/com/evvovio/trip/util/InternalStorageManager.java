/*
 * Keeps a user email and password in a private internal file and mirrors them in a lazily created
 * singleton. The constructor reads the file once, so the getters return what was stored at first
 * use, and writeFile afterwards updates both the fields and the file. The file holds the email on
 * its first line and the password on its second; empty values are held as null in memory.
 */
package com.evvovio.trip.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evvovio.trip.base.EvvovioApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class InternalStorageManager {

    private static InternalStorageManager _instance = null;

    private static final String FILE_NAME = "evvovio_data";
    private static final char NEW_LINE = '\n';
    static final String TAG = "InternalStorageManager";

    private String _userEmail = null;
    private String _userPassword = null;

    /**
     * Created on the first call; every later call returns the same instance.
     */
    public static InternalStorageManager instance() {
        if (_instance == null) {
            _instance = new InternalStorageManager();
        }
        return _instance;
    }

    private InternalStorageManager() {
        _instance = this;
        readFile();
    }

    /**
     * Reads at most two lines. A missing file raises an IOException that is only logged, leaving
     * both values null; a missing second line makes readLine return null, which isEmpty treats as
     * empty.
     */
    private void readFile() {
        Context context = EvvovioApplication.instance().getApplicationContext();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(context.openFileInput(FILE_NAME)));
            String value = in.readLine();
            _userEmail = TextUtils.isEmpty(value) ? null : value;
            value = in.readLine();
            _userPassword = TextUtils.isEmpty(value) ? null : value;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (in != null) {
                try {in.close();} catch (IOException e) {Log.e(TAG, e.getMessage());}
            }
        }
    }

    /**
     * The fields get null for empty input, but the raw arguments are what is written, so neither
     * may be null. MODE_PRIVATE replaces earlier file content, and no newline follows the
     * password, which readLine still reads as the last line.
     */
    public void writeFile(String userEmail, String userPassword) {
        _userEmail = TextUtils.isEmpty(userEmail) ? null : userEmail;
        _userPassword = TextUtils.isEmpty(userPassword) ? null : userPassword;
        Context context = EvvovioApplication.instance().getApplicationContext();
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
            out.write(userEmail.getBytes());
            out.write(NEW_LINE);
            out.write(userPassword.getBytes());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (out != null) {
                try {out.close();} catch (IOException e) {Log.e(TAG, e.getMessage());}
            }
        }
    }

    public String getUserEmail() {
        return _userEmail;
    }

    public String getUserPassword() {
        return _userPassword;
    }


}
