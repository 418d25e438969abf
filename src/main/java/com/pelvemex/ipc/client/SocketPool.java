package com.pelvemex.ipc.client;

import java.net.Socket;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * Socket pool for Thrift connections: at most 7 sockets in total and at most 2 kept idle.
 */
public class SocketPool extends GenericObjectPool<Socket> {
    static Logger logger = Logger.getLogger("thrift.pooling");

    public SocketPool(SocketObjectFactory sof) {
        super(sof);

        // Mutable state
        this.setMaxTotal(7); // Maximum number of objects in the pool. Defaults to 8.
        // Returned sockets beyond two idle ones are closed rather than kept.
        this.setMaxIdle(2); // Maximum number of idle objects in the pool. Defaults to 8.
        this.setMinIdle(0); // Minimum number of idle objects in the pool. Defaults to 0.
        this.setMaxWaitMillis(-1); // Maximum time to wait when attempting borrowObject() on empty pool. Defaults to -1.

        // Control behavior
        this.setBlockWhenExhausted(true); // Behavior on exhaustion: block vs exception. Defaults true.
        // A socket that is no longer usable when returned is destroyed instead of reused.
        this.setTestOnReturn(true); // true=call validateObject() on return to pool. Defaults to false.

        // Eviction control
        // Check for evictable objects every so often.
        this.setTimeBetweenEvictionRunsMillis(5 * 60 * 1000); // = 5 minutes

        // need idle for longer than this, before even considered for eviction
        this.setMinEvictableIdleTimeMillis(1 * 60 * 1000); // 1 minute

        // Every 5 minutes, sockets idle for over 1 minute may be evicted, and idle sockets are
        // also checked with validateObject().
        this.setTestWhileIdle(true); // test with validateObject() during eviction checks if idle.
        this.setSoftMinEvictableIdleTimeMillis(-1); // Soft idle eviction disabled.
    }
}
