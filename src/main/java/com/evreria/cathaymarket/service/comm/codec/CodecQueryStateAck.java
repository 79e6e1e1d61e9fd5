/*
 * Reads the router's activation and update states from a reply and reports them as one localized
 * toast. decode stores two status bytes; visit maps each one to a string resource and fills the
 * router_state format with them.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.service.cmd.CmdAppToast;
import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 取得路由器状态
 *
 * @see CodecQueryState
 */
public class CodecQueryStateAck extends AbsCodecAdapter {

    private byte activationState = 0;// {0 未启动, 1启动}
    private byte updateState = 0;// {0 侦测, 1更新中, 2更新中断, 3更新成功重新启动中, 4更新失败}

    public CodecQueryStateAck() {
    }

    @Override
    public void decode(IoBuffer ib, int datalen) throws Exception {
        activationState = ib.get();
        updateState = ib.get();
        // Bytes past the two status bytes are skipped so the buffer ends at the message boundary;
        // e.g. datalen 5 skips 3.
        if (datalen > 2) {
            ib.skip(datalen - 2);
        }
    }

    @Override
    public void visit(MktRouterCommMgr manager) {
        String state = MktApp.instance().getString(R.string.router_state);
        String act;
        // Any nonzero activation byte counts as activated.
        if (activationState == 0) {
            act = MktApp.instance().getString(R.string.activation_no);
        } else {
            act = MktApp.instance().getString(R.string.activation_yes);
        }
        String update = "";
        int strid;
        // Code 9 maps to update_init, and any code outside 0 to 4 and 9 falls to update_unknown;
        // e.g. bytes 01 03 show activation_yes with update_reboot.
        switch (updateState) {
            case 0:
                strid = R.string.update_detect;
                break;
            case 1:
                strid = R.string.update_ing;
                break;
            case 2:
                strid = R.string.update_break;
                break;
            case 3:
                strid = R.string.update_reboot;
                break;
            case 4:
                strid = R.string.update_fail;
                break;
            case 9:
                strid = R.string.update_init;
                break;
            default:
                strid = R.string.update_unknown;
                break;
        }
        update = MktApp.instance().getString(strid);
        // The format takes the activation text first, then the update text.
        state = String.format(state, act, update);
        CmdAppToast cmd = new CmdAppToast(state);
        MktApp.instance().sendMsg(cmd);
    }
}
