/*
 * Application subclass that, on each process start, compares the installed version name with the
 * one saved in private preferences. If they differ, it deletes two folders under the files
 * directory and saves the new version.
 */
package com.jalderio.amld.myactivity;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.jalderio.amld.util.DeleteFileUtil;
import com.jalderio.amld.util.Logger;
import com.sqwan.msdk.SQApplication;

public class CustomApplication extends SQApplication {
    private SharedPreferences share;

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so both folders are gone before the base class's setup
        // starts.
        DeleteDllByUpgradeApk();
        super.onCreate();
    }

    // Clears the updated native libraries when the installed app version changed
    void DeleteDllByUpgradeApk(){
        share=getSharedPreferences("amld", MODE_PRIVATE);
        String lastVersion=share.getString("lastversion","");
        String curVersion=GetAppVersion();
        Logger.d("----lastversion:"+lastVersion, false);
        Logger.d("----curversion:"+curVersion, false);

        // On first launch the stored value is "", so any non-empty version clears the folders.
        if(!curVersion.equals(lastVersion)){
            DeleteFileUtil.delFolder(getFilesDir()+"/SoUpdate");
            DeleteFileUtil.delFolder(getFilesDir()+"/il2cpp");
            // Saved only after both deletions, with a synchronous commit.
            share.edit().putString("lastversion",curVersion).commit();
        }
    }

    public String GetAppVersion(){
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
        }
        // Returns "" when the package lookup throws.
        return versionName;
    }


}
