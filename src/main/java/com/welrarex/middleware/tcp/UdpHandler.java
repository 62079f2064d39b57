package com.welrarex.middleware.tcp;

import OSNn.OSNN.OSnn.j3;
import OSNn.OSNN.OSnn.s3.c;
import OSNn.OSNN.OSnn.v1;

import java.io.UnsupportedEncodingException;

public class UdpHandler extends j3 {

	private NettyEventListener listener;

	public UdpHandler(NettyEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void osNN(v1 ctx) {
		
	}

	@Override
	public void OSNN(v1 ctx, Throwable cause) {
		super.OSNN(ctx, cause);
		listener.onError(cause);
	}

	protected void onDatagram(c datagramPacket) throws UnsupportedEncodingException {
		byte[] data = new byte[datagramPacket.OSNN().v()];
		datagramPacket.OSNN().OSNN(data);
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
			listener.onLearnInfo(datagramPacket.OSNn().getAddress().getHostAddress(),
					new String(data, startIndex, endIndex - startIndex + 1, "utf-8"));
		}
	}

	@Override
	protected void OSnn(v1 ctx, Object msg) throws UnsupportedEncodingException {
		onDatagram((c) msg);
	}
}
