/*
 * Builds the database beans: a DataSource found over JNDI under a name read from Constants, plus a
 * named-parameter JDBC template and a transaction manager built on it, with annotation-driven
 * transactions enabled.
 */
package com.pelvemex.config;

import com.pelvemex.util.Constants;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The web application's Spring configuration for the alert DAOs: the configuration database that
 * the container binds under the name in db.jndi.name.
 */
@Configuration
@EnableTransactionManagement
public class ApplicationConfig {
    @Bean
    public DataSource dataSource() throws NamingException {
        // A missing binding throws NamingException, so this bean and both that depend on it cannot
        // be created.
        return (DataSource) new InitialContext().lookup(Constants.get(Constants.CONTEXT_DB_JNDI_NAME));
    }

    @Bean
    public NamedParameterJdbcTemplate jdbcTemplate() throws NamingException {
        // Through the @Configuration proxy this call returns the same DataSource bean, so template
        // and transaction manager share one pool.
        return new NamedParameterJdbcTemplate(dataSource());
    }

    @Bean
    public PlatformTransactionManager transactionManager() throws NamingException {
        return new DataSourceTransactionManager(dataSource());
    }
}
