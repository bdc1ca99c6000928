package org.talrivel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

public class android_permissions {

    private static native void transmit_to_cpp(String message);


    /**
     * Prints a fixed line to standard output, then, on Android 11 and later, opens this app's
     * all-files access settings screen when MANAGE_EXTERNAL_STORAGE is not granted yet. The message
     * is not used.
     */
    public static void get_manage_external_storage_perm(Context my_context, String message){

        System.out.println("This is printed from JAVA");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager())
        {
            // The C++ side may hand in a non-activity context, which needs a new task.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + my_context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            my_context.startActivity(intent);
        }

    }

}
