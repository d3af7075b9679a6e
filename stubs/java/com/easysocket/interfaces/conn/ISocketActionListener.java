// Stand-in for the EasySocket TCP client library (com.easysocket), which is not on Maven Central:
// connection events, delivered on the main thread.
package com.easysocket.interfaces.conn;

import com.easysocket.entity.OriginReadData;
import com.easysocket.entity.SocketAddress;

public interface ISocketActionListener {
    void onSocketConnSuccess(SocketAddress socketAddress);

    void onSocketConnFail(SocketAddress socketAddress);

    void onSocketDisconnect(SocketAddress socketAddress);

    void onSocketResponse(SocketAddress socketAddress, OriginReadData originReadData);
}
