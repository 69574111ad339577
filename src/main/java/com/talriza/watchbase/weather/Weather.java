/*
 * A singleton delivers weather JSON to a caller's listener, taking it from a cached file, an HTTP
 * POST or an AIDL request to a connected peer. init creates two files under external storage and
 * then starts the AIDL connection, whose callbacks set hasConnected. One file is a serialized
 * WeatherBean holding the last fetch time and cities; the other holds the last good JSON text. The
 * normal request refreshes only once an hour has passed since the stored fetch time and otherwise
 * answers from the cached JSON, while the forced request always goes to getFromNet. Every
 * successful reply passes through analyzeJson, which caches the JSON and rewrites the bean with
 * new cities and time.
 */
package com.talriza.watchbase.weather;

import android.content.Context;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.talriza.commonbase.communication.aidl.AidlCommunicate;
import com.talriza.commonbase.communication.listener.ICommonAidlListener;
import com.talriza.commonbase.communication.message.transmite.LocationMessage;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather implements IWeather {

    /**
     * Only the service connection callbacks change this flag. Together with isAdvertiserConnect it
     * gates both AIDL requests.
     */
    private boolean hasConnected;
    private AidlCommunicate mCommunicate;



    /**
     * Each field holds the latest one-shot callback, and that callback unregisters itself after
     * handling its first usable message.
     */
    private ICommonAidlListener<com.talriza.commonbase.communication.message.transmite.Weather> mResultListener;
    private ICommonAidlListener<LocationMessage> mLocationListener;

   

    /**
     * getWeather reloads this from the bean file on each call. It stays 0 until a bean has been
     * read, so the first request fetches.
     */
    private long lastTime;
    private Context mContext;

    private Weather(){}


    /**
     * 自定义静态内部类
     */
    private static class SingletonHolder {
        static final Weather INSTANCE = new Weather();
    }


    /**
     * 自定义get实例
     * @return Weather的实例
     */
    public static Weather getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 初始化
     * 必须调用
     * @param context 上下文
     * @return 是否成功
     */
    @Override
    public boolean init(Context context) {
        // Returning here leaves fileBean and fileStr null, so every later cache read and write is
        // skipped.
        if (context == null) return false;
        mContext = context;




        fileBean = WtFileUtil.creatFile(PARENT, WBEAN);
        fileStr = WtFileUtil.creatFile(PARENT, WJSON);
        // hasConnected becomes true only inside the connected callback, so requests made before
        // that callback fires skip the AIDL path.
        initRemoteService();
        return true;
    }

  

    /**
     * 获取定位城市
     */
    private void getLocationCity() {

        try {
            // If any condition fails, no location request is sent, and initData uses the stored or
            // default cities.
            if (hasConnected && mCommunicate != null && mCommunicate.isAdvertiserConnect()) {
                mLocationListener = new ICommonAidlListener<LocationMessage>() {
                    @Override
                    public void onReceiveBleData(LocationMessage locationMessage) {
                        if (locationMessage != null) {
                            Log.d("Weather", "收到定位城市:" + locationMessage.getCity() + ",移除定位listener");
                            // A null message is ignored and the callback stays registered until a
                            // non-null one arrives.
                            setLocationCity(locationMessage);
                            mCommunicate.removeAidlCallBack(this);
                        }
                    }
                };
                // The callback is registered before the request is sent, so a listener is already
                // waiting when the reply comes.
                mCommunicate.addOnAidlCallBack(mLocationListener, LocationMessage.class);
                mCommunicate.sendMessage("get_location", "");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存定位城市
     * @param city 定位消息
     */
    private void setLocationCity(LocationMessage city) {
        if (fileBean != null) {
            WeatherBean w = (WeatherBean) WtFileUtil.readObject(fileBean);
            WeatherBean w2;
            // With no stored bean, the new one gets lastTime 0 and an empty always-city. Otherwise
            // only the location city is replaced.
            if (w == null) {
                w2 =new WeatherBean(0, city.getCity(), "");
            } else {
                w2 = new WeatherBean(w.getLastTime(), city.getCity(), w.getAlwaysCity());
            }

            WtFileUtil.writeObject(fileBean, w2);
        }
    }

    /**
     * 初始化aidl
     */
    private void initRemoteService() {
        // Releasing any previous instance first lets a repeated init start from a fresh
        // connection.
        destroyAIDL();
        mCommunicate = AidlCommunicate.getInstance();
        mCommunicate.setAidlServiceConnectListener(new AidlCommunicate.WatchServiceConnectListener() {
            @Override
            public void onAidlServiceConnected() {
                Log.d("Weather", "aidl已连接");
                hasConnected = true;
            }

            @Override
            public void onAidlServiceDisconnected() {
                Log.d("Weather", "aidl已断开");
                hasConnected = false;
                // After a disconnect mCommunicate is null, so every AIDL check fails until init
                // runs again.
                destroyAIDL();
            }
        });
        mCommunicate.initAIDL(mContext);
    }

    /**
     * 销毁aidl
     */
    private void destroyAIDL() {
        if (mCommunicate != null) {
            mCommunicate.onDestroy();
            mCommunicate = null;
    }
    }







    /**
     * 提供外部接口，在init完成后调用
     * @param listener 获取天气监听
     */
    @Override
    public void setOnGetWeatherListener(OnGetWeatherListener listener) {
        // The listener is not kept; it serves only this request, and a null listener does nothing.
        if (listener != null)
        getWeather(listener);
    }

    /**
     * 提供外部接口，用于强制刷新
     * @param listener 获取天气监听
     */
    @Override
    public void setOnForcedGetWeatherListener(onForcedGetWeatherListener listener) {
        // Skips the one-hour check in getWeather and always tries the network or AIDL path.
        if (listener != null)

        getFromNet(listener);
    }

  

    String outer = "http://weather-service.example:8081/";
    String baseUrl = outer;
    private HttpUtils mHttpUtils;
    File fileBean;
    File fileStr;
    /**
     * WeatherReceiver uses the same directory and file base names, so both classes reach the same
     * bean file.
     */
    final static String PARENT = "wtData";
    final static String WBEAN = "weatherBean";
    final static String WJSON = "weatherJson";


    /**
     * 获取天气
     */
    private void getWeather(IWeather.OnGetWeatherListener listener) {


        if (fileBean != null) {
            WeatherBean w = (WeatherBean) WtFileUtil.readObject(fileBean);
            if (w != null) {
                lastTime = w.getLastTime();
            }
        }

        // Example: for a fetch stored at time T, a call at T+3,599,999 ms gives -1 and the cached
        // JSON is used. At T+3,600,000 ms the result is 0 and the weather refreshes.
        if ((System.currentTimeMillis() - lastTime - 3600000L) >= 0) {// 超过1小时刷新
            Log.d("Weather", "获取最新天气");
            // The location reply comes through a callback, so initData may read the bean before
            // the new city is saved, and that city then applies to a later fetch.
            getLocationCity();
            getFromNet(listener);
        } else {// 未超过1小时从本地获取天气
            // This message reaches the listener only if the cached JSON is empty.
            getFromLocal(listener, "蓝牙或网络没有连接!");
        }
    }

    /**
     * 从服务器获取天气
     */
    private void getFromNet(WeatherListener weatherListener) {
        // 有网络则从服务器获取
        if (ping()) {
            // A new HttpUtils is built for every network fetch before initData uses it.
            initHttpUtils();
            initData(weatherListener);

            // 无网络，通过aidl获取天气
        } else {

            if (hasConnected && mCommunicate != null && mCommunicate.isAdvertiserConnect()) {
                try {
                    mResultListener = new ICommonAidlListener<com.talriza.commonbase.communication.message.transmite.Weather>() {
                        @Override
                        public void onReceiveBleData(com.talriza.commonbase.communication.message.transmite.Weather weather) {
                            Log.d("Weather", "收到天气数据:" + weather.getWeatherJson() + ",移除天气listener");

                            String weatherJson = weather.getWeatherJson();
                            // JSON from the peer goes through the same parsing and caching as an
                            // HTTP response.
                            analyzeJson(weatherJson, weatherListener);
                            mCommunicate.removeAidlCallBack(this);
                        }
                    };
                    mCommunicate.addOnAidlCallBack(mResultListener,
                            com.talriza.commonbase.communication.message.transmite.Weather.class);
                    mCommunicate.sendMessage("get_weather", "");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // 没网络显示本地数据
            } else {
                // With neither network nor a usable AIDL link, the cached JSON is the last resort.
                getFromLocal(weatherListener, "蓝牙或网络没有连接!");
            }
        }
    }

    /**
     * 从本地获取天气
     * @param weatherListener 获取天气监听
     * @param fromNetMsg 本地无数据时返回的失败信息
     */
    private void getFromLocal(WeatherListener weatherListener, String fromNetMsg) {
        Log.d("Weather", "获取本地天气");
        // If fileStr is null, as it is before a successful init, the listener gets no callback.
        if (fileStr != null) {
            String info = WtFileUtil.readString(fileStr);
            // A missing, empty or unreadable file all read as an empty string and are reported as
            // failure with fromNetMsg.
            if (TextUtils.isEmpty(info)) {
                Log.d("Weather", "获取本地天气" + fromNetMsg);
                weatherListener.onFailure(fromNetMsg);
            } else {
                Log.d("Weather", "获取本地天气" + info);
                weatherListener.onSuccess(info);
            }
        }
    }







    /**
     * 初始化网络请求工具
     */
    private void initHttpUtils() {
        mHttpUtils = new HttpUtils();
        // 设置缓存大小
        int memoryCacheSize = (int) (Runtime.getRuntime().totalMemory() / 8);
        // The cache size is one eighth of the JVM's current total heap, so a 64 MiB heap gives 8
        // MiB.
        mHttpUtils.configHttpCacheSize(memoryCacheSize);
        // 设置字符读取
        mHttpUtils.configResponseTextCharset("utf-8");
        // 设置请求重试次数
        mHttpUtils.configRequestRetryCount(2);
        // 设置线程池大小
        mHttpUtils.configRequestThreadPoolSize(4);
        // 设置缓存时间
        mHttpUtils.configDefaultHttpCacheExpiry(60 * 60 * 1000);
    }

    private String getIMEI(Context mContext) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * 从服务器请求天气json数据
     */
    private void initData(final WeatherListener weatherListener) {
        // These defaults apply when no bean exists. Only the location city also falls back when
        // the stored value is null.
        String local = "青岛";
        String always = "济南";
        if (fileBean != null) {
            WeatherBean w = (WeatherBean) WtFileUtil.readObject(fileBean);
            if (w != null) {
                local = w.getLocationCity();
                always = w.getAlwaysCity();
            }
            if (local == null) {
                local = "青岛";
            }
        }

        String url = baseUrl + "v2tianqi/getTianQi";
        RequestParams params = new RequestParams();
        params.addBodyParameter("imei", getIMEI(mContext));
        params.addBodyParameter("LocalCity", local);
        params.addBodyParameter("city", always);
        mHttpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (responseInfo != null) {
                    String data = responseInfo.result;
                    Log.d("Weather" , "网络天气:" + data);
                    analyzeJson(data, weatherListener);
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On HTTP failure the cached JSON is used, and the library's message is passed on
                // for the empty-cache case.
                getFromLocal(weatherListener, msg);

            }


        });
    }


    /**
     * 解析json
     * @param data 天气json字符串
     * @param weatherListener 获取天气监听
     */
    private void analyzeJson(String data, final WeatherListener weatherListener) {
        JSONObject object = null;
        boolean answered = false;
        try {
            object = new JSONObject(data);
            // Only responses with isOk true are cached, and they are written before the listener
            // is told.
            if (object.getBoolean("isOk")) {
                if (fileStr != null) {
                    WtFileUtil.writeString(fileStr, data);
                }
                weatherListener.onSuccess(data);
                answered = true;
                saveCity(object);
            } else {
                Log.d("Weather", "获取天气:" + object.getString("info"));
                // If the info field is missing, getString throws and the catch reports that
                // exception message instead.
                weatherListener.onFailure(object.getString("info"));
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing isOk field is reported as a failure; a saveCity error
            // after the success is only logged.
            e.printStackTrace();
            if (!answered) {
                weatherListener.onFailure(e.getMessage());
            }
        }
    }

    /**
     * 保存城市，用于离线
     * @param object 天气json对象
     * @throws JSONException
     */
    private void saveCity(JSONObject object) throws JSONException {
        WeatherBean w2 = new WeatherBean();
        // Each entry's type picks the slot: type 1 sets the location city, type 0 sets the always
        // city, and other types are ignored. Only the first tianqiinfo element's citymc is read,
        // and a slot with no matching entry stays null.
        JSONArray jsonArray = object.getJSONArray("datas");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = new JSONObject(jsonArray.get(i).toString());
            JSONArray tianqi = json.getJSONArray("tianqiinfo");
            JSONObject weather = new JSONObject(tianqi.get(0).toString());
            String citymc = weather.getString("citymc");
            if (json.getInt("type") == 1) {
                w2.setLocationCity(citymc);
            } else if (json.getInt("type") == 0) {
                w2.setAlwaysCity(citymc);
            }
        }
        // The timestamp is renewed only here, so only a parsed successful response restarts the
        // one-hour window.
        if (fileBean != null) {
            w2.setLastTime(System.currentTimeMillis());
            WtFileUtil.writeObject(fileBean, w2);
            Log.d("Weather", "天气时间更新");
        }
    }

    /**
     * 判断是否有网络
     */
    private boolean ping() {
        String ip = "www.baidu.com";
        try {
            // Sends two echo requests with a 100-second deadline. waitFor blocks the calling
            // thread until ping exits, and exit status 0 means a reply arrived.
            Process p = Runtime.getRuntime().exec("ping -c 2 -w 100 " + ip);// ping2次
            int status = p.waitFor();
            p.destroy();// 关闭进程的流
            // A nonzero status, an exec failure or an interrupt are all treated as having no
            // network.
            if (status != 0) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }




}
