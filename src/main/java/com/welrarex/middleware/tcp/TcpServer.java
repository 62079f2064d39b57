/*
 * Binds TCP listening ports using the caller's boss group and a worker group of its own. It keeps
 * the bound server channels in a list, so start skips ports already bound and stop can close a
 * channel by port. Accepted connections go through TcpServerInitializer to channelCallback, so
 * setChannelCallback must come before start.
 */
package com.welrarex.middleware.tcp;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GenericFutureListener;

import com.welrarex.middleware.log.LogcatManager;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TcpServer {

	private final ServerBootstrap bootstrap;
	private final EventLoopGroup workerGroup;
	/**
	 * Package-visible so that TcpServerInitializer can read it for each accepted connection.
	 */
	ChannelCallback channelCallback;
	private final List<Channel> channels = new CopyOnWriteArrayList<>();

	public TcpServer(EventLoopGroup group) {
		workerGroup = new NioEventLoopGroup();

		// 引导程序
		bootstrap = new ServerBootstrap();
		// 设置几个重要的参数
		// bossGroup 设置主线程池
		bootstrap.group(group, workerGroup).channel(TcpServerChannel.class)
				.option(ChannelOption.SO_BACKLOG, 1024).option(ChannelOption.SO_RCVBUF, 2048).option(ChannelOption.SO_SNDBUF, 2048)
				.childHandler(new TcpServerInitializer(this));
	}

	public synchronized void start(int port, GenericFutureListener listener) {
		LogcatManager.printLogcat("start tcp server %d", port);
		// Matches by local port: a second start(8080) while a tracked channel listens on 8080
		// returns at once.
		for (Channel channel : channels) {
			InetSocketAddress localAddress = (InetSocketAddress) channel.localAddress();
			if (localAddress != null) {
				if (port == localAddress.getPort()) {
					return;
				}
			}
		}

		try {
			// 启动服务。绑定端口，返回一个channelFuture
			Channel channel = bootstrap.bind(port).sync().channel();
			channel.closeFuture().addListener(listener);
			channels.add(channel);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭ServerSocket
	 */
	public void stop(int port) {
		LogcatManager.printLogcat("stop tcp server %d", port);
		// Removing inside the loop is allowed because CopyOnWriteArrayList iterates over a
		// snapshot.
		for (Channel channel : channels) {
			if (channel.isOpen()) {
				InetSocketAddress localAddress = (InetSocketAddress) channel.localAddress();
				if (localAddress != null) {
					if (port == localAddress.getPort()) {
						channel.close();
						channels.remove(channel);
					}
				}
			}
		}
	}

	public void onNetworkChanged() {
	}

	public void setChannelCallback(ChannelCallback channelCallback) {
		this.channelCallback = channelCallback;
	}

	/**
	 * Server channel that logs bind and read-start exceptions instead of rethrowing them; a failed
	 * bind also closes the channel.
	 */
	public static class TcpServerChannel extends NioServerSocketChannel {

		@Override
		protected void doBind(SocketAddress localAddress) {
			try {
				super.doBind(localAddress);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					doClose();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				LogcatManager.printLogcat("open %d port fail", ((InetSocketAddress) localAddress).getPort());
			}
		}

		@Override
		protected void doBeginRead() {
			try {
				super.doBeginRead();
			} catch (Exception e) {
				LogcatManager.printLogcat(e);
			}
		}
	}
}
