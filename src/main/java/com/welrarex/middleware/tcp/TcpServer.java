package com.welrarex.middleware.tcp;

import OSNn.OSNN.OSNN.c0;
import OSNn.OSNN.OSnn.b2;
import OSNn.OSNN.OSnn.n1;
import OSNn.OSNN.OSnn.x2;
import OSNn.OSNN.osNN.u4.r;

import com.welrarex.middleware.log.LogcatManager;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TcpServer {

	private final c0 bootstrap;
	private final x2 workerGroup;
	ChannelCallback channelCallback;
	private final List<n1> channels = new CopyOnWriteArrayList<>();

	public TcpServer(x2 group) {
		workerGroup = new OSNn.OSNN.OSnn.q3.d();

		// 引导程序
		bootstrap = new c0();
		// 设置几个重要的参数
		// bossGroup 设置主线程池
		bootstrap.OSNN(group, workerGroup).OSNN(TcpServerChannel.class)
				.OSNN(b2.n, 1024).OSNN(b2.j, 2048).OSNN(b2.k, 2048)
				.OSNn(new TcpServerInitializer(this));
	}

	public synchronized void start(int port, r listener) {
		LogcatManager.printLogcat("start tcp server %d", port);
		for (n1 channel : channels) {
			InetSocketAddress localAddress = (InetSocketAddress) channel.Osnn();
			if (localAddress != null) {
				if (port == localAddress.getPort()) {
					return;
				}
			}
		}

		try {
			// 启动服务。绑定端口，返回一个channelFuture
			n1 channel = bootstrap.OSNN(port).f().OSNN();
			channel.OsnN().OSNN(listener);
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
		for (n1 channel : channels) {
			if (channel.i()) {
				InetSocketAddress localAddress = (InetSocketAddress) channel.Osnn();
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

	public static class TcpServerChannel extends OSNn.OSNN.OSnn.s3.k.OSNN_2 {

		@Override
		protected void OSNN(SocketAddress localAddress) {
			try {
				super.OSNN(localAddress);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					y();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				LogcatManager.printLogcat("open %d port fail", ((InetSocketAddress) localAddress).getPort());
			}
		}

		@Override
		protected void K() {
			try {
				super.K();
			} catch (Exception e) {
				LogcatManager.printLogcat(e);
			}
		}
	}
}
