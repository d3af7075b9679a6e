// Stand-in for the EasySocket TCP client library (com.easysocket), which is not on Maven Central:
// an ISocketActionListener whose callbacks do nothing, to override the ones needed.
package com.easysocket.interfaces.conn;

import com.easysocket.entity.OriginReadData;
import com.easysocket.entity.SocketAddress;

public class SocketActionListener implements ISocketActionListener {
    @Override
    public void onSocketConnSuccess(SocketAddress socketAddress) {
    }

    @Override
    public void onSocketConnFail(SocketAddress socketAddress) {
    }

    @Override
    public void onSocketDisconnect(SocketAddress socketAddress) {
    }

    @Override
    public void onSocketResponse(SocketAddress socketAddress, OriginReadData originReadData) {
    }
}
