package com.pelvemex.ipc.client;

import com.pelvemex.util.Log;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.log4j.Logger;

/**
 * Commons-pool2 factory for pooled sockets. The sockets it creates are always PelvemexSocket, which
 * validateObject relies on.
 */
class SocketObjectFactory extends BasePooledObjectFactory<Socket> {
    static Logger logger_thrift = Logger.getLogger("thrift.pooling");

    @Override
    public PooledObject<Socket> wrap(Socket s) {
        return new DefaultPooledObject<Socket>(s);
    }

    @Override
    public Socket create() throws Exception {
        Socket s = new PelvemexSocket();
        // Zero means no read timeout on a freshly created socket.
        s.setSoTimeout(0);
        return s;
    }

    @Override
    public void destroyObject(PooledObject<Socket> p) throws Exception {
        try {
            if (logger_thrift.isDebugEnabled()) {
                logger_thrift.debug("Destroying " + p.getObject());
            }
            // The socket is being discarded, so an IOException from close is ignored.
            p.getObject().close();
        } catch (ClassCastException e) {
            Log.handleUnexpected(logger_thrift, e);
        } catch (IOException e) {
            // do nothing if close fails
        }
    }

    @Override
    public boolean validateObject(PooledObject<Socket> p) {
        try {
            // create only builds PelvemexSocket, so the cast should succeed. Any other type is
            // logged and reported invalid, which lets the pool drop it.
            PelvemexSocket socket = (PelvemexSocket) p.getObject();
            return socket.isSocketUsable();
        } catch (ClassCastException e) {
            Log.handleUnexpected(logger_thrift, e);
        }
        return false;
    }

    /**
     * No reset is needed when a socket is borrowed or returned.
     */
    @Override
    public void activateObject(PooledObject<Socket> p) throws Exception {
    }

    @Override
    public void passivateObject(PooledObject<Socket> p) throws Exception {
    }
}
