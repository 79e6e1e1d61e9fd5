/*
 * Collects the clerk's phone number before entering the main screen. The list is built from
 * comma-separated lines, taken from MktSmbMgr or, if that returns null, from ReadNativeFile.
 * Tapping a row, entering a valid number, or pressing ignore all lead to startFrameActivity. For a
 * non-empty number, that method sends it over USB when MktServer reports the link alive, otherwise
 * through a comm task. It then stamps stored APK log records that lack a phone, shows a login
 * progress and opens FrameFragmemt. The chosen number, or null, is also saved in
 * PreferenceSetting.
 */
package com.evreria.cathaymarket.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.cmd.CmdCommSendCodec;
import com.evreria.cathaymarket.service.cmd.CmdServiceCommTask;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBSendClerkMobile;
import com.evreria.cathaymarket.service.comm.codec.CodecUploadConfig;
import com.evreria.cathaymarket.service.comm.codec.RCCellphone;
import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.database.ClerkLoginInfor;
import com.evreria.cathaymarket.service.database.MktDBMgr;
import com.evreria.cathaymarket.service.smb.MktSmbMgr;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActivityWritePhone extends Activity
{
	// UI
	private EditText	mInputPhone;
	private ListView	list	  = null;
	private Button		mLogin, mIgnore;
	private TextView	mHelp;
	
	/**
	 * Holds one entry per list row, in row order, so a click position indexes it directly.
	 */
	private List<ClerkLoginInfor> data;
	private AdapterWrite adapter;

	private final View.OnClickListener mLoginListener = new View.OnClickListener()	
	{
		@Override
		public void onClick(View v)
		{
			String phoneNum = mInputPhone.getText().toString().trim();
			enterFilte(phoneNum);
		}
	};
	
	private final AdapterView.OnItemClickListener mListListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			
			String memoryPhone = data.get(position).getClerkPhone();
			mInputPhone.setText(memoryPhone);
			PreferenceSetting.instance().setClerkCellPhone(MktApp.instance(), memoryPhone);
			startFrameActivity(memoryPhone);
			
		}
	};

	private final View.OnClickListener mIgnoreListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			startFrameActivity(null);
			// Ignoring clears any saved phone, so no number carries over to later sessions.
			PreferenceSetting.instance().setClerkCellPhone(MktApp.instance(), null);
		}
	};

	
	private void enterFilte(String phoneNum)
	{
		if(!TextUtils.isEmpty(phoneNum))
		{
			// Accepts exactly 11 digits with a leading 1: a string of 1 followed by ten digits
			// passes, while ten digits in total, or a leading 2, fails.
			if (!phoneNum.matches("^1\\d{10}$"))
			{
				MktApp.instance().toast(getString(R.string.input_not_phone_text));
			}
			else
			{
				startFrameActivity(phoneNum);
				PreferenceSetting.instance().setClerkCellPhone(MktApp.instance(), phoneNum);
			}
			
		} 
		else
		{
			MktApp.instance().toast(getString(R.string.no_input_phone_text));
		}
	}

	private final View.OnClickListener mHelpListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			startActivity(new Intent(ActivityWritePhone.this, ActivityGameRule.class));
		}
	};

	private void init()
	{
		mInputPhone = (EditText) findViewById(R.id.input_mobile);
		list = (ListView) findViewById(R.id.select_phone);
		mLogin = (Button) findViewById(R.id.go_button);
		mIgnore = (Button) findViewById(R.id.ignore_button);
		mHelp = (TextView) findViewById(R.id.loader_login);

		TextView tvVersion = (TextView) findViewById(R.id.textview_version);
		tvVersion.setText("版本号 : 1.7.0");
		
		mLogin.setOnClickListener(mLoginListener);
		mIgnore.setOnClickListener(mIgnoreListener);
		list.setOnItemClickListener(mListListener);
        mHelp.setOnClickListener(mHelpListener);
        
        // The fallback runs only when the SMB list is null; an empty SMB list is used as it is.
        List<String> phones = MktSmbMgr.instance().getCellphones();
        if (phones == null){
        	phones = ReadNativeFile.getInstace().getCellphones();
        }
        data = new ArrayList<ClerkLoginInfor>();
        if(phones != null)
        {
        	for (String str : phones){
    			if(!TextUtils.isEmpty(str))
    			{
    		        // The first two comma-separated fields go to ClerkLoginInfor. Entries with
    		        // fewer than two fields are skipped, and any extra fields are ignored.
    		        String [] clertInfor = str.split(",");
    		        if(clertInfor != null && clertInfor.length >= 2)
    		        {
    		        	ClerkLoginInfor clertLoginInfor = new ClerkLoginInfor(clertInfor[0],clertInfor[1]);
        				data.add(clertLoginInfor);
        			}
           	}
    	}
        }
		
    	adapter = new AdapterWrite(this, data);
    	list.setAdapter(adapter);
	}

	/**
	 * Writes the phone into every log-query APK record whose phone is empty and saves each one. A
	 * SQLException is printed, and the records after it are left unchanged.
	 */
	private void insertPhone(String phone)
	{
		try
		{
			List<CathayTableApkInfo> apks = MktDBMgr.instance().queryApkInfo4Log(true);
			for (CathayTableApkInfo apk : apks)
			{
				if(TextUtils.isEmpty(apk.getCellphone()))
				{
					apk.setCellphone(phone);
					MktDBMgr.instance().createOrUpdate(apk);
				}
			}
			
		} catch (SQLException e)
		{
			e.printStackTrace();
		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_phone);

		MktApp.instance().addActivity(this);

		init();
	}

	@Override
	protected void onDestroy()
	{
		// Dismisses the login progress that startFrameActivity showed.
		MktApp.instance().missLoginProgress();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed, so the user must log in or ignore to leave.
		return (KeyEvent.KEYCODE_BACK == keyCode) ? true : super.onKeyDown(keyCode, event);
	}

	/**
	 * Nests the phone in an RCCellphone config, inside an upload codec, inside a send command, and
	 * hands the task to MktApp to run.
	 */
	private void sendCellPhoneToRoute(String phone)
	{
		CmdServiceCommTask serviceTask = new CmdServiceCommTask();
		CmdCommSendCodec cmdSend = new CmdCommSendCodec();
		CodecUploadConfig codec = new CodecUploadConfig();
		RCCellphone rcPhone = new RCCellphone();

		rcPhone.setCellphone(phone);
		codec.addConfig(rcPhone);
		cmdSend.setCodec(codec);
		serviceTask.setCmd(cmdSend);
		MktApp.instance().execute(serviceTask);
	}
	
	/**
	 * Writes the clerk-phone codec straight to MktServer; this is used when the USB link is alive.
	 */
	public void sendCellPhoneToZ8(String phone){
		CodecUSBSendClerkMobile codeSendPhone = new CodecUSBSendClerkMobile();
		codeSendPhone.addClerkPhone(phone);
		MktServer.getInstance().write(codeSendPhone);
	}

	private void startFrameActivity(String phone)
	{
		// An empty or null phone skips sending and the database update, but the main screen still
		// opens.
		if (!TextUtils.isEmpty(phone))
		{
			if(MktServer.getInstance().isUSBAlive){
				sendCellPhoneToZ8(phone);
			}else{
			sendCellPhoneToRoute(phone);
			}
			
			insertPhone(phone);
		}
		
		// Show login pregress bar
		MktApp.instance().showLoginProgress(this, R.string.stand_by, null);

		// And start framework activity
		startActivity(new Intent(ActivityWritePhone.this, FrameFragmemt.class));

		MktApp.instance().removeActivity(ActivityWritePhone.class);
	}
}
