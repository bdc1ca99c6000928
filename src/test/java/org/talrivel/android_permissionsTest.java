/*
 * Checks that get_manage_external_storage_perm opens the all-files-access settings page only when
 * the app op is refused. Each test sets the op or leaves its default, calls the method with the
 * application, and reads the next started activity from the shadow application.
 */
package org.talrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class android_permissionsTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void addExternalStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @Test
    public void notGrantedOpensAllFilesAccessScreen() {
        // MODE_IGNORED for this uid and package makes access count as refused.
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), application.getPackageName(), AppOpsManager.MODE_IGNORED);
        android_permissions.get_manage_external_storage_perm(application, "");
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.getAction());
        assertEquals("package:org.belrarex.touch", started.getDataString());
        // An activity started from an application context rather than an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void grantedStartsNothing() {
        // No mode is set, so the op keeps its default and the method starts nothing.
        android_permissions.get_manage_external_storage_perm(application, "");
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
