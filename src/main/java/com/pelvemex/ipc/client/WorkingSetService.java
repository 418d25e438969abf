/*
 * Client-side proxy for the WorkingSet Thrift service, which fetches eviction histograms either
 * per VM or for the default eviction group. Both methods check out a protocol from ServiceFactory
 * with a 14-minute timeout, call through a new generated client and check the transport back in
 * within finally.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.EvictionGroupHistogram;
import com.pelvemex.ipc.generated.HistogramResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.WorkingSet;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class WorkingSetService implements WorkingSet.Iface {

  private static final String SERVICE_NAME = "WorkingSet";
  /**
   * 14 * 60 * 1000 = 840,000 ms, passed on every checkout in this class.
   */
  private static final int    SOCKET_TIMEOUT_MS = 14 * 60 * 1000; // 14min

  @Override
  public List<HistogramResult> getEvictionHistogramForVMs(List<String> vmPelvemexIds)
          throws PelvemexThriftException, TException {
    TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
    try {
      return new WorkingSet.Client(p).getEvictionHistogramForVMs(vmPelvemexIds);
    } finally {
      ServiceFactory.checkinProtocol(p.getTransport());
    }
  }

  @Override
  public EvictionGroupHistogram getDefaultEvictionGroupHistogram()
          throws PelvemexThriftException, TException {
    TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
    try {
      return new WorkingSet.Client(p).getDefaultEvictionGroupHistogram();
    } finally {
      ServiceFactory.checkinProtocol(p.getTransport());
    }
  }
}
