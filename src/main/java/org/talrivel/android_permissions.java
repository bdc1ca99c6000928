package org.talrivel;

import android.content.Context;

public class android_permissions {

    private static native void transmit_to_cpp(String message);


    /**
     * Ignores both arguments and only prints a fixed line to standard output.
     */
    public static void get_manage_external_storage_perm(Context my_context, String message){

        System.out.println("This is printed from JAVA");

    }

}
