/*
 * Outbound TCP side of the feature exchange. send reuses or opens one channel per host and writes
 * the JSON if the channel is active; otherwise it parks the JSON for channelActive to flush. Each
 * connection's handler collects reply text and hands every complete brace-delimited object to
 * onFeatureAdd, so setEventListener must be called first.
 */
package com.welrarex.middleware.tcp;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

import com.welrarex.middleware.log.LogcatManager;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TcpClient {

	private final Bootstrap bootstrap;
	private NettyEventListener eventListener;
	/**
	 * Keyed by host alone, so sends to one host on different ports share a channel.
	 */
	private final Map<String, SocketChannel> channels = new ConcurrentHashMap<>();
	/**
	 * Holds one message per host; a newer put replaces an older message that was not yet sent.
	 */
	private final Map<String, String> pendingMessages = new ConcurrentHashMap<>();

	public TcpClient(EventLoopGroup group) {
		bootstrap = new Bootstrap().group(group) // 注册线程池
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)// 连接超时
				.option(ChannelOption.SO_RCVBUF, 2048)
				.option(ChannelOption.SO_SNDBUF, 2048).channel(NioSocketChannel.class)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel socketChannel) {
						// 获得管道
						ChannelPipeline pipeline = socketChannel.pipeline();
						pipeline.addLast(new ByteArrayDecoder());
						pipeline.addLast(new ByteArrayEncoder());
						pipeline.addLast(new TcpClientHandler());
					}
				});
	}

	/**
	 * With no channel it connects; with an inactive channel it removes it and reconnects; with an
	 * active channel it reuses it. A failed connect returns null.
	 */
	private SocketChannel getOrConnect(String host, int port) {
		SocketChannel channel = channels.get(host);
		if (channel == null) {
			LogcatManager.printLogcat("tcp新连接");
			channel = connect(host, port);
		} else if (!channel.isActive()) {
			// 重连
			LogcatManager.printLogcat("tcp重新连接");
			channels.remove(host);
			channel = connect(host, port);
		} else {
			LogcatManager.printLogcat("tcp复用连接");
		}
		return channel;
	}

	private SocketChannel connect(String host, int port) {
		SocketChannel channel = null;
		try {
			// 异步连接服务器
			ChannelFuture channelFuture = bootstrap.connect(host, port).sync();
			// 等待连接完成
			channel = (SocketChannel) channelFuture.channel();
		} catch (Exception e) {
			LogcatManager.printLogcat(e);
		}
		return channel;
	}

	private class TcpClientHandler extends SimpleChannelInboundHandler<byte[]> {

		/**
		 * Each channel gets its own handler instance, so this buffer holds the partial text of one
		 * connection.
		 */
		StringBuilder buffer = new StringBuilder();

		@Override
		public void channelReadComplete(ChannelHandlerContext ctx) {

		}

		@Override
		public void channelActive(ChannelHandlerContext ctx) {
			String addr = ((SocketChannel) ctx.channel()).remoteAddress().getAddress().getHostAddress();
			// Keyed by the remote IP text, which matches send's addr when that addr is an IP, as
			// onLearnInfo passes.
			String cache = pendingMessages.remove(addr);
			if (cache != null) {
				LogcatManager.printLogcat("写缓存");
				ctx.writeAndFlush(cache.getBytes());
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			super.channelInactive(ctx);
			LogcatManager.printLogcat("tcp客户端中断");
			// Leftover partial text is discarded when the connection ends.
			buffer.delete(0, buffer.length());
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {

		}

		protected void onData(byte[] data) throws UnsupportedEncodingException {
			buffer.append(new String(data, "utf-8"));
			// Text up to a stray '}' is dropped, and each span from '{' to the first '}' is
			// extracted. For example, the buffer "x}{a}{b" loses "x}", yields "{a}", and keeps
			// "{b" for the next read.
			int startIndex = buffer.indexOf("{");
			// 一次读到的每个完整对象都处理, 不完整的留在缓冲区
			while (startIndex >= 0) {
				int endIndex = buffer.indexOf("}");
				if (endIndex < 0) {
					break;
				} else if (endIndex < startIndex) {
					buffer.delete(0, endIndex + 1);
				} else {
					String json = buffer.substring(startIndex, endIndex + 1);
					buffer.delete(startIndex, endIndex + 1);
					eventListener.onFeatureAdd(json);
				}
				startIndex = buffer.indexOf("{");
			}
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, byte[] data) throws UnsupportedEncodingException {
			onData(data);
		}
	}

	public void setEventListener(NettyEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void send(String addr, int port, String json) {
		SocketChannel channel = getOrConnect(addr, port);
		if (channel != null) {
			// Stored even if inactive; on the next send, getOrConnect replaces it with a new
			// connection.
			channels.put(addr, channel);
			if (channel.isActive()) {
				LogcatManager.printLogcat("发送%s", json);
				channel.writeAndFlush(json.getBytes());
			} else {
				LogcatManager.printLogcat("缓存%s", json);
				pendingMessages.put(addr, json);
			}
		}
	}
}
