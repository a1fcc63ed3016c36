/*
 * Starts the device-identifier SDK through MdidSdkHelper with this object as the listener, then
 * logs and returns its init code. The SDK reports back through OnSupport, which reads OAID, VAID
 * and AAID when support is reported and passes them, with the support flag, to the IdCallback.
 */
package com.callator.youyizhuan.base;

import android.content.Context;

import common.core.lib.log.LogUtil;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

/**
 * Android Q获取oaid等Id的监听处理
 */

public class DeviceIdListener implements IIdentifierListener {

    /**
     * sdk Id加载后的回调
     */
    private IdCallback callback;

    /**
     * The callback may be null; OnSupport then only logs the ids.
     */
    public DeviceIdListener(IdCallback callback) {
        this.callback = callback;
    }

    /**
     * 初始化SDK，结果通过 OnSupport 回调返回
     */
    private int initSdk(Context context) {
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    /**
     * @param idSupplier 可能为null
     */
    @Override
    public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
        // All three ids start as empty strings and stay that way unless the SDK reports support
        // and supplies an IdSupplier.
        String oaid = "";
        String vaid = "";
        String aaid = "";
        if (idSupplier != null && isSupport) {
            oaid = idSupplier.getOAID();
            vaid = idSupplier.getVAID();
            aaid = idSupplier.getAAID();
        }
        LogUtil.debug("tag", "android Q getDeviceIds():" + "\n" +
                "isSupport:" + isSupport + "\n" +
                "oaid=" + oaid + "\n" +
                "vaid=" + vaid + "\n" +
                "aaid=" + aaid);

        if (callback != null) {
            callback.onIdsReceived(isSupport, oaid, vaid, aaid);
        }
    }

    /**
     * Returns the SDK's init code unchanged; the ids themselves come through OnSupport, not
     * through this value.
     */
    public int init(Context context) {
        int val = initSdk(context);
        LogUtil.info(DeviceIdListener.class.getSimpleName(), "init sdk return value: " + val);
        return val;
    }

    public interface IdCallback {
        void onIdsReceived(boolean isSupport, String oaid, String vaid, String aaid);
    }

}
