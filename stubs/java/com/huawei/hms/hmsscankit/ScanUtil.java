// Stand-in for the HMS ScanKit entry point (com.huawei.hms.hmsscankit), which is not on Maven
// Central. The camera scanner is a device, so this plain stand-in opens no camera: startScan
// answers the calling activity's onActivityResult (posted on the main looper, as a result
// arriving later) with the text that whoever plays the camera handed in beforehand through
// setNextResult, as RESULT_OK with an HmsScan under RESULT; with none, RESULT_CANCELED.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScanUtil {
    public static final String RESULT = "SCAN_RESULT";
    public static final int SUCCESS = 0;

    private static String nextResult;

    /** The text the next scan "reads"; null makes it a cancelled scan. Used once. */
    public static synchronized void setNextResult(String text) {
        nextResult = text;
    }

    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        final String text;
        synchronized (ScanUtil.class) {
            text = nextResult;
            nextResult = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent data = null;
            int resultCode = Activity.RESULT_CANCELED;
            if (text != null) {
                data = new Intent().putExtra(RESULT, new HmsScan(text));
                resultCode = Activity.RESULT_OK;
            }
            deliver(activity, requestCode, resultCode, data);
        });
        // Always SUCCESS, and the options are ignored; the real startScan limits the scan to the
        // chosen code types and can return error codes, such as when camera permission is missing.
        return SUCCESS;
    }

    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot deliver the scan result", e);
        }
    }
}
