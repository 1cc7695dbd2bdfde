package com.rendador.servicelayer.impl;

import com.rendador.android.PackageHandler;
import com.rendador.message.messages.impl.ClientEvent;
import com.rendador.musicobject.AndroidPackage;
import com.rendador.musicobject.dao.AndroidPackageDAO;
import com.rendador.servicelayer.AndroidPackageService;
import com.rendador.servicelayer.MessagingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reports the installed packages to the server. Each resolve pass compares the installed packages
 * (name and version code) with those already reported (table androidpackage): new or updated ones
 * are stored, removed ones deleted, and when anything changed the whole installed list is queued
 * as one PACKAGES event (items "name versionCode versionName").
 */
public class AndroidPackageServiceImpl extends BaseServiceImpl implements AndroidPackageService {
    private final PackageHandler handler;
    private final MessagingService messService;
    private final AndroidPackageDAO pkgDAO;

    public AndroidPackageServiceImpl(PackageHandler handler, MessagingService ms, AndroidPackageDAO dao) {
        this.handler = handler;
        this.messService = ms;
        this.pkgDAO = dao;
    }

    private static String key(AndroidPackage p) {
        return p.getPackageName() + " " + p.getVersionCode();
    }

    public void resolve() {
        List<AndroidPackage> installed = handler.getInstalledPackages();
        if (installed == null) {
            return;
        }
        HashMap<String, AndroidPackage> reported = new HashMap<String, AndroidPackage>();
        for (AndroidPackage p : pkgDAO.readAll()) {
            reported.put(key(p), p);
        }
        boolean changed = false;
        ArrayList<String> items = new ArrayList<String>(installed.size());
        for (AndroidPackage p : installed) {
            items.add(key(p) + " " + (p.getVersionName() == null ? "" : p.getVersionName()));
            if (reported.remove(key(p)) == null) {
                pkgDAO.insert(p);
                changed = true;
            }
        }
        for (AndroidPackage gone : reported.values()) {
            pkgDAO.delete(gone.getId());
            changed = true;
        }
        if (changed) {
            messService.itemsChanged(ClientEvent.PACKAGES, items);
        }
    }
}
