/*
 * Runs the feature exchange between devices over UDP and TCP on one port number. sendLearnInfo
 * sends sku, id and model over UDP. A device that receives this JSON in onLearnInfo checks it
 * against its FeatureStore and, if the store accepts it, forwards the same JSON over TCP to the
 * sender's address. The sender's TcpIdleHandler answers through onQuery with sku and feature, and
 * the TcpClient passes that reply to onFeatureAdd. All three callbacks use featureStore, so
 * setFeatureStore must be called before any traffic arrives.
 */
package com.welrarex.middleware.tcp;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

import android.content.Context;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.network.NetworkChangeReceiver;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.NetworkUtil;
import com.welrarex.middlewareInterface.bean.FeatureResult;
import com.welrarex.middlewareInterface.bean.LearnInfo;

public class LearnServer {

    private final NioEventLoopGroup udpGroup;
    private final EventLoopGroup group;
    private final TcpServer tcpServer;
    private final UdpServer udpSender;
    private final TcpClient tcpClient;
    private final ChannelCallback serverInitializer;
    private final NettyEventListener callbackListener;
    /**
     * Handed to both start calls; TcpServer attaches it to each bound channel's close future.
     */
    private final ChannelFutureListener channelCloser = channelFuture -> channelFuture.channel().close();
    private FeatureStore featureStore;
    private final int port;
    /**
     * Changed only by start and stop; network-change events are ignored while it is false.
     */
    private boolean running = false;
    private NetworkChangeReceiver networkReceiver;

    public LearnServer(Context context, int port) {
        // 事件循环
        group = new NioEventLoopGroup();
        udpGroup = new NioEventLoopGroup();

        // Each accepted connection gets new byte-array codecs and its own TcpIdleHandler.
        // callbackListener is read only when a connection is initialized, which is after the
        // constructor has assigned it.
        serverInitializer = new ChannelCallback(){

            @Override
            public void initChannel(SocketChannel socketChannel) {
                // 获取管道
                ChannelPipeline pipeline = socketChannel.pipeline();

                pipeline.addLast(new ByteArrayDecoder());
                pipeline.addLast(new ByteArrayEncoder());
                // 针对自定义消息的断连
                pipeline.addLast(new TcpIdleHandler(callbackListener));
            }
        };
        // 回调
        callbackListener = new NettyEventListener() {

            @Override
            public void onError(Throwable cause) {
                LogcatManager.printLogcat(cause);
            }

            @Override
            public void onLearnInfo(String addr, String json) {
                LogcatManager.printLogcat("receive %s, %s", addr, json);
                LearnInfo learnInfo = JsonUtil.fromJson(json, LearnInfo.class);
                if (learnInfo != null) {
                    // Only a device whose store accepts the sku and model requests the feature. It
                    // does so over TCP, to the sender's address on this server's own port.
                    if (featureStore.verify(learnInfo.sku, learnInfo.model)) {
                        tcpClient.send(addr, LearnServer.this.port, json);
                    }
                }
            }

            @Override
            public void onFeatureAdd(String json) {
                FeatureResult result = JsonUtil.fromJson(json, FeatureResult.class);
                if (result != null) {
                    LogcatManager.printLogcat("add feature %s", result.sku);
                    featureStore.addFeature(result);
                }
            }

            @Override
            public FeatureResult onQuery(String json) {
                LearnInfo learnInfo = JsonUtil.fromJson(json, LearnInfo.class);
                if (learnInfo != null) {
                    // A null result means TcpIdleHandler writes no reply.
                    return featureStore.queryFeature(learnInfo.sku, learnInfo.id);
                }
                return null;
            }
        };

        this.port = port;
        tcpServer = new TcpServer(group);
        tcpServer.setChannelCallback(serverInitializer);
        udpSender = new UdpServer(udpGroup, callbackListener, context);
        tcpClient = new TcpClient(group);
        tcpClient.setEventListener(callbackListener);

        networkReceiver = new NetworkChangeReceiver(new NetworkChangeReceiver.ConnectivityListener() {
            @Override
            public void onNetworkChanged() {
                if (running) {
                    int networkType = NetworkUtil.getNetworkType(context);
                    LogcatManager.printLogcat("网络类型改变%d", networkType);
                    tcpServer.onNetworkChanged();
                    udpSender.onNetworkChange(networkType);
                }
            }
        });
        networkReceiver.register(context);
    }

    public void start() {
        // Calling start again while running does nothing; stop likewise ignores calls when the
        // server is not running.
        if (!running) {
            tcpServer.start(port, channelCloser);
            udpSender.start(port, channelCloser);
            running = true;
        }
    }

    public void stop() {
        if (running) {
            tcpServer.stop(port);
            udpSender.stop();
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setFeatureStore(FeatureStore featureStore) {
        this.featureStore = featureStore;
    }

    public void sendLearnInfo(String fid, String sku, String model) {
        // fid is sent as id, the key that onQuery later passes to queryFeature. For sku "A", fid
        // "1" and model "M" the payload is {"sku":"A","id":"1","model":"M"}.
        udpSender.send(String.format("{\"sku\":\"%s\",\"id\":\"%s\",\"model\":\"%s\"}", sku, fid, model).getBytes());
    }
}
