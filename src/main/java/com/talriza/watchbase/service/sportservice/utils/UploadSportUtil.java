/*
 * Takes one or more sport ids and loads their segment rows and per-second node rows from the local
 * database. Each sport becomes a text record that is written to a .txt file under external
 * storage, zipped, and posted with the device IMEI to a remote endpoint. The work is a chain of
 * AsyncTasks in which each stage's onPostExecute starts the next, so stages run one after another
 * and read the outer fields (sports, isBatch, false_id and the loaded row lists) set by the first
 * stage. Success deletes the uploaded rows and the temporary folders. A failed upload records the
 * ids in the upload_id preference, and a failed ping either stores them (batch) or broadcasts them
 * (single).
 */
package com.talriza.watchbase.service.sportservice.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.talriza.watchbase.service.sportservice.bean.PartSport;
import com.talriza.watchbase.service.sportservice.bean.SportNodeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be executed with two string params: an underscore-joined id list and "true" or "false" for
 * batch mode, because doInBackground reads params[1] unconditionally.
 */
public class UploadSportUtil extends AsyncTask<String, Void, String[]> {
    private Context mContext;
    private HttpUtils mHttpUtils;
    private DbUtils mDbUtils;
    /**
     * Folder names directly under external storage: SPORT_TXT holds the generated .txt records and
     * SPORT_ZIP the zips, both wiped by deleteAll after every upload attempt.
     */
    private static String SPORT_TXT = "SPORT_TXT";
    private static String SPORT_ZIP = "SPORT_ZIP";
    private String imei;
    /**
     * Ids being processed, set once in doInBackground and reused by WriteStrTask, the final upload
     * and getDataID.
     */
    private String[] sports;
    private HProfile sp;
    private List<SportNodeInfo> sportNodeInfoList;
    private List<PartSport> partSportList;
    private boolean isBatch;
    /**
     * Snapshot of the upload_id preference taken when the task starts; setSP appends to this
     * snapshot rather than re-reading the preference.
     */
    private String false_id;

    private void initUtils() {
        imei = SystemUtil.getIMEI(mContext);
        sp = new HProfile(mContext);
        mDbUtils = SportDBHelper.init(mContext);
        initHttpUtils();
    }

    public UploadSportUtil(Context context) {
        Log.d("UploadSportUtil", "创建UploadSportUtil");

        // The application context is kept so the task, which outlives the caller's stage chain,
        // does not hold an Activity.
        mContext = context.getApplicationContext();
        initUtils();
    }

    @Override
    protected String[] doInBackground(String... params) {
        //params[0] 运动id ; params[1] 批量上传判断
        String sportid = params[0];
        // upload_id holds underscore-joined ids left over from earlier failed or offline uploads.
        false_id = sp.getString("upload_id");
        isBatch = "true".equals(params[1]);
        if (isBatch) {
            // Batch mode merges the requested ids with the leftover ids, so earlier failures are
            // retried in the same request.
            sports = transToArray(sportid, false_id);
        } else {
            sports = sportid.split("_");
        }
        Log.d("UploadSportUtil", "sports:" + sports.length);
        try {
            // These "in" queries only check that data exists; their results are kept so the
            // success callback can delete exactly these rows.
            sportNodeInfoList = mDbUtils.findAll(Selector.from(SportNodeInfo.class)
                    .where("belongid", "in", sports));
            partSportList = mDbUtils.findAll(Selector.from(PartSport.class)
                    .where("part_belongid", "in", sports));

            // Returning null stops the chain, because onPostExecute starts WriteStrTask only for a
            // non-null result; both tables must have rows for at least one id.
            if (sportNodeInfoList == null || sportNodeInfoList.size() == 0
                    || partSportList == null || partSportList.size() == 0) {
                Log.d("UploadSportUtil", "初始查询有空");
                return null;
            }
        } catch (DbException e) {
            e.printStackTrace();
            Log.d("UploadSportUtil", "开始查询数据出错");
        }
        return sports;
    }

    @Override
    protected void onPostExecute(String[] sports) {
        super.onPostExecute(sports);

        //开始写文件
        if (sports != null) {
            Log.d("UploadSportUtil", "sports查询不为空");
            // Starts the next stage from the main thread, so string building begins only after
            // this task has finished.
            new WriteStrTask().execute(sports);
        }
    }

    /**
     * Builds one record string per sport id; the outer sports field is iterated, not the passed
     * params.
     */
    private class WriteStrTask extends AsyncTask<String[], Void, Map<String, String>> {

        @Override
        protected Map<String, String> doInBackground(String[]... params) {
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < sports.length; i++) {
                try {
                    List<SportNodeInfo> nodeList = mDbUtils.findAll(Selector.from(SportNodeInfo.class)
                            .where("belongid", "=", sports[i]));
                    List<PartSport> partList = mDbUtils.findAll(Selector.from(PartSport.class)
                            .where("part_belongid", "=", sports[i]));

                    // Ids with no node rows or no segment rows are skipped, so the map may hold
                    // fewer entries than sports, or none.
                    if (nodeList == null || nodeList.size() == 0
                            || partList == null || partList.size() == 0) {
                        Log.d("UploadSportUtil", "准备拼接字符串有空");
                        continue;
                    } else {
                        // The first segment row supplies the header fields, and its part belong id
                        // also becomes the map key and later the file name.
                        PartSport partSport = partList.get(0);

                        //主要归属信息 partbelongid mode type distance time calorie 一行
                        StringBuilder sb = new StringBuilder("*");
                        sb.append(sports[i]);
                        sb.append("," + partSport.getMode());
                        sb.append("," + partSport.getType());
                        sb.append("," + partSport.getGoalDistance());
                        sb.append("," + partSport.getGoalTime());
                        sb.append("," + partSport.getGoalCal() + "\n");

                        //段信息 一行
                        for (int k = 0; k < partList.size(); k++) {
                            PartSport part = partList.get(k);

                            // Segments are concatenated with no separator but their leading "#",
                            // and only the last one ends in a newline; two parts give
                            // "#a,s1,e1#a,s2,e2\n".
                            sb.append("#");
                            sb.append(part.getPartBelongId());
                            sb.append("," + part.getPartStartTime());
                            if (k == partList.size() - 1) {
                                sb.append("," + part.getPartEndTime() + "\n");
                            } else {
                                sb.append("," + part.getPartEndTime());
                            }
                        }

                        //每秒数据 多行
                        for (int j = 0; j < nodeList.size(); j++) {
                            SportNodeInfo node = nodeList.get(j);

                            // Node rows follow the same pattern with a "&" prefix and a 1-based
                            // counter, so three nodes form one line: "&1,…&2,…&3,…\n".
                            sb.append("&" + (j + 1));
                            sb.append("," + node.getBelongId());//partid
                            sb.append("," + node.getPerEndTime());//time
                            sb.append("," + node.getLongitude());//longi
                            sb.append("," + node.getLatitude());//lat
                            sb.append("," + node.getDistance());//dis
                            sb.append("," + node.getCal());//cal
                            sb.append("," + node.getHeartRate());//heart
                            sb.append("," + node.getStep());//step
                            sb.append("," + node.getPace());//pace
                            sb.append("," + node.getType());//type
                            if (j == nodeList.size() - 1) {
                                sb.append("," + node.getSpeed() + "\n");//speed
                            } else {
                                sb.append("," + node.getSpeed());//speed
                            }
                        }
                        // HashMap keys collapse duplicates, so two ids whose first segment shares
                        // a belong id keep only the later record.
                        map.put(partSport.getPartBelongId(), sb.toString());
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
            Log.d("UploadSportUtil", "所有内容拼接完," + map.size());
            return map;
        }

        @Override
        protected void onPostExecute(Map<String, String> map) {
            super.onPostExecute(map);

            // The map is never null here since doInBackground always returns a new map; an empty
            // map still starts WriteTxtTask.
            if (map != null) {
                new WriteTxtTask(map).execute();
            }
        }
    }

    /**
     * Writes each record to SPORT_TXT/<key>.txt and returns key to file path for the zip stage.
     */
    private class WriteTxtTask extends AsyncTask<Void, Void, Map<String, String>> {
        Map<String, String> mTxtMap;

        public WriteTxtTask(Map<String, String> map) {
            mTxtMap = map;
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            Map<String, String> resMap = new HashMap<>();
            if (mTxtMap != null) {
                for (Map.Entry<String, String> entry : mTxtMap.entrySet()) {

                    Log.d("UploadSportUtil", "开始写文本" + entry.getValue().length());
                    // creatFile deletes any existing file first, so the appending write below
                    // starts from an empty file.
                    File file = creatFile(SPORT_TXT, entry.getKey());
                    writeToFile(file, entry.getValue());

                    resMap.put(entry.getKey(), file.getPath());
                }
            }
            Log.d("UploadSportUtil", "所有txt写完," + resMap.size());
            return resMap;
        }

        @Override
        protected void onPostExecute(Map<String, String> map) {
            super.onPostExecute(map);
            // Zipping and uploading happen only when at least one record was written; otherwise
            // the chain ends with nothing uploaded.
            if (map.size() != 0) {
                new CreatZipTask(map).execute();
            }
        }
    }

    /**
     * Zips each text file to SPORT_ZIP/<key>.zip and then hands off to analyseSport.
     */
    private class CreatZipTask extends AsyncTask<Void, Void, Void> {
        Map<String, String> mZipMap;

        public CreatZipTask(Map<String, String> zipMap) {
            mZipMap = zipMap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mZipMap != null) {
                for (Map.Entry<String, String> entry : mZipMap.entrySet()) {

                    Log.d("UploadSportUtil", "准备压ZIP" + entry.getKey());
                    // The zip's return value is only logged; the upload stage runs whatever the
                    // outcome.
                    String zipFile = CompressUtil.zip(entry.getValue(),
                            getDesZipPath(SPORT_ZIP, entry.getKey()), false, "");
                    Log.d("UploadSportUtil", "zipFile:" + zipFile);
                }
            }
            Log.d("UploadSportUtil", "所有txt写完,");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d("UploadSportUtil", "准备上传");
            // Upload ids come from sports, not from the zip map keys; for sports {"12","13"} the
            // data id is "12_13".
            analyseSport(isBatch, getDataID(sports));//成功才删除
        }
    }

    /**
     * When ping() returns false, batch mode overwrites upload_id with the full id list, while
     * single mode sends a broadcast carrying the id instead of storing it.
     */
    private void analyseSport(boolean isBatch, String dataID) {
        if (isBatch) {
            if (SystemUtil.ping()) {
                uploadSport(sports, dataID, isBatch);
            } else {
                sp.setString("upload_id", dataID);
            }
        } else {
            if (SystemUtil.ping()) {
                uploadSport(sports, dataID, isBatch);
            } else {
                sendTalrizaBroadcast(mContext, dataID);
            }
        }
    }

    /**
     * The id travels in the extras Bundle under key "id" with action
     * com.talriza.pass_single_sport.
     */
    private void sendTalrizaBroadcast(Context context, String id) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        intent.putExtras(bundle);
        intent.setAction("com.talriza.pass_single_sport");
        context.sendBroadcast(intent);
    }

    /**
     * sportid is the joined id string used only for recovery; the request body carries the IMEI
     * plus one file part per id, named by that id.
     */
    private void uploadSport(String[] array, final String sportid, final boolean isBatch) {
        String url = "http://sport-api.example:8081/v2Sport/SetStepdatas";

        RequestParams params = new RequestParams();
        params.addBodyParameter("imei", imei);
        for (int i = 0; i < array.length; i++) {
            String name = array[i];
            // getDesZipPath also creates the SPORT_ZIP folder if it is missing, but does not check
            // that the zip for this id exists.
            params.addBodyParameter(name, new File(getDesZipPath(SPORT_ZIP, name)));
        }
        mHttpUtils.send(HttpRequest.HttpMethod.POST, url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (responseInfo != null) {
                            String result = responseInfo.result;
                            Log.d("UploadSportUtil", "运动上传结果:" + result);
                            try {
                                JSONObject object = new JSONObject(result);
                                boolean isOK = object.getBoolean("isOk");

                                // The reply must be JSON with a boolean "isOk"; a missing key or
                                // non-JSON text throws JSONException and falls to the failure
                                // path.
                                if (isOK) {
                                    Log.d("UploadSportUtil", "上传运动成功");
                                    try {
                                        // Deletes the rows found by the first stage's "in"
                                        // queries, then the local txt and zip folders; batch mode
                                        // also clears the pending id list.
                                        mDbUtils.deleteAll(sportNodeInfoList);
                                        mDbUtils.deleteAll(partSportList);
                                        deleteAll();
                                        if (isBatch) {
                                            sp.setString("upload_id", "");
                                        }
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.d("UploadSportUtil", "上传运动失败");
                                    // Temporary files are removed on every outcome; the database
                                    // rows stay, so the ids can be rebuilt and retried later.
                                    deleteAll();
                                    if (isBatch) {
                                        sp.setString("upload_id", sportid);
                                    } else {
                                        setSP(sportid);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.d("UploadSportUtil", "解析json失败" + e.getMessage());
                                e.printStackTrace();
                                // A parse error is handled exactly like a transport failure by
                                // calling the same recovery method.
                                onFailure(new HttpException(e), e.getMessage());
                            }
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.d("UploadSportUtil", "上传运动失败" + error.getMessage());
                        deleteAll();
                        if (isBatch) {
                            sp.setString("upload_id", sportid);
                        } else {
                            setSP(sportid);
                        }
                    }
                }
        );
    }

    /**
     * Appends to the start-time snapshot: an empty snapshot with id "7" stores "7", "3_5" stores
     * "3_5_7", and a null snapshot stores nothing.
     */
    private void setSP(String sportid) {
        if (false_id != null) {
            if ("".equals(false_id)) {
                sp.setString("upload_id", sportid);
            } else {
                sp.setString("upload_id", false_id + "_" + sportid);
            }
        }
    }

    private void deleteAll() {
        CompressUtil.deleteAll(getDeleteSrc(SPORT_TXT));
        CompressUtil.deleteAll(getDeleteSrc(SPORT_ZIP));
    }

    /**
     * Returns the folder path itself, such as <external>/SPORT_ZIP, so CompressUtil.deleteAll gets
     * the whole folder.
     */
    private String getDeleteSrc(String parent) {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + parent;
    }

    /**
     * Joins with underscores, the inverse of split("_"): ["12","13"] gives "12_13", a single
     * element has no underscore and an empty array gives "".
     */
    private String getDataID(String[] data) {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            if (i == 0) {
                str.append(data[0]);
            } else {
                str.append("_" + data[i]);
            }
        }
        return str.toString();
    }

    /**
     * mkdir creates only the one named folder, which relies on the external storage root already
     * existing.
     */
    private String getDesZipPath(String parent, String child) {//运动ID

        File filepath = new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + parent + File.separator);
        if (!filepath.exists()) {
            filepath.mkdir();
        }
        return Environment.getExternalStorageDirectory().getPath()
                + File.separator + parent + File.separator + child + ".zip";
    }

    /**
     * Always returns a File whose path is SPORT_TXT/<child>.txt; if creation throws, it is only
     * logged and writeToFile then skips a missing file.
     */
    private File creatFile(String parent, String child) {

        File filepath = new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + parent + File.separator);
        if (!filepath.exists()) {
            filepath.mkdir();
        }
        File temp = new File(filepath, child + ".txt");
        if (!temp.exists()) {
            try {
                temp.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Recreating an existing file empties it, since writeToFile opens in append mode and
            // would otherwise add to old content.
            try {
                temp.delete();
                temp.createNewFile();
                Log.d("UploadSportUtil", "删除再创建" + temp.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("UploadSportUtil", "创建txt文件:" + temp.getPath());
        return temp;
    }

    // 写入文件
    private void writeToFile(File file, String msg) {
        if (!file.exists()) {
            return;
        }
        // The UTF-8 bytes are appended and the stream is closed by try-with-resources even if the
        // write throws.
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(msg.getBytes("utf-8"));
        } catch (IOException e) {
            Log.d("UploadSportUtil", "写txt异常" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Merges two id lists without duplicates; "12_13" and "13_" give {"12","13"} in unspecified
     * order.
     */
    private String[] transToArray(String s1, String s2) {
        String[] split1 = s1.split("_");
        String[] split2 = s2.split("_");

        Set<String> result = new HashSet<>();
        result.addAll(Arrays.asList(split1));
        result.addAll(Arrays.asList(split2));
        // An empty string appears when s2 is "" (the split returns [""]), or from doubled
        // underscores, and is not a valid id.
        result.remove("");
        return result.toArray(new String[0]);
    }

    private void initHttpUtils() {
        mHttpUtils = new HttpUtils();
        // The cache is sized at one eighth of the JVM's current heap total, so 64 MB gives an 8 MB
        // cache, cast to int.
        int memoryCacheSize = (int) (Runtime.getRuntime().totalMemory() / 8L);
        mHttpUtils.configHttpCacheSize(memoryCacheSize);// 设置缓存大小
        mHttpUtils.configResponseTextCharset("utf-8"); // 设置默认字符集
        mHttpUtils.configRequestRetryCount(2);// 超时重试次数
        mHttpUtils.configRequestThreadPoolSize(4);// 设置并发数量
        // 30 * 60 * 1000 ms equals 1,800,000 ms, which is thirty minutes.
        mHttpUtils.configDefaultHttpCacheExpiry(30 * 60 * 1000);// 缓存过期时间
        mHttpUtils.configSoTimeout(480000);//8分钟
    }
}
