/*
 * Route check screen with three buttons, for state query, activation and firmware update. Each
 * button wraps its codec in a send command and runs it on the app's executor. Nothing is shown
 * here when a command finishes.
 */
package com.evreria.cathaymarket.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.service.cmd.CmdCommSendCodec;
import com.evreria.cathaymarket.service.cmd.CmdServiceCommTask;
import com.evreria.cathaymarket.service.comm.codec.AbsCodecAdapter;
import com.evreria.cathaymarket.service.comm.codec.CodecActivation;
import com.evreria.cathaymarket.service.comm.codec.CodecFirmwareUpdate;
import com.evreria.cathaymarket.service.comm.codec.CodecQueryState;

public class ActivityCheckRoute extends Activity implements View.OnClickListener {

    private Button mQueryStateBtn;
    private Button mActivationBtn;
    private Button mUpdateBtn;

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id are ignored.
        switch (v.getId()) {
            case R.id.btn_query_state:
                sendCommendToRoute(new CodecQueryState());
                break;
            case R.id.btn_activation:
                sendCommendToRoute(new CodecActivation());
                break;
            case R.id.btn_firmware_update:
                sendCommendToRoute(new CodecFirmwareUpdate());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_route);
        setTitle(R.string.route_run_check);
        mQueryStateBtn = (Button) findViewById(R.id.btn_query_state);
        mActivationBtn = (Button) findViewById(R.id.btn_activation);
        mUpdateBtn = (Button) findViewById(R.id.btn_firmware_update);

        mQueryStateBtn.setOnClickListener(this);
        mActivationBtn.setOnClickListener(this);
        mUpdateBtn.setOnClickListener(this);

    }

    /**
     * Builds a new task for each click, in the same sequence as the header's verify request: codec
     * into CmdCommSendCodec, command into CmdServiceCommTask, then MktApp.execute.
     */
    private void sendCommendToRoute(AbsCodecAdapter codeAdapter) {
        CmdServiceCommTask csct = new CmdServiceCommTask();
		CmdCommSendCodec ccsc = new CmdCommSendCodec();
		ccsc.setCodec(codeAdapter);

		csct.setCmd(ccsc);
		MktApp.instance().execute(csct);
    }

}
