/*
 * Hook that sets up the pipeline of each accepted TCP connection; TcpServerInitializer calls it.
 */
package com.welrarex.middleware.tcp;

import io.netty.channel.socket.SocketChannel;

public interface ChannelCallback {

	void initChannel(SocketChannel channel);
}
