package com.talriza.commonbase.communication.listener;

/** Stand-in for the callback of the phone link over Bluetooth (AIDL); not the real thing. */
public interface ICommonAidlListener<T> {
    void onReceiveBleData(T data);
}
