/*
 * A lazily created singleton uses an OS API object to switch and query screen-always-on and
 * touch-to-wake, and to start the OTA install page. init must run first with a non-null context,
 * because it stores the context and builds mOsApi. Every other method dereferences mOsApi, so
 * calling one before init throws NullPointerException. The setters report failure only for
 * ret_type -1, and the getters treat only a returned 1 as enabled.
 */
package com.talriza.watchbase.setting;

import android.content.Context;
import android.util.Log;

import talriza_os_api.talriza_os_api_msg;
import talriza_os_api.talriza_os_retmsg;

/**
 * <p/>
 * 描述 设置类
 */
public class MstarSetting {
    private talriza_os_api_msg mOsApi;
    private Context mContext;


    /**
     * 自定义构造器
     */
    private MstarSetting(){}


    /**
     * 自定义静态内部类
     */
    private static class SingletonHolder {
        /**
         * The holder class loads only on the first getInstance call, so the instance is created
         * lazily, and JVM class initialization runs that creation once.
         */
        static final MstarSetting INSTANCE = new MstarSetting();
    }


    /**
     * 自定义get实例
     * @return MstarSetting的实例
     */
    public static MstarSetting getInstance() {
        return  SingletonHolder.INSTANCE;
    }


    /**
     * 初始化
     * 必须调用
     * @param context 上下文
     */
    public void init(Context context) {
        // A null context leaves mOsApi unset, and the later calls then fail instead of this one.
        if (context == null) return;
        mContext = context;

        // The anonymous subclass overrides onServiceConnected only to log after the superclass
        // handling has run.
        mOsApi = new talriza_os_api_msg(mContext) {
            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
                Log.d("MstarSetting", "初始化成功");
            }
        };
    }


    /**
     * 设置屏幕是否常亮
     * @param enable true开启屏幕常亮
     */
    public boolean setScreenAlwaysOn(boolean enable) {
        talriza_os_retmsg msg = mOsApi.talriza_api_setlcmevent_modem(mContext, enable);

        Log.d("MstarSetting", "setScreenAlwaysOn==ret_type:" + msg.ret_type + ",ret_success:" + msg.ret_success + ",ret_error:" + msg.ret_error);
        // Only -1 counts as failure, so ret_type 0 and ret_type 2 both return true.
        if (msg.ret_type == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取屏幕是否常亮
     */
    public boolean getScreenAlwaysOn() {
        int i = mOsApi.talriza_api_getlcmevent_modem(mContext);

        Log.d("MstarSetting", "getScreenAlwaysOn==i:" + i);

        // Any other value, such as 0 or -1, is reported as not enabled.
        if (i == 1) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 设置是否触摸唤醒
     * @param enable true开启触摸唤醒
     */
    public boolean setTpWakeUp(boolean enable) {
        talriza_os_retmsg msg = mOsApi.talriza_api_settpevent_modem(mContext, enable);

        Log.d("MstarSetting", "setTpWakeUp==ret_type:" + msg.ret_type + ",ret_success:" + msg.ret_success + ",ret_error:" + msg.ret_error);

        if (msg.ret_type == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取是否开启触摸唤醒
     */
    public boolean getTpWakeUp() {
        int i = mOsApi.talriza_api_gettpevent_modem(mContext);

        Log.d("MstarSetting", "getTpWakeUp==i:" + i);
        if (i == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 安装手表系统ota包
     */
    public boolean installUpdatezip() {

        talriza_os_retmsg msg = mOsApi.talriza_api_ota_initpage();
        // Unlike the setters, success here needs ret_type to be exactly 0.
        if (msg.ret_type == 0) {
            return true;
        } else {
            return false;
        }

    }






}
