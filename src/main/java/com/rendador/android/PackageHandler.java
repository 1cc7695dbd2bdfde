package com.rendador.android;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rendador.RendaDorApp;
import com.rendador.musicobject.AndroidPackage;
import com.rendador.musicobject.impl.AndroidPackageImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the apps the user installed (system apps left out) for the package service, which
 * reports them to the server.
 */
public class PackageHandler {

    public PackageHandler() {
    }

    public List<AndroidPackage> getInstalledPackages() {
        PackageManager pm = RendaDorApp.getInstance().getPackageManager();
        List<PackageInfo> infos = pm.getInstalledPackages(0);
        ArrayList<AndroidPackage> out = new ArrayList<AndroidPackage>(infos.size());
        for (PackageInfo pi : infos) {
            ApplicationInfo ai = pi.applicationInfo;
            if (ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                continue;
            }
            AndroidPackageImpl p = new AndroidPackageImpl();
            p.setPackageName(pi.packageName);
            p.setVersionCode(pi.versionCode);
            p.setVersionName(pi.versionName);
            out.add(p);
        }
        return out;
    }
}
