/*
 * Answers feature queries on each accepted TCP connection and closes the connection after a minute
 * without reads. Each byte-array read cancels the pending close and takes the first
 * brace-delimited object. It passes that object to the listener's onQuery and writes back sku and
 * feature JSON when a result is found. Then it schedules the close task again on the channel's
 * executor.
 */
package com.welrarex.middleware.tcp;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.SocketChannel;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middlewareInterface.bean.FeatureResult;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TcpIdleHandler extends ChannelInboundHandlerAdapter {

	/**
	 * Kept per connection, since LearnServer creates a new handler for each channel; closeTask
	 * reads it.
	 */
	public SocketChannel channel;
	public ScheduledFuture scheduledClose;
	public NettyEventListener listener;

	public TcpIdleHandler(NettyEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {

	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws UnsupportedEncodingException {
		if (msg instanceof byte[]) {
			// 定时关闭
			if (scheduledClose != null)
				scheduledClose.cancel(false);
			channel = (SocketChannel) ctx.channel();
			byte[] data = (byte[]) msg;
			int startIndex = -1, endIndex = -1;
			// Finds the first '{' and the first '}' after it. The bytes "ab{x}{y}" give start 2
			// and end 4, so "{x}" is queried and "{y}" is ignored.
			for (int i = 0; i < data.length; i++) {
				if (data[i] == '{' && startIndex == -1) {
					startIndex = i;
				} else if (data[i] == '}' && startIndex != -1) {
					endIndex = i;
					break;
				}
			}
			if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
				FeatureResult featureResult = listener.onQuery(new String(data, startIndex, endIndex - startIndex + 1, "utf-8"));
				if (featureResult != null) {
					ctx.writeAndFlush(String.format("{\"sku\":\"%s\",\"feature\":\"%s\"}", featureResult.sku, featureResult.feature).getBytes());
				}
			}
			// Rescheduled on every byte-array read, including reads without an object, so the
			// minute counts from the last read.
			scheduledClose = ctx.executor().schedule(closeTask, 1, TimeUnit.MINUTES);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		listener.onError(cause);
	}

	private final Runnable closeTask = new Runnable() {
		@Override
		public void run() {
			if (channel != null && channel.isActive()) {
				LogcatManager.printLogcat("自动关闭tcp%s", channel.remoteAddress().getAddress().getHostAddress());
				channel.close();
				channel = null;
			}
			// Reset so that the next read has no finished task to cancel.
			scheduledClose = null;
		}
	};
}
