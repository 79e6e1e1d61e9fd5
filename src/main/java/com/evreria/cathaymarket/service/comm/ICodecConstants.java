/*
 * Defines the frame layout used by RouterProtocolEncoder and RouterProtocolDecoder: a two-byte
 * header, a two-byte command code, a two-byte data length, the data bytes and a two-byte CRC, so
 * an empty frame is 8 bytes. It also fixes the command codes and maps each one to the ICodec class
 * that handles its data. The decoder looks a received code up in MAP to create the codec, while
 * the encoder searches MAP by the codec's class to find the code it writes. Within each group a
 * code is the previous one plus one, so inserting or reordering a constant shifts every code after
 * it.
 */
package com.evreria.cathaymarket.service.comm;

import android.util.SparseArray;

import com.evreria.cathaymarket.service.comm.codec.CodecActivation;
import com.evreria.cathaymarket.service.comm.codec.CodecActivationAck;
import com.evreria.cathaymarket.service.comm.codec.CodecDownloadConfig;
import com.evreria.cathaymarket.service.comm.codec.CodecDummy;
import com.evreria.cathaymarket.service.comm.codec.CodecFirmwareUpdate;
import com.evreria.cathaymarket.service.comm.codec.CodecFirmwareUpdateAck;
import com.evreria.cathaymarket.service.comm.codec.CodecQueryState;
import com.evreria.cathaymarket.service.comm.codec.CodecQueryStateAck;
import com.evreria.cathaymarket.service.comm.codec.CodecRequestRemain;
import com.evreria.cathaymarket.service.comm.codec.CodecRequestVerify;
import com.evreria.cathaymarket.service.comm.codec.CodecSendCheckCode;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBInstallFailNoFound;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBInstallFailNoKnown;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBInstallFailNoMemory;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBInstalled;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBInstalling;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBPrepareReady;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBResponse;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBSendClerkMobile;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBStartInstall;
import com.evreria.cathaymarket.service.comm.codec.CodecUploadConfig;
import com.evreria.cathaymarket.service.comm.codec.ICodec;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class ICodecConstants {
	//
	// 内部路由器通讯编解码常数
	//
	private ICodecConstants() {
	}

	/**
	 * 封包格式表头
	 */
	public static byte[] HEADER = { -127, 126 };
	/**
	 * {@link #HEADER} 表头长 度(Byte)
	 */
	public static int HEADER_LENGTH = 2;
	/**
	 * 指令码 长 度(Byte)
	 */
	public static int CMD_LENGTH = 2;
	/**
	 * 数据段 长度(Byte)
	 */
	public static int DATA_LENGTH = 2;
	/**
	 * CRC 检查码长 度(Byte)
	 */
	public static int CRC_LENGTH = 2;
	/**
	 * 数据段 0 byte length 基本Buffer 长 度 (Byte)
	 */
	public static int BUFFER_MIN_LENGTH = HEADER_LENGTH + CMD_LENGTH + DATA_LENGTH
			+ CRC_LENGTH;

	public static short DUMMY = 0x0000;

	/**
	 * Install-flow codes run in sequence from here: 0x1001, then START_INSTALL 0x1002, INSTALLING
	 * 0x1003, INSTALLED 0x1004 and so on up to INSTALLED_RESPONSE 0x1009.
	 */
	public static short PREPARE_READY = 0x1001;
	
	public static short START_INSTALL = (short) (PREPARE_READY + 1);
	
	public static short INSTALLING = (short) (START_INSTALL + 1);
	
	public static short INSTALLED = (short) (INSTALLING + 1);
	
	public static short INSTALLED_FAIL_NOTFOUND = (short) (INSTALLED + 1);
	
	/**
	 * SEND_CLERK_MOBILE takes 0x1006 between the two failure codes, which puts
	 * INSTALLED_FAIL_NOMEMORY at 0x1007 and INSTALLED_FAIL_UNKNOWN at 0x1008.
	 */
	public static short SEND_CLERK_MOBILE = (short) (INSTALLED_FAIL_NOTFOUND + 1);
	
	public static short INSTALLED_FAIL_NOMEMORY = (short) (SEND_CLERK_MOBILE + 1);
	
	public static short INSTALLED_FAIL_UNKNOWN = (short) (INSTALLED_FAIL_NOMEMORY + 1);
	
	public static short INSTALLED_RESPONSE = (short) (INSTALLED_FAIL_UNKNOWN + 1);

	/* LINK : LOGIN CONTROL */
	
	/**
	 * 验证通知
	 */
	public static short REQUEST_VERIFY = 0x2234;
	
	/**
	 * 验证账密回覆
	 */
	public static short SEND_VERIFY = (short) (REQUEST_VERIFY + 1);
	
	/**
	 * 验证结果-剩余时间
	 */
	public static short QUERY_REMAIN_TIME = (short) (SEND_VERIFY + 1);
	
	/**
	 * 上传缓存文字数据
	 */
	public static short UPLOAD_CONFIG = (short) (QUERY_REMAIN_TIME + 1);
	
	/**
	 * 下载缓存档案
	 */
	public static short DOWNLOAD_CONFIG = (short) (UPLOAD_CONFIG + 1);
	
	/* LINK : FACTORY-RESET_TEST */
	
	public static short QUERY_STATE = 0x5001;
	
	/**
	 * 手动启用
	 */
	public static short MANUAL_ACTIVATION = (short) (QUERY_STATE + 1);
	
	/**
	 * 手动 更新固件
	 */
	public static short MANUAL_UPDATE_FIRMWARE = (short) (MANUAL_ACTIVATION + 1);
	
	/**
	 * 文件下载资讯
	 */
	public static short DOWNLOAD_REPLY = (short) (MANUAL_UPDATE_FIRMWARE + 1);

	/**
	 * Acknowledgement codes 0x6001 to 0x6003 follow the same plus-one pattern as the 0x5001 group.
	 */
	public static short QUERY_STATE_ACK = 0x6001;
	
	public static short ACTIVATION_ACK = (short) (QUERY_STATE_ACK + 1);
	
	public static short UPDATE_FIRMWARE_ACK = (short) (ACTIVATION_ACK + 1);
	
	/**
	 * CMD代码与 编解码类对应表
	 */
	public static final SparseArray<Class<? extends ICodec>> MAP = new SparseArray<Class<? extends ICodec>>() {
		{
			// Each class must appear only once, because the encoder finds a code by searching the
			// values for the codec's class and takes the first match.
			append(DUMMY, CodecDummy.class);
			append(PREPARE_READY, CodecUSBPrepareReady.class);
			append(START_INSTALL, CodecUSBStartInstall.class);
			append(INSTALLING, CodecUSBInstalling.class);
			append(INSTALLED, CodecUSBInstalled.class);
			
			// REQUEST_VERIFY, SEND_VERIFY and the three codes after them resolve to 0x2234 through
			// 0x2238.
			append(REQUEST_VERIFY, CodecRequestVerify.class);
			append(SEND_VERIFY, CodecSendCheckCode.class);
			
			append(QUERY_REMAIN_TIME, CodecRequestRemain.class);
			append(UPLOAD_CONFIG, CodecUploadConfig.class);
			append(DOWNLOAD_CONFIG, CodecDownloadConfig.class);
			
			append(QUERY_STATE, CodecQueryState.class);
			append(MANUAL_ACTIVATION, CodecActivation.class);
			append(MANUAL_UPDATE_FIRMWARE, CodecFirmwareUpdate.class);
			
			append(QUERY_STATE_ACK, CodecQueryStateAck.class);
			append(ACTIVATION_ACK, CodecActivationAck.class);
			append(UPDATE_FIRMWARE_ACK, CodecFirmwareUpdateAck.class);
			
			// These keys are smaller than keys already added; SparseArray.append then falls back
			// to a sorted insert, so lookups by key still work.
			append(SEND_CLERK_MOBILE, CodecUSBSendClerkMobile.class);
			append(INSTALLED_FAIL_NOTFOUND, CodecUSBInstallFailNoFound.class);
			append(INSTALLED_FAIL_NOMEMORY, CodecUSBInstallFailNoMemory.class);
			append(INSTALLED_FAIL_UNKNOWN, CodecUSBInstallFailNoKnown.class);
			append(INSTALLED_RESPONSE, CodecUSBResponse.class);
		}
	};

}
