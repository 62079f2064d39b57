/*
 * Runs a Netty UDP channel on a given port and passes incoming datagrams to UdpHandler with the
 * NettyEventListener. It joins a multicast group when the configured group address is one, and
 * sends byte arrays to that address. start stores the port and close listener so onNetworkChange
 * can stop the channel when the network drops and bind again when it returns. The group address
 * comes from the system property middleware.sync.group, with a fixed fallback.
 */
package com.welrarex.middleware.tcp;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import android.content.Context;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.NetworkUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;

public class UdpServer {

    private final Bootstrap  bootstrap;
    private int  port;
    private ChannelFutureListener listener;
    private  Channel channel;
    private final Context context;

    public UdpServer( EventLoopGroup loopGroup,NettyEventListener eventListener, Context context) {
        this.context = context;
        bootstrap = new Bootstrap();
        // Address reuse allows the port to be bound again on restart. Multicast loopback is
        // disabled so this host does not receive its own group sends, and broadcast is allowed.
        // The receive buffer is 2 MiB and the send buffer 1 MiB.
        bootstrap.group(loopGroup).channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.IP_MULTICAST_LOOP_DISABLED, true)
                .option(ChannelOption.SO_RCVBUF, 1024 * 1024 * 2)
                .option(ChannelOption.SO_SNDBUF, 1024 * 1024)
                .option(ChannelOption.SO_BROADCAST, true)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(new UdpHandler(eventListener));
                    }
                });
    }

    public void start(int port, ChannelFutureListener listener){
        this.listener = listener;
        this.port = port;
        NetworkUtil.NetworkInfo info = NetworkUtil.getNetworkInfo(context);
        // A network type of -1 means no connection, so nothing is bound. The port and listener are
        // saved first so onNetworkChange can retry with them later.
        if (info.getNetworkType() == -1){
            LogcatManager.printLogcat("启动udp服务器失败,网络类型=%d,等待网络连接", info.getNetworkType());
            return;
        }
        try {
            // sync blocks until the bind completes. A bind or join failure is caught and logged,
            // and the channel field keeps its old value.
            NioDatagramChannel channel = (NioDatagramChannel) bootstrap.bind(port).sync().channel();
            // 组地址可由系统属性 middleware.sync.group 指定, 只有组播地址才加入组
            InetSocketAddress group = groupAddress();
            if (group.getAddress().isMulticastAddress()) {
                // Joins on the interface that owns the current IP, so group traffic arrives on the
                // active network.
                channel.joinGroup(group,
                        NetworkInterface.getByInetAddress(InetAddress.getByName(info.getIp())));
            }
            // The listener fires whenever this channel closes, including through stop.
            channel.closeFuture().addListener(listener);
            this.channel = channel;
            LogcatManager.printLogcat("启动udp服务器 %s:%d", info.getIp(), port);
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
    }
    public void onNetworkChange(int networkType) {
        // -1 is the same no-connection value that start checks.
        if (networkType == -1) {
            //断网
            stop();
        } else {
            //通网
            start(port, listener);
        }
    }
    public void send(byte[] data){
        if (channel != null && channel.isActive()) {
            // Data is dropped when no channel is bound or it is inactive. The destination is the
            // group address on the port given to start.
            channel.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(data), groupAddress()));
        }
    }
    private InetSocketAddress groupAddress() {
        // The property is read on each call, so a change applies at the next start or send.
        return new InetSocketAddress(System.getProperty("middleware.sync.group", "238.225.125.255"), port);
    }

    public void stop() {
        LogcatManager.printLogcat("stop udp server");
        if(channel!=null){
            channel.close();
            // Clearing the field makes send drop data until start binds again.
            channel = null;
        }
    }

}
