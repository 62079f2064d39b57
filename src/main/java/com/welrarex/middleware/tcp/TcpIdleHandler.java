package com.welrarex.middleware.tcp;

import OSNn.OSNN.OSnn.s3.i;
import OSNn.OSNN.OSnn.v1;
import OSNn.OSNN.OSnn.y1;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middlewareInterface.bean.FeatureResult;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TcpIdleHandler extends y1 {

	public i channel;
	public ScheduledFuture scheduledClose;
	public NettyEventListener listener;

	public TcpIdleHandler(NettyEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void OsnN(v1 ctx) {
		super.OsnN(ctx);
	}

	@Override
	public void OSnn(v1 ctx) {
		super.OSnn(ctx);
	}

	@Override
	public void Osnn(v1 ctx) {
		super.Osnn(ctx);
	}

	@Override
	public void osNN(v1 v) {

	}

	@Override
	public void OSNn(v1 ctx, Object msg) throws UnsupportedEncodingException {
		if (msg instanceof byte[]) {
			// 定时关闭
			if (scheduledClose != null)
				scheduledClose.cancel(false);
			channel = (i) ctx.OSNN();
			byte[] data = (byte[]) msg;
			int startIndex = -1, endIndex = -1;
			for (int i = 0; i < data.length; i++) {
				if (data[i] == 123 && startIndex == -1) {
					startIndex = i;
				} else if (data[i] == 125 && startIndex != -1) {
					endIndex = i;
					break;
				}
			}
			if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
				FeatureResult featureResult = listener.onQuery(new String(data, startIndex, endIndex - startIndex + 1, "utf-8"));
				if (featureResult != null) {
					ctx.OSNN(String.format("{\"sku\":\"%s\",\"feature\":\"%s\"}", featureResult.sku, featureResult.feature).getBytes());
				}
			}
			scheduledClose = ctx.c().schedule(closeTask, 1, TimeUnit.MINUTES);
		}
	}

	@Override
	public void OSNN(v1 ctx, Throwable cause) {
		listener.onError(cause);
	}

	private final Runnable closeTask = new Runnable() {
		@Override
		public void run() {
			if (channel != null && channel.d()) {
				LogcatManager.printLogcat("自动关闭tcp%s", channel.G().getAddress().getHostAddress());
				channel.close();
				channel = null;
			}
			scheduledClose = null;
		}
	};
}
