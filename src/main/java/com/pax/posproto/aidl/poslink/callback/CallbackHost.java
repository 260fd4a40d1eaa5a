package com.pax.posproto.aidl.poslink.callback;

/**
 * 各业务的回调的父接口
 */
public interface CallbackHost {
}
