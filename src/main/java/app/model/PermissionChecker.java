/*
 * Checks and requests runtime permissions against the context given at construction.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionChecker {
    Context context;
    public PermissionChecker(final Context context) {
        this.context = context;
    }

    /**
     * Returns false at the first permission that is not granted. Below API level 23, with a null
     * context or with a null array, it returns true without checking, and an empty array also
     * gives true.
     */
    public boolean hasPermissions(final String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The context must be an Activity for this cast to succeed.
     */
    public void requestPermissions(final String[] permissions, final int requestCode) {
        ActivityCompat.requestPermissions(
                (Activity)context,
                permissions,
                requestCode);
    }
}
