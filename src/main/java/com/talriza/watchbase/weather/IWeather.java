package com.talriza.watchbase.weather;

import android.content.Context;

/**
 * Weather access for the watch. init must succeed before either listener setter is called.
 */
public interface IWeather {





    /**
     * 初始化
     * 必须使用该方法初始化
     * @return 是否初始化完成
     */
    public boolean init(Context context);

    /**
     * 设置获取天气接口
     * @param listener 获取天气监听
     */
    void setOnGetWeatherListener(OnGetWeatherListener listener);

    /**
     * 设置强制获取天气接口
     * 获取一次天气
     * @param listener 获取天气监听
     */
    void setOnForcedGetWeatherListener(onForcedGetWeatherListener listener);



    /**
     * Common callback type, so the network, relay and local-file paths can share one code path
     * whichever listener was passed.
     */
    public interface WeatherListener {
        /**
         * 成功
         * @param weatherJson 天气数据json字符串
         */
        void onSuccess(String weatherJson);

        /**
         * 失败
         * @param msg 失败信息
         */
        void onFailure(String msg);
    }

    /**
     * 获取天气接口
     */
    public interface OnGetWeatherListener extends WeatherListener{
        /**
         * 成功
         * @param weatherJson 天气数据json字符串
         */
        void onSuccess(String weatherJson);

        /**
         * 失败
         * @param msg 失败信息
         */
        void onFailure(String msg);
    }


    /**
     * 强制获取天气接口
     */
    public interface onForcedGetWeatherListener extends WeatherListener {
        /**
         * 成功
         * @param weatherJson 天气数据json字符串
         */
        void onSuccess(String weatherJson);

        /**
         * 失败
         * @param msg 失败信息
         */
        void onFailure(String msg);
    }








}
