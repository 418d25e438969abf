package com.pelvemex.db;

import com.pelvemex.platform.Platform;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Test helper: binds the two local PostgreSQL databases that bin/setup-db.sh creates under the JNDI
 * names that DatabaseOperation looks up, in Tomcat's in-memory naming context, and turns on the
 * dual-database mode that sends performance statements to the second one.
 */
public final class LocalDatabases {

    public static final String CONFIG_JNDI_NAME = "jdbc/realstore";
    public static final String PERF_JNDI_NAME = "jdbc/realstore_perf";

    private LocalDatabases() {
    }

    public static synchronized void bind() throws NamingException {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
        System.setProperty("db.jndi.name", CONFIG_JNDI_NAME);
        System.setProperty("perf-db.jndi.name", PERF_JNDI_NAME);
        System.setProperty(Platform.PRODUCT_ID_KEY, "local");
        System.setProperty(Platform.MODEL_DUAL_DB_KEY, "local");
        Platform.supportDualDb = null;

        Context context = new InitialContext();
        try {
            context.createSubcontext("jdbc");
        } catch (NameAlreadyBoundException e) {
            // bound by an earlier test class
        }
        context.rebind(CONFIG_JNDI_NAME, dataSource("realstore"));
        context.rebind(PERF_JNDI_NAME, dataSource("realstore_perf"));
    }

    private static PGSimpleDataSource dataSource(String database) {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setServerNames(new String[] { "localhost" });
        ds.setDatabaseName(database);
        ds.setUser("postgres");
        ds.setPassword("PASSWORD_PLACEHOLDER");
        return ds;
    }
}
