/*
 * Lazily creates one DbUtils for the sport database and returns it on every later call.
 */
package com.talriza.watchbase.service.sportservice.utils;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

public class SportDBHelper {

    private static DbUtils utils;

    public static DbUtils init(Context context){
        // Only the first call's context is used; later contexts are ignored and the same instance
        // is returned.
        if(utils == null){
            utils = DbUtils.create(context, Constants.DB_NAME, Constants.DB_VERSION, new DbUtils.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {

                }
            });
            utils.configAllowTransaction(true);
            utils.configDebug(false);
        }
        return utils;
    }
}
