// Stand-in for the EasySocket TCP client library (com.easysocket), which is not on Maven Central:
// one TCP connection made by EasySocket.createConnection.
package com.easysocket.interfaces.conn;

public interface IConnectionManager {
    IConnectionManager connect();

    IConnectionManager upBytes(byte[] bytes);

    IConnectionManager disconnect();

    boolean isConnected();
}
