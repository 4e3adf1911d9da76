/*
 * Stand-in for a vendor's management library that cannot be had: the RMI client socket factory
 * that JMXServer installs when the JMX registry listens on the loopback address. It travels in the
 * RMI stubs, so a JMX client needs this class on its class path as well.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

/**
 * Dials the loopback address whatever host the stub names.
 */
public class RmiClientLocalhostSocketFactory implements RMIClientSocketFactory, Serializable {

  private static final long serialVersionUID = 1L;

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return new Socket(InetAddress.getLoopbackAddress(), port);
  }

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass();
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }
}
