/*
 * Spring configuration that builds one pooled DataSource from a properties file, binds it in JNDI,
 * and exposes a named-parameter JDBC template and a transaction manager over it. dataSource first
 * loads the file named by the snmp.configuration system property into the system properties, then
 * reads the database settings from them.
 */
package com.pelvemex.snmp;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class SnmpApplicationConfig {
    private static final String DS_DRIVER_CLASSNAME = "db.ds.driverClassName";
    private static final String DB_CONNECT_URI = "db.ds.url";
    private static final String DB_USERNAME = "db.ds.username";
    private static final String DB_PASSWORD = "db.ds.password";
    private static final String DB_MAX_ACTIVE = "db.ds.maxActive";
    private static final String DB_MAX_IDLE = "db.ds.maxIdle";
    private static final String DB_MAX_WAIT = "db.ds.maxWait";

    public void loadSystemProperties() throws IOException {
        // No default is given: if snmp.configuration is unset, the FileInputStream constructor
        // receives null and throws NullPointerException.
        String filename = System.getProperty("snmp.configuration");
        Properties p = new Properties(System.getProperties());
        try (FileInputStream propFile = new FileInputStream(filename)) {
            p.load(propFile);
        }

        System.setProperties(p);
    }

    @Bean
    public DataSource dataSource() throws Exception {
        loadSystemProperties();
        System.setProperty("java.naming.factory.initial", "com.sun.jndi.fscontext.RefFSContextFactory");
        DriverAdapterCPDS cpds = new DriverAdapterCPDS();
        cpds.setDriver(System.getProperty(DS_DRIVER_CLASSNAME));
        cpds.setUrl(System.getProperty(DB_CONNECT_URI));
        cpds.setUser(System.getProperty(DB_USERNAME));
        cpds.setPassword(System.getProperty(DB_PASSWORD));
        SharedPoolDataSource ds = new SharedPoolDataSource();
        ds.setConnectionPoolDataSource(cpds);
        // Each limit must be present and an integer string; a missing or non-numeric value makes
        // the Integer constructor throw NumberFormatException and the bean fails to build.
        ds.setDefaultMaxTotal(new Integer(System.getProperty(DB_MAX_ACTIVE)));
        ds.setDefaultMaxIdle(new Integer(System.getProperty(DB_MAX_IDLE)));
        ds.setDefaultMaxWaitMillis(new Integer(System.getProperty(DB_MAX_WAIT)));
        // Each borrowed connection is checked with SELECT 1 before it is handed out.
        ds.setDefaultTestOnBorrow(true);
        ds.setValidationQuery("SELECT 1");
        Context ctx = new InitialContext();
        String jndiName = "jdbc/postgres";
        ctx.rebind(jndiName, ds);
        return ds;
    };

    @Bean
    public NamedParameterJdbcTemplate jdbcTemplate() throws Exception {
        // Within a @Configuration class Spring intercepts this call and returns the dataSource
        // bean, so the template and the transaction manager share one pool instead of each
        // building a new one.
        return new NamedParameterJdbcTemplate(dataSource());
    }

    @Bean
    public PlatformTransactionManager transactionManager() throws Exception {
        return new DataSourceTransactionManager(dataSource());
    }
}
