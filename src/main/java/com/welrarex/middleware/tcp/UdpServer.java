package com.welrarex.middleware.tcp;

import netlib.core.bootstrap.Bootstrap;
import netlib.core.buffer.Buffers;
import netlib.core.channel.Channel;
import netlib.core.channel.ChannelInitializer;
import netlib.core.channel.ChannelOption;
import netlib.core.channel.EventLoopGroup;
import netlib.core.channel.socket.DatagramPacket;
import netlib.core.channel.socket.nio.NioDatagramChannel;
import netlib.core.util.concurrent.FutureListener;

import android.content.Context;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.NetworkInfoImpl;
import com.welrarex.middleware.utils.NetworkUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;

public class UdpServer {

    private final Bootstrap  bootstrap;
    private int  port;
    private FutureListener listener;
    private  Channel channel;
    private final Context context;

    public UdpServer( EventLoopGroup loopGroup,NettyEventListener eventListener, Context context) {
        this.context = context;
        bootstrap = new Bootstrap();
        bootstrap.group(loopGroup).channel(NioDatagramChannel.class)
                .option(ChannelOption.REUSE_ADDRESS, true)
                .option(ChannelOption.MULTICAST_LOOP_DISABLED, true)
                .option(ChannelOption.RECEIVE_BUFFER, 1024 * 1024 * 2)
                .option(ChannelOption.SEND_BUFFER, 1024 * 1024)
                .option(ChannelOption.BROADCAST, true)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(new UdpHandler(eventListener));
                    }
                });
    }

    public void start(int port, FutureListener listener){
        this.listener = listener;
        this.port = port;
        NetworkUtil.NetworkInfo2 info = NetworkUtil.getNetworkInfo(context);
        if (((NetworkInfoImpl) info).getNetworkType() == -1){
            LogcatManager.printLogcat("启动udp服务器失败,网络类型=%d,等待网络连接", ((NetworkInfoImpl) info).getNetworkType());
            return;
        }
        try {
            NioDatagramChannel channel = (NioDatagramChannel) bootstrap.bind(port).sync().channel();
            channel.joinGroup(new InetSocketAddress("238.225.125.255", port),
                    NetworkInterface.getByInetAddress(InetAddress.getByName(((NetworkInfoImpl) info).getIp())));
            channel.closeFuture().addListener(listener);
            this.channel = channel;
            LogcatManager.printLogcat("启动udp服务器 %s:%d", ((NetworkInfoImpl) info).getIp(), port);
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
    }
    public void onNetworkChange(int networkType) {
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
            channel.writeAndFlush(new DatagramPacket(Buffers.wrap(data), new InetSocketAddress("238.225.125.255", port)));
        }
    }
    public void stop() {
        LogcatManager.printLogcat("stop udp server");
        if(channel!=null){
            channel.close();
            channel = null;
        }
    }

}
