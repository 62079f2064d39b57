/*
 * Delegates setup of each accepted channel to the server's channelCallback, which is read per
 * connection, so it must be set before clients connect.
 */
package com.welrarex.middleware.tcp;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

class TcpServerInitializer extends ChannelInitializer<SocketChannel> {

	final TcpServer tcpServer;

	TcpServerInitializer(TcpServer tcpServer) {
		this.tcpServer = tcpServer;
	}

	@Override
	protected void initChannel(SocketChannel socketChannel) {
		tcpServer.channelCallback.initChannel(socketChannel);
	}
}
