/*
 * On a connectivity change, checks reachability and retries uploading a sport whose id is still
 * stored in preferences.
 */
package com.talriza.watchbase.service.sportservice.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talriza.watchbase.service.sportservice.UploadSportService;

public class SportsReceiver extends BroadcastReceiver {
    private static final String CONNECT_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    private HProfile sp;

    @Override
    public void onReceive(Context context, Intent intent) {

        // sp is set here on each broadcast, before checkSportUpload reads it.
        sp = new HProfile(context);
        String action = intent.getAction();
        if (CONNECT_CHANGE_ACTION.equals(action)) {
            Log.d("SportsReceiver", "运动网络变化,检测失败数据");
            // Nothing is retried unless the ping succeeds.
            if (SystemUtil.ping()) {
                checkSportUpload(context);
            }

        }
    }

    private void checkSportUpload(Context mContext) {
        String sportid = sp.getString(Constants.UPLOAD_ID_KEY);
        // An empty stored id means nothing is pending.
        if (sportid.length() == 0) {
            return;
        }
        Log.d("SportsReceiver", "运动失败数据上传");
        // Runs the upload task with the stored id and the string true.
        new UploadSportUtil(mContext).execute(sportid, "true");
    }

    /**
     * Starts UploadSportService through the application context, with the id and flag stored under
     * the bundle keys from Constants.
     */
    void uploadSport(Context context, String id, boolean isBatch) {
        Intent intent = new Intent(context.getApplicationContext(), UploadSportService.class);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.BUNDLE_SPORT_ID, id);
        bundle.putBoolean(Constants.BUNDLE_BATCH_ID, isBatch);
        intent.putExtras(bundle);
        context.getApplicationContext().startService(intent);
    }
}
