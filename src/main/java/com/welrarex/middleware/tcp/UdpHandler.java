/*
 * Inbound datagram handler: takes the first brace-delimited JSON object from each packet and
 * passes it, with the sender's IP address, to onLearnInfo. Exceptions go to onError after the
 * default handling.
 */
package com.welrarex.middleware.tcp;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.io.UnsupportedEncodingException;

public class UdpHandler extends SimpleChannelInboundHandler {

	private NettyEventListener listener;

	public UdpHandler(NettyEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		super.exceptionCaught(ctx, cause);
		listener.onError(cause);
	}

	protected void onDatagram(DatagramPacket datagramPacket) throws UnsupportedEncodingException {
		// Copies all readable bytes of the packet; reading advances the buffer's reader index.
		byte[] data = new byte[datagramPacket.content().readableBytes()];
		datagramPacket.content().readBytes(data);
		int startIndex = -1, endIndex = -1;
		// Finds the first '{' and the first '}' after it, so "xx{a}{b}" yields "{a}"; a packet
		// without a complete pair is dropped.
		for (int i = 0; i < data.length; i++) {
			if (data[i] == '{' && startIndex == -1) {
				startIndex = i;
			} else if (data[i] == '}' && startIndex != -1) {
				endIndex = i;
				break;
			}
		}
		if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
			listener.onLearnInfo(datagramPacket.sender().getAddress().getHostAddress(),
					new String(data, startIndex, endIndex - startIndex + 1, "utf-8"));
		}
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws UnsupportedEncodingException {
		onDatagram((DatagramPacket) msg);
	}
}
