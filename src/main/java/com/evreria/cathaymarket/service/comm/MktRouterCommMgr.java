/*
 * Runs a UDP client to the router on port 8801 using Apache MINA, with RouterProtocolEncoder and
 * RouterProtocolDecoder turning ICodec objects into framed packets and back. The constructor only
 * builds the connector; init connects on a background thread and, once the connection completes,
 * keeps the session and sends a config download request. Each received codec is given this manager
 * through visit, and the manager holds the device id, the remaining time and a timer that posts
 * toasts. write needs that session, and release tears everything down, including the timer.
 */
package com.evreria.cathaymarket.service.comm;

import android.annotation.SuppressLint;
import android.util.Log;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.service.cmd.CmdAppToast;
import com.evreria.cathaymarket.service.cmd.ICmd;
import com.evreria.cathaymarket.service.cmd.IExecutable;
import com.evreria.cathaymarket.service.comm.codec.CodecDownloadConfig;
import com.evreria.cathaymarket.service.comm.codec.CodecRequestVerify;
import com.evreria.cathaymarket.service.comm.codec.ICodec;
import com.evreria.cathaymarket.util.EnumOnlineMode;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;

/**
 * APP 内部网路通讯业务处理类
 */
public class MktRouterCommMgr extends IoHandlerAdapter implements IExecutable<MktRouterCommMgr>
{
    private static final String CODEC = "Codec";
    private static final int PORT = 8801;
    /**
     * 512 data bytes plus the 8-byte empty frame gives 520 bytes for the read and send buffers.
     */
    private static int BUFFER_SIZE = (int) (Math.pow(2, 9) + ICodecConstants.BUFFER_MIN_LENGTH);

    private NioDatagramConnector mConnector = null;
    private IoSession mSession = null;
    private String mDevId = null;
    private long mRemainStateTime = 0;
    /**
     * mRemainMin is the minute count last set and mRemainStateTime the wall-clock millis when it
     * was set; getRemainMin counts down from the pair.
     */
    private long mRemainMin = 0;
    private String mGateway = null;
    /**
     * Counts reportVerifyResult calls made while connected; nothing here resets it, not even
     * release.
     */
    private int mReceivedRemaining = 0;
    private final Timer mTimer = new Timer("\u8e6d\u7f51\u5012\u8ba1\u65f6");
    private TimerTask mTask = null;

    /**
     * 建构UDP客户端
     */
    public MktRouterCommMgr()
    {
        routeClient();
    }

    @Override
    public boolean execute(ICmd<MktRouterCommMgr> cmd)
    {
        return cmd.execute(this);
    }

    public String getDevId()
    {
        return mDevId;
    }

    public long getRemainMin()
    {
        // Example: 30 minutes set 630000 ms ago gives (1800000 - 630000) / 60000 = 19, since
        // integer division drops the half minute; once the time has passed the result goes
        // negative and is clamped to 0.
        long remian = (TimeUnit.MINUTES.toMillis(mRemainMin) + mRemainStateTime - System.currentTimeMillis()) / TimeUnit.MINUTES.toMillis(1);
        if (remian < 0)
            remian = 0;

        return remian;
    }

    /**
     * 初始化 UDP客户端连接
     * 
     */
    public void init(final String gateway)
    {
        mGateway = gateway;

        // InetAddress.getByName can block on a name lookup, so resolving and connecting run off
        // the calling thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // 指定路由器IP
                    InetAddress addr = InetAddress.getByName(mGateway);
                    InetSocketAddress addrs = new InetSocketAddress(addr, PORT);
                    ConnectFuture future = mConnector.connect(addrs);

                    future.addListener(new IoFutureListener<ConnectFuture>()
                    {
                        public void operationComplete(ConnectFuture future)
                        {
                            Throwable t = future.getException();
                            // When connecting fails the exception is ignored and mSession stays
                            // null, so later write calls throw IllegalArgumentException.
                            if (t == null)
                            {
                                Log.d(getClass().getSimpleName(), "operationComplete");
                                mSession = future.getSession();
                                CodecDownloadConfig config = new CodecDownloadConfig();
                                config.addConfigId((byte) 0x01);
                                write(config);
                            }
                        }
                    });

                }
                catch (UnknownHostException e)
                {
                    e.printStackTrace();
                }

            }

        }).start();

    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception
    {
        Log.d(getClass().getSimpleName(), "------------" + message.toString());
        if (message instanceof ICodec)
        {
            ICodec codec = (ICodec) message;
            // The codec is handed this manager so it can act on it with the data it carried.
            codec.visit(this);
        }
        else
        {
            // Not a codec message, print it
            System.out.println(message);
        }

    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception
    {
        Log.d(getClass().getSimpleName(), message.toString());
    }

    public void release()
    {
        // 停止相关排程及资源
        mDevId = null;
        mRemainStateTime = 0;
        mRemainMin = 0;
        mGateway = null;

        if (mSession != null)
        {
            mSession.close(false);
            mSession = null;
        }

        if (mConnector != null)
        {
            mConnector.dispose();
            mConnector = null;
        }

        if (mTask != null)
        {
            mTask.cancel();
            mTask = null;
        }

        mTimer.purge();
        // A cancelled Timer cannot schedule again, so a connected reportVerifyResult call on this
        // instance after release would throw IllegalStateException.
        mTimer.cancel();
    }

    public void reportVerifyResult(EnumOnlineMode eom)
    {
        if (PreferenceSetting.instance().getIsConnectNetworkState(MktApp.instance()))
        {
            // Pre-increment means the access-opened toast is shown on exactly the second call, not
            // on any later one.
            if (2 == ++mReceivedRemaining)
            {
                MktApp.instance().sendMsg(new CmdAppToast(MktApp.instance().getString(R.string.access_opened)));
            }

            // Cancelling the old task before scheduling restarts the countdown, so only the most
            // recent call produces the closing toast.
            if (mTask != null)
            {
                mTask.cancel();
            }

            mTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    MktApp.instance().sendMsg(new CmdAppToast(MktApp.instance().getString(R.string.access_closing)));
                }
            };

            // 13 * 60000 ms is 780000 ms, a single run 13 minutes after the latest call.
            mTimer.schedule(mTask, 13 * 60000);
        }
        else
        {
            MktApp.instance().sendMsg(new CmdAppToast(MktApp.instance().getString(R.string.cathay_route_send_network)));
        }
    }

    /**
     * 设置路由器连接配置
     */
    public void routeClient()
    {
        mConnector = new NioDatagramConnector();
        DatagramSessionConfig config = mConnector.getSessionConfig();
        config.setReuseAddress(true);
        config.setReadBufferSize(BUFFER_SIZE);
        config.setSendBufferSize(BUFFER_SIZE);

        // The decoder runs before messageReceived, so the handler sees ICodec objects, and the
        // encoder turns written codecs into frames.
        mConnector.getFilterChain().addLast(CODEC, new ProtocolCodecFilter(new RouterProtocolEncoder(), new RouterProtocolDecoder()));

        mConnector.setHandler(this);
    }

    @SuppressLint("DefaultLocale")
    public void setDevId(String id)
    {
        // For example "AA:BB:CC" becomes "aa-bb-cc"; the normalised id is saved and a verify
        // request sent, which throws if no session exists yet.
        mDevId = id.replaceAll(":", "-").toLowerCase();
        PreferenceSetting.instance().setRouteDevId(MktApp.instance().getBaseContext(), mDevId);
        write(new CodecRequestVerify());
    }

    public void setRemainMin(long remainMin)
    {
        mRemainMin = remainMin;
        mRemainStateTime = System.currentTimeMillis();
    }

    /**
     * 送出讯息到路由器
     * 
     * @param codec
     *            指定讯息
     * @return 是否成功
     */
    public boolean write(ICodec codec)
    {
        if ((codec != null) && (mSession != null))
        {
            // MINA writes asynchronously, so true means the codec was queued, not delivered.
            mSession.write(codec);
            return true;
        }

        throw new IllegalArgumentException();
    }
}
