/*
 * Static helpers for joining byte arrays, reading and writing files in the app's files directory,
 * clamping, describing a fixed set of HTTP status codes, and scoring a value on a 0–5 scale. The
 * file methods build paths as filesDir/filename and log I/O failures instead of throwing, so
 * callers get a path, an empty string or nothing back even when the operation failed.
 */
package ai.dordevik.anurasdk.utils;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Helpers {
    private static final String TAG = Helpers.class.getSimpleName();

    /**
     * The result holds all of a followed by all of b; [1,2] and [3] give [1,2,3], and either may
     * be empty.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c= new byte[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Returns false if the file is absent or could not be deleted.
     */
    public static boolean deleteFile(Context ctx, String filename) {
        String filePath = ctx.getFilesDir().getAbsolutePath() + File.separator + filename;
        File file = new File(filePath);
        return file.delete();
    }

    /**
     * The Base64 text is decoded before writing; the path is returned even if the write failed, so
     * the file may be missing or partial.
     */
    public static String saveImageStream(Context ctx, String filename, String src) {
        String filePath = ctx.getFilesDir().getAbsolutePath() + File.separator + filename;

        byte[] imgStream = Base64.decode(src, Base64.NO_WRAP);

        try {
            FileOutputStream out = new FileOutputStream(filePath);
            out.write(imgStream, 0, imgStream.length);
            out.close();
        } catch (IOException e) {
            AnuLogUtil.e(TAG, "Failed on writing to file: " + filename + " " + e.getMessage());
        }

        return filePath;
    }

    /**
     * Unlike the other writers, filename is used as given, not resolved under the files directory.
     */
    public static void writeByteToFile(byte[] bytes, String filename) {
        try {
            FileOutputStream out = new FileOutputStream(filename);
            out.write(bytes);
            out.close();
        } catch (IOException e) {
            AnuLogUtil.e("Exception", "File write failed: " + e.toString());
        }
    }

    public static void writeStringToFile(Context ctx, String filename, String data) {
        String filePath = ctx.getFilesDir().getAbsolutePath() + File.separator + filename;

        try {
            FileOutputStream out = new FileOutputStream(filePath);
            // getBytes uses the platform default charset, and readStringFromFile decodes with the
            // same default, so the two round-trip.
            out.write(data.getBytes());
            out.close();
        } catch (IOException e) {
            AnuLogUtil.e(TAG, "Failed on writing to file: " + filename + " " + e.getMessage());
        }
    }
    public static String readStringFromFile(Context ctx, String filename) {
        // Starts empty so a missing or unreadable file yields an empty string instead of null.
        String output = "";
        String filePath = ctx.getFilesDir().getAbsolutePath() + File.separator + filename;

        try (FileInputStream in = new FileInputStream(filePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;

            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            output = out.toString();
            out.close();
        } catch (IOException e) {
            AnuLogUtil.e(TAG, "Failed on writing to file: " + filename + " " + e.getMessage());
        }

        return output;
    }

    /**
     * The upper bound wins if min exceeds max: clampValue(5, 10, 0) returns 0.
     */
    public static double clampValue(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Codes other than the nine listed return "Unknown"; HttpCodeToTitle covers the same nine.
     */
    public static String HttpCodeToDescription(int code) {
        switch (code) {
            case 200:
                return "The request was successful";
            case 201:
                return "The request was successful and a resource was created";
            case 204:
                return "The request was successful but there is no representation to return (i.e. the response is empty)";
            case 400:
                return "The request could not be understood or was missing required parameters";
            case 401:
                return "Authentication failed or user doesn't have permissions for requested operation";
            case 403:
                return "Access denied";
            case 404:
                return "Resource was not found";
            case 405:
                return "Requested method is not supported for resource";
            case 408:
                return "Requested timeout after three attempts";
            default:
                return "Unknown";
        }
    }

    public static String HttpCodeToTitle(int code) {
        switch (code) {
            case 200:
                return "OK";
            case 201:
                return "Created";
            case 204:
                return "No Content";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            case 408:
                return "Request Timeout";
            default:
                return "Unknown";
        }
    }

    /**
     * Multiplies value by multiplier and maps the score linearly onto 0–5 between the bounds:
     * bounds 10 and 30 with value 4 and multiplier 5 give score 20 and result 2.5, while scores at
     * or past a bound return 0 or 5.
     */
    public static float calculateQAS(float belowRange, float aboveRange, float value, float multiplier) {
        float faceScore = value * multiplier;
        if (faceScore <= belowRange) {
            return 0.0f;
        } else if (faceScore >= aboveRange) {
            return 5.0f;
        } else {
            return 5.0f * (faceScore - belowRange) / (aboveRange - belowRange);
        }
    }
}
