/*
 * Contract for a router configuration entry, plus the id constants and the MAP used to build
 * entries from received ids.
 */
package com.evreria.cathaymarket.service.comm.codec;

import android.util.SparseArray;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 路由器的設定
 *
 */
public interface IRouterConfig {
    /**
     * Filled once at class initialization; ids missing from it are skipped on download.
     */
    public static final SparseArray<Class<? extends IRouterConfig>> MAP = new SparseArray<Class<? extends IRouterConfig>>() {
        {
            append(RC_DUMMY, RCDummy.class);
            append(RC_REQUEST_DEV_ID, RCDevID.class);
            append(RC_LOCAL_TIME, RCLocalTime.class);
            append(RC_CELLPHONE, RCCellphone.class);
        }
    };

    /**
     * Each entry has one id byte and one length byte before its payload.
     */
    public static final byte CMD_LENGTH = 1;
    public static final byte PAYLOAD_LENGTH = 1;

    public static final byte RC_DUMMY = 0x00;
    public static final byte RC_REQUEST_DEV_ID = 0x01;// 序號(Device ID)
    public static final byte RC_LOCAL_TIME = 0x02;// 本地時間
    public static final byte RC_CELLPHONE = 0x03;// 店員手機號碼

    void decode(IoBuffer buffer, byte length);

    void encode(IoBuffer buffer);

    int uploadLength();

    void visit(MktRouterCommMgr router);
}
