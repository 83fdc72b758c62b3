/*
 * Checks the application's startup under Robolectric. onCreate must delete the SoUpdate and il2cpp
 * folders under the files dir only when the saved lastversion differs from the app's version, and
 * must then store the current version. Every field of the two bridged R classes must name a
 * resource with the same entry name and type, and sample layouts and a string must load.
 */
package com.jalderio.amld.myactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {

    @Test
    public void StartClearsUpdatedLibrariesOnlyWhenTheVersionChanged() throws Exception {
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        SharedPreferences share = app.getSharedPreferences("amld", 0);
        // Robolectric ran onCreate when it built the application, which already stored 1.0.0.
        assertEquals("1.0.0", share.getString("lastversion", ""));

        // commit rather than apply, so the old version is on disk before onCreate reads it.
        share.edit().putString("lastversion", "0.9").commit();
        File soUpdate = MakeFolder(app, "SoUpdate");
        File il2cpp = MakeFolder(app, "il2cpp");
        app.onCreate();
        assertFalse(soUpdate.exists());
        assertFalse(il2cpp.exists());
        assertEquals("1.0.0", share.getString("lastversion", ""));

        // The version now matches, so a second onCreate must leave the new folders and their files
        // alone.
        MakeFolder(app, "SoUpdate");
        MakeFolder(app, "il2cpp");
        app.onCreate();
        assertTrue(new File(soUpdate, "lib.so").exists());
        assertTrue(new File(il2cpp, "lib.so").exists());
    }

    @Test
    public void EveryBridgedResourceExists() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> bridge : new Class<?>[] {com.sq.base.host.R.class, com.sq.common.ui.base.R.class}) {
            for (Class<?> type : bridge.getClasses()) {
                for (Field field : type.getFields()) {
                    // The fields are static ints, read with a null target.
                    int id = field.getInt(null);
                    // The field and its nested class must match the resource's entry and type
                    // names; R.layout.x must be a layout named x.
                    assertEquals(field.getName(), res.getResourceEntryName(id));
                    assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                }
            }
        }
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        assertNotNull(inflater.inflate(com.sq.base.host.R.layout.sysq_host_user_protocol, null));
        assertNotNull(inflater.inflate(com.sq.common.ui.base.R.layout.sy37_web_tool_bar, null));
        assertEquals("Network error", res.getString(com.sq.common.ui.base.R.string.net_error_title));
    }

    private static File MakeFolder(CustomApplication app, String name) throws Exception {
        File folder = new File(app.getFilesDir(), name);
        folder.mkdirs();
        // createNewFile returns true only when the file did not exist before, so the folder starts
        // with exactly this file.
        assertTrue(new File(folder, "lib.so").createNewFile());
        return folder;
    }
}
