/*
 * Runs a MINA TCP server on port 8019 for the USB peer, keeps a queue of apks sent to it for
 * installing, and turns the install results into UI status updates, database records and progress
 * callbacks. When a session opens, usb.zip is extracted on a worker thread. The index is read only
 * after both UNZIP_READY and USB_READY have reached the main-thread handler, and they may arrive
 * in either order. Two seconds after start, a timer task picks the USB or router path; either way
 * the timer is torn down and the HTTP server is started. Install commands go out through write,
 * which needs an open session, and received codecs are dispatched by visiting this handler.
 */
package com.evreria.cathaymarket.pcserver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.service.MktCommonService;
import com.evreria.cathaymarket.service.comm.RouterProtocolDecoder;
import com.evreria.cathaymarket.service.comm.RouterProtocolEncoder;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBResponse;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBStartInstall;
import com.evreria.cathaymarket.service.comm.codec.ICodec;
import com.evreria.cathaymarket.service.online.MktHttpServer;
import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.ui.AdapterMedia;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.WifiConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public final class MktServer extends IoHandlerAdapter {
	private static final int BUFFE_SIZE = 2048;
	private static final int PORT = 8019;
	/**
	 * Eagerly built singleton; the private constructor keeps getInstance the only way to reach it.
	 */
	private static MktServer instance = new MktServer();
	/**
	 * Delay in milliseconds before timeTask runs, so 2000 ms after initMktServer.
	 */
	private static final int MILLISECOND = 2 * 1000;
	private Message apkMessage;
	private Message errorMessage;
	/**
	 * Private handler codes; USB_READY and UNZIP_READY below are public so other classes can post
	 * them through sendMsg.
	 */
	private static final int APK_INSTALLED = 102;
	private static final int APK_INSTALL_FAIL = 103;
	private static final int APK_INSTALL_FAIL_HINT = 104;
	private static final int USB_PATTERN = 105;
	private static final int ROUTE_PATTERN = 106;
	public static final int USB_READY = 100;
	public static final int UNZIP_READY = 101;
	private InstallListener listener;

	/**
	 * Set when a session opens and on every received message; the timer task reads it to choose
	 * between the USB and router paths.
	 */
	public boolean isUSBAlive = false; // usb status
	private IoSession mSession = null; // usb Session
	private SocketAcceptor acceptor = null; // Mina server

	private Timer timer = new Timer("Mktserver Timer");
	/**
	 * Counts finished hidden-apk installs, successful or failed, against
	 * ReadNativeFile.installHideNumber; it is not reset here.
	 */
	private int installNumber = 0; // 安装apk序号

	/**
	 * An entry is removed when its result arrives, matched by a file name that starts with
	 * packageName + appId.
	 */
	public final List<Apk> mApks = new ArrayList<Apk>(); // 将要安装apk列表

	/**
	 * Both flags must be true before the index is read; whichever message comes second triggers
	 * the read.
	 */
	private boolean mbUSBReady = false;
	private boolean mbUnzipReady = false;

	private MktServer() {
	}

	
	public static StringBuffer debug_log = new StringBuffer(); //used for debug
	public static MktServer getInstance() {
		return instance;
	}

	/**
	 * Runs once, MILLISECOND after initMktServer schedules it.
	 */
	private TimerTask timeTask = new TimerTask() {

		@Override
		public void run() {
			if (isUSBAlive) {
				mHandler.sendEmptyMessage(USB_PATTERN);
			} else {
				mHandler.sendEmptyMessage(ROUTE_PATTERN);
			}
			// The Wi-Fi connect is started on both paths.
			WifiConfig.getInstance(MktApp.instance()).startConnectWifi();
		}
	};

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case USB_READY:
				mbUSBReady = true;
				if (mbUnzipReady) {
					ReadNativeFile.getInstace().readIndexFileContent();
				}
				break;
			case UNZIP_READY:
				mbUnzipReady = true;
				if (mbUSBReady) {
					ReadNativeFile.getInstace().readIndexFileContent();
				}
				break;
			case APK_INSTALLED: // install apk sucessfully
				Apk apk = (Apk) msg.obj;
				// On success the apk moves to its open status; on failure (below) it returns to
				// its install status.
				apk.updateStatus(apk.getOpenStatus());
				break;

			case APK_INSTALL_FAIL: // 安装apk失败
				Apk fail = (Apk) msg.obj;
				fail.updateStatus(fail.getInstallStatus());
				break;

			case APK_INSTALL_FAIL_HINT: // 安装apk提示
				String error = (String) msg.obj;
				Toast.makeText(MktApp.instance().getApplicationContext(),
						error, Toast.LENGTH_LONG).show();
				break;

			// Router path: drop the USB server and its cached files, bind the service, then share
			// the USB teardown below.
			case ROUTE_PATTERN:
				MktServer.getInstance().stopServer();
				MktApp.instance().bindService();
				// falls through to stop the timer and start the http server
			case USB_PATTERN:

				// Nulling both fields makes the teardown happen once; a second pattern message
				// only restarts the HTTP server.
				if (timeTask != null) {
					timeTask.cancel();
					timeTask = null;
				}

				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
				try {
					MktHttpServer.instance().start();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		super.exceptionCaught(session, cause);
		MktApp.instance().exitAppException();
	}

	/**
	 * startUSBServer runs before the timer check, so a call made after the timer was torn down
	 * binds the port again and then exits the app; a bind IOException skips scheduling entirely.
	 */
	public void initMktServer(Context context) {
		try {
			startUSBServer();
			if (timer != null && timeTask != null)
				timer.schedule(timeTask, MILLISECOND);
			else
				MktApp.instance().exitAppException();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * used for apk Installed
	 * 
	 * @param filename
	 */
	public void installed(String filename) {
		String apkFileName = null;
		for (Apk apk : mApks) {
			// Example: packageName "com.a" and appId "7" were sent as "com.a7.apk", so a reported
			// "com.a7.apk" matches; the return right after remove stops the for-each before it
			// iterates the changed list.
			if (filename.startsWith(apk.getPackageName() + apk.getAppId())) {
				apkMessage = mHandler.obtainMessage(APK_INSTALLED, apk);
				apkMessage.sendToTarget();

				apkFileName = apk.getApkFileName();
				ReadNativeFile.getInstace().addInstallDateToDB(apk);
				mApks.remove(apk);

				return;
			}
		}
		// Names without ".apk" are media pushes and are reported to the adapter as done.
		if (mAdapterMedia != null && !filename.endsWith(".apk"))
			mAdapterMedia.pushSuccess(filename);
		// Reaching here means no queued apk matched, so apkFileName is still null and only the
		// extension decides: non-apk files upload the log, apk files count as hidden installs.
		if (!TextUtils.isEmpty(apkFileName) || !filename.endsWith(".apk")) {
			MktCommonService.uploadLog();
		} else {
			Apk apk = ReadNativeFile.getInstace().getInstallHideApk(filename);
			if (apk != null) {
				ReadNativeFile.getInstace().addInstallDateToDB(apk);
			}
			sendProgressBroadcast();
		}
	}

	/**
	 * Matches the failed file to a queued apk the same way installed does, then either toasts the
	 * error or counts a hidden install.
	 */
	public void installFailHint(String mApkFileName, String error) {
		String apkName = null;
		for (Apk apk : mApks) {
			if (mApkFileName.startsWith(apk.getPackageName() + apk.getAppId())) {
				apkMessage = mHandler.obtainMessage(APK_INSTALL_FAIL, apk);
				apkMessage.sendToTarget();

				apkName = apk.getName();
				mApks.remove(apk);
				break;
			}
		}
		// An unmatched name is treated as a hidden apk, and its failure still advances progress
		// like a success.
		if (TextUtils.isEmpty(apkName)) {
			Apk apk = ReadNativeFile.getInstace().getInstallHideApk(
					mApkFileName);
			if (apk != null) {
				ReadNativeFile.getInstace().addInstallDateToDB(apk);
			}
			sendProgressBroadcast();
		} else {
			String fileStr = MktApp.instance().getString(R.string.install_fail);
			String installStr = MktApp.instance().getString(
					R.string.download_install);
			// Toast text is the download_install string, the apk name, the install_fail string,
			// then the error, joined without separators.
			errorMessage = mHandler.obtainMessage(
					APK_INSTALL_FAIL_HINT, new StringBuilder().append(
							installStr).append(apkName).append(fileStr)
							.append(error).toString());
			errorMessage.sendToTarget();
			MktCommonService.uploadLog();
		}

	}

	public void installingFile(String apkFileName) {
		if (mAdapterMedia != null)
			mAdapterMedia.pushing(apkFileName);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		// Any inbound message, codec or not, marks the link live.
		isUSBAlive = true;
		if (message instanceof ICodec) {
			ICodec codec = (ICodec) message;
			codec.visit(this);
			// Every codec is acknowledged except the acknowledgment itself, so responses are not
			// answered in turn.
			if (!(codec instanceof CodecUSBResponse)) {
				response();
			}
		} else {
			System.out.println(message);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		Log.d("MktServer", "send installation apk commend");
	}

	/**
	 * 一鍵安裝使用
	 * 
	 * @param data
	 */
	public boolean oneKeyInstallCommend(List<Apk> data) {
		// Fails before touching the queue, because write would throw without a session.
		if (mSession == null || !isUSBAlive) {
			return false;
		}
		// The queue is replaced by this batch, and all names go out in a single command.
		if (!mApks.isEmpty()) {
			mApks.clear();
		}
		mApks.addAll(data);
		CodecUSBStartInstall installapp = new CodecUSBStartInstall();
		for (Apk apk : data) {
			installapp.addFilename(apk.getPackageName() + apk.getAppId()
					+ ".apk");
		}

		write(installapp);
		return true;
	}

	private void response() {
		write(new CodecUSBResponse());
	}

	/**
	 * Overwrites usb_pc01.txt in external storage on each call; any exception is swallowed.
	 */
	public void saveFile(String abc) {
		String tFileName = new StringBuilder()
				.append(Environment.getExternalStorageDirectory().toString())
				.append(File.separator).append("usb_pc01.txt").toString();

		try {
			File tFile = new File(tFileName);
			if (!tFile.exists()) {
				File flDir = new File(tFile.getParent());
				flDir.mkdirs();
				tFile.createNewFile();
			}

			FileOutputStream fl = new FileOutputStream(tFile);

			fl.write(abc.getBytes());
			fl.close();

		} catch (Exception e) {
		}
	}

	public boolean sendInstallCommend(Apk apk) {
		// Returns false only for a missing or dead session or an apk that is not from the SMB
		// source.
		if (mSession == null || !isUSBAlive || !apk.mIsSmbSrc) {
			return false;
		}
		boolean flag = false;
		for (Apk apk_otp : mApks) {
			if (apk.getName().equals(apk_otp.getName())) {
				flag = true;
			}
		}
		// An apk whose name is already queued is neither recorded nor sent, yet the method still
		// returns true.
		if (!flag) {
			mApks.add(apk);
			ReadNativeFile.getInstace().addInstallApkToDB(apk);
			CodecUSBStartInstall installapp = new CodecUSBStartInstall();
			installapp.addFilename(apk.getPackageName() + apk.getAppId()
					+ ".apk");
			write(installapp);
		}

		return true;
	}

	public void sendMsg(int what) {
		mHandler.sendEmptyMessage(what);
	}

	public void sendProgressBroadcast() {
		installNumber++;
		if (listener != null) {
			// With installHideNumber at 0, the first call already reports finish.
			if (installNumber >= ReadNativeFile.getInstace().installHideNumber) {
				listener.onInstallFinish(100);
			} else {
				// Example: installHideNumber 4 and installNumber 1 gives 1 / 4 * 100 = 25.
				double percent = (double) installNumber
						/ ReadNativeFile.getInstace().installHideNumber
						* 100;
				listener.onInstalling((int) percent);
			}
		}
		MktCommonService.uploadLog();
	}

	@Override
	public void sessionClosed(IoSession iosession) throws Exception {
		MktApp.instance().exitAppException();
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		mSession = session;
		isUSBAlive = true;
		// Extraction starts on a worker thread, so this callback returns at once.
		unzip();

	}

	public void setInstalledListener(InstallListener installListener) {
		listener = installListener;
	}

	private AdapterMedia mAdapterMedia = null;

	public void setMediaAdapter(AdapterMedia adapterMedia) {
		mAdapterMedia = adapterMedia;
	}

	public void startUSBServer() throws IOException {

		acceptor = new NioSocketAcceptor();

		acceptor.getFilterChain()
				.addLast(
						"codec",
						new ProtocolCodecFilter(new RouterProtocolEncoder(),
								new RouterProtocolDecoder()));
		// 2048-byte read buffer; both-idle time of 10 seconds.
		acceptor.getSessionConfig().setReadBufferSize(MktServer.BUFFE_SIZE);
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);

		InetSocketAddress socketPort = new InetSocketAddress(PORT);
		acceptor.setHandler(this);
		// Address reuse lets the port be bound again soon after stopServer unbinds it.
		acceptor.setReuseAddress(true);
		acceptor.bind(socketPort);
	}

	public void stopServer() {

		if (mSession != null) {
			// close(false) lets queued writes flush before closing; nulling mSession makes later
			// writes throw.
			mSession.close(false);
			mSession = null;
		}
		if (acceptor != null) {
			acceptor.unbind();
			acceptor = null;
		}

		ReadNativeFile.getInstace().clearCache();

	}

	private void unzip() {
		Thread readIndexThread = new Thread(new Runnable() {

			@Override
			public void run() {
				File file = new File(MktConst.instance().USB_INDEX_DIR,
						"usb.zip");
				if (file.exists() && file.isFile()) {
					ZipInputStream in;
					try {
						in = new ZipInputStream(new FileInputStream(file));
						// entries must stay inside the cache directory
						String cacheRoot = MktConst.instance().CACHE_DIR
								.getCanonicalPath() + File.separator;
						ZipEntry entry;
						String name;
						while ((entry = in.getNextEntry()) != null) {
							name = entry.getName();
							if (entry.isDirectory()) {
								// Directory entry names end in "/", which is stripped before
								// building the path.
								name = name.substring(0, name.length() - 1);
								File folder = new File(MktConst.instance().CACHE_DIR
										.getPath() + File.separator + name);
								// Canonical paths resolve "..", so an entry such as "../x" lands
								// outside and is skipped; the trailing separator in cacheRoot
								// stops a sibling such as "cache2" from passing as "cache".
								if (!folder.getCanonicalPath().startsWith(cacheRoot)) {
									continue;
								}
								folder.mkdirs();
							} else {
								File file2 = new File(MktConst.instance().CACHE_DIR
										.getPath() + File.separator + name);
								if (!file2.getCanonicalPath().startsWith(cacheRoot)) {
									continue;
								}
								file2.createNewFile();
								FileOutputStream out = new FileOutputStream(
										file2);
								int len;
								byte[] buffer = new byte[BUFFE_SIZE];
								// ZipInputStream.read returns -1 at the end of the current entry,
								// so this loop copies one entry.
								while ((len = in.read(buffer)) != -1) {
									out.write(buffer, 0, len);
									out.flush();
								}
								out.close();
							}
						}
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Posted even if extraction threw partway, but not when usb.zip is missing, in
					// which case UNZIP_READY never comes from here.
					MktServer.getInstance().sendMsg(MktServer.UNZIP_READY);
				}

			}
		});
		readIndexThread.start();
	}

	public void usbReady() {
		sendMsg(USB_READY);
	}

	/**
	 * Throws instead of returning false, so a normal return is always true.
	 */
	public boolean write(ICodec codec) {
		if (codec == null || mSession == null) {
			throw new IllegalArgumentException();
		}
		mSession.write(codec);
		return true;
	}

	/**
	 * Receives percentages from sendProgressBroadcast; onInstallFinish is always given 100.
	 */
	public interface InstallListener {
		public void onInstalling(int percent);

		public void onInstallFinish(int percent);
	}

}
