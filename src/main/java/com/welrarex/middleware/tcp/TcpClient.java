package com.welrarex.middleware.tcp;

import OSNn.OSNN.OSNN.z;
import OSNn.OSNN.OSnn.g2;
import OSNn.OSNN.OSnn.j3;
import OSNn.OSNN.OSnn.q2;
import OSNn.OSNN.OSnn.r1;
import OSNn.OSNN.OSnn.s3.i;
import OSNn.OSNN.OSnn.t1;
import OSNn.OSNN.OSnn.v1;
import OSNn.OSNN.OSnn.x2;
import OSNn.OSNN.OSnn.z1;

import com.welrarex.middleware.log.LogcatManager;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TcpClient {

	private final z bootstrap;
	private NettyEventListener eventListener;
	private final Map<String, i> channels = new ConcurrentHashMap<>();
	private final Map<String, String> pendingMessages = new ConcurrentHashMap<>();

	public TcpClient(x2 group) {
		bootstrap = new z().OSNN(group) // 注册线程池
				.OSNN(OSNn.OSNN.OSnn.b2.OsNN, 3000)// 连接超时
				.OSNN(OSNn.OSNN.OSnn.b2.j, 2048)
				.OSNN(OSNn.OSNN.OSnn.b2.k, 2048).OSNN(OSNn.OSNN.OSnn.s3.k.b.class)
				.OSNN(new z1<i>() {
					@Override
					protected void OSNN(i socketChannel) {
						// 获得管道
						g2 pipeline = socketChannel.oSNN();
						((q2) pipeline).OSNN(new t1[] { new OSNn.OSNN.Osnn.OSNN.q.a() });
						((q2) pipeline).OSNN(new t1[] { new OSNn.OSNN.Osnn.OSNN.q.OSNN_2() });
						((q2) pipeline).OSNN(new t1[] { new TcpClientHandler() });
					}
				});
	}

	private i getOrConnect(String host, int port) {
		i channel = channels.get(host);
		if (channel == null) {
			LogcatManager.printLogcat("tcp新连接");
			channel = connect(host, port);
		} else if (!channel.d()) {
			// 重连
			LogcatManager.printLogcat("tcp重新连接");
			channels.remove(host);
			channel = connect(host, port);
		} else {
			LogcatManager.printLogcat("tcp复用连接");
		}
		return channel;
	}

	private i connect(String host, int port) {
		i channel = null;
		try {
			// 异步连接服务器
			r1 channelFuture = bootstrap.OSNN(host, port).f();
			// 等待连接完成
			channel = (i) channelFuture.OSNN();
			channel.OsnN().f();
		} catch (Exception e) {
			LogcatManager.printLogcat(e);
		}
		return channel;
	}

	private class TcpClientHandler extends j3<byte[]> {

		StringBuilder buffer = new StringBuilder();

		@Override
		public void osNN(v1 ctx) {

		}

		@Override
		public void OsnN(v1 ctx) {
			String addr = ((i) ctx.OSNN()).G().getAddress().getHostAddress();
			String cache = pendingMessages.get(addr);
			if (cache != null) {
				LogcatManager.printLogcat("写缓存");
				ctx.OSNN(cache.getBytes());
			}
		}

		@Override
		public void OSnn(v1 ctx) {
			super.OSnn(ctx);
			LogcatManager.printLogcat("tcp客户端中断");
			buffer.delete(0, buffer.length());
		}

		@Override
		public void OSNN(v1 ctx, Throwable cause) {

		}

		protected void onData(byte[] data) throws UnsupportedEncodingException {
			buffer.append(new String(data, "utf-8"));
			int startIndex = buffer.indexOf("{");
			if (startIndex >= 0) {
				int endIndex = buffer.indexOf("}");
				if (endIndex < startIndex) {
					buffer.delete(0, endIndex + 1);
				} else {
					String json = buffer.substring(startIndex, endIndex + 1);
					buffer.delete(startIndex, endIndex + 1);
					eventListener.onFeatureAdd(json);
				}
			}
		}

		@Override
		protected void OSnn(v1 ctx, byte[] data) throws UnsupportedEncodingException {
			onData(data);
		}
	}

	public void setEventListener(NettyEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void send(String addr, int port, String json) {
		i channel = getOrConnect(addr, port);
		if (channel != null) {
			channels.put(addr, channel);
			if (channel.d()) {
				LogcatManager.printLogcat("发送%s", json);
				channel.OSNN(json.getBytes());
			} else {
				LogcatManager.printLogcat("缓存%s", json);
				pendingMessages.put(addr, json);
			}
		}
	}
}
