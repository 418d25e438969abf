/*
 * Supplies the commons-pool2 pool with sockets. create opens a PelvemexSocket with no read
 * timeout, and wrap adds the pool's bookkeeping. validateObject asks the socket whether it is
 * still usable, and destroyObject closes it. The pool calls these hooks itself. activate and
 * passivate do nothing, so sockets are handed out and taken back unchanged.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.util.Log;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.log4j.Logger;

/**
 * Creates the sockets held by SocketPool. Validation only works for PelvemexSocket; any other Socket
 * type fails validation and is destroyed.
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
        // A timeout of 0 makes reads block until data arrives.
        s.setSoTimeout(0);
        return s;
    }

    @Override
    public void destroyObject(final PooledObject<Socket> p) throws Exception {
        try {
            if (logger_thrift.isDebugEnabled()) {
                logger_thrift.debug("Destroying " + p.getObject());
            }
            ((Socket) p.getObject()).close();
        } catch (ClassCastException e) {
            // Logged as unexpected and the close is skipped; an IOException from close is ignored.
            Log.handleUnexpected(logger_thrift, e);
        } catch (IOException e) {
        }
    }

    @Override
    public boolean validateObject(final PooledObject<Socket> p) {
        try {
            return ((PelvemexSocket) p.getObject()).isSocketUsable();
        } catch (ClassCastException e) {
            Log.handleUnexpected(logger_thrift, e);
            // A false result makes the pool destroy the socket instead of keeping it.
            return false;
        }
    }

    @Override
    public void activateObject(final PooledObject<Socket> p) throws Exception {
    }

    @Override
    public void passivateObject(final PooledObject<Socket> p) throws Exception {
    }
}
