/*
 * Starts a Spring transaction and stores the resulting transaction object in args[0] for later
 * commit or rollback activities. A named data source gets a local JDBC transaction manager. With
 * no name, the JTA manager found at construction time is used.
 */
package com.quaredex.igate.activity.query;

import com.quaredex.igate.context.Context;
import com.quaredex.igate.database.QueryManager;
import com.quaredex.igate.query.TransactionObject;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.JtaTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Begins a transaction.
 */
public class BeginTransaction extends AbstractActivity {
    /** Query manager bean. */
    protected final QueryManager queryManager = (QueryManager) Context.getApplicationContext().getBean("query");

    /** JTA transaction manager. */
    protected JtaTransactionManager jtaTransactionManager;

    /** @inheritDoc */
    public BeginTransaction(Activity meta) {
        super(meta);

        // The lookup is done once per instance, so the choice between JTA and no JTA is fixed when
        // the activity is built.
        try {
            // A bean of another type under this name (a local manager) counts as absent.
            this.jtaTransactionManager = Context.getApplicationContext()
                    .getBean("transactionManager", JtaTransactionManager.class);
        } catch (NoSuchBeanDefinitionException | BeanNotOfRequiredTypeException ex) {
            this.jtaTransactionManager = null;
        }
    }

    /** @inheritDoc */
    public boolean isSingleton() {
        return true;
    }

    /**
     * 트랜잭션을 시작한다.
     * 
     * @inheritDoc
     * 
     * @params args[0] : 트랜잭션 개체
     * @params args[1] : 데이터 소스
     * @return 항상 0
     */
    public int execute(Object... args) throws Exception {
        PlatformTransactionManager transactionManager;

        // A non-null args[1] is a data source name; each call creates a new
        // DataSourceTransactionManager around the data source the query manager resolves.
        if (null != args[1]) {
            DataSource dataSource = this.queryManager.getDataSource((String) args[1]);
            transactionManager = new DataSourceTransactionManager(dataSource);
        } else {
            // Without a data source name a JTA manager is required, and when the context had none
            // every such call fails here.
            if (null == this.jtaTransactionManager) {
                throw new IllegalStateException("JTA is null");
            }

            transactionManager = jtaTransactionManager;
        }

        // The caller reads the transaction back from args[0]; the commit and rollback activities
        // expect it in the same slot.
        args[0] = this.createTransactionObject(transactionManager);

        return 0;
    }

    /**
     * Creates a transaction object.
     * 
     * @param transactionManager 트랜잭션 매니저
     * @return 트랜잭션 개체
     */
    protected TransactionObject createTransactionObject(PlatformTransactionManager transactionManager) {
        // DefaultTransactionDefinition means PROPAGATION_REQUIRED with default isolation and
        // timeout, so an existing transaction on the same manager is joined instead of a new one
        // being started.
        return new TransactionObject(transactionManager, transactionManager.getTransaction(new DefaultTransactionDefinition()));
    }
}
