package com.welrarex.middleware.tcp;

import OSNn.OSNN.OSnn.s3.i;
import OSNn.OSNN.OSnn.z1;

class TcpServerInitializer extends z1<i> {

	final TcpServer tcpServer;

	TcpServerInitializer(TcpServer tcpServer) {
		this.tcpServer = tcpServer;
	}

	@Override
	protected void OSNN(i socketChannel) {
		tcpServer.channelCallback.initChannel(socketChannel);
	}
}
