/*
 * Serves as a pooled session that talks to a database through the JDBC Connection opened in its
 * constructor. Request reads, request writes and response writes are passed to Table.extract, load
 * and update. Each call gets the product name read at connect time, with this session as the table
 * handler. Reading a response is not supported, and writes report no acknowledgement.
 */
package com.quaredex.igate.session.database;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.database.table.Table;
import com.quaredex.igate.database.table.TableExtracting;
import com.quaredex.igate.database.table.TableLoading;
import com.quaredex.igate.database.table.TableUpdating;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.SessionPool;

import java.sql.Connection;

public abstract class AbstractDatabaseSession extends AbstractPooledSession implements TableExtracting, TableLoading, TableUpdating {

    /**
     * Evaluated once when the class loads and shared by every instance.
     */
    private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.DataBase");

    protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();

    protected final Connection connection;
    protected final String databaseName;

    public AbstractDatabaseSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) throws Exception {
        super(connector, sessionPool, adapterParameter);
        
        // Runs inside this constructor, before any subclass field initializers, so an
        // implementation cannot rely on its own fields being set.
        this.connection = createConnection(connector);
        // The product name is read once here and passed on every Table call.
        this.databaseName = this.connection.getMetaData().getDatabaseProductName();
    }

    protected abstract Connection createConnection(OutBoundConnector connector) throws Exception;

    @Override
    protected String identifyRemoteAddress() {
        return connector.getSocketAddress();
    }

    @Override
    protected final boolean isActivated() {
        return AbstractDatabaseSession.activated;
    }

    @Override
    public boolean hasWriteAck() {
        // Database writes never produce an acknowledgement to wait for.
        return false;
    }

    @Override
    protected void doReadResponse(AdapterParameter adapterParameter, long timeout) throws Exception {
        // This session cannot read a response, so any call fails at once.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void doReadRequest(AdapterParameter adapterParameter) throws Exception {
        // Reading a request pulls rows out through Table.extract.
        Table.extract(this.databaseName, adapterParameter, this, this.logger);
    }

    @Override
    protected void doWriteRequest(AdapterParameter adapterParameter, long timeout) throws Exception {
        // Writing a request loads rows through Table.load; the timeout is not used.
        Table.load(this.databaseName, adapterParameter, this, this.logger);
    }

    @Override
    protected void doWriteResponse(AdapterParameter adapterParameter) throws Exception {
        // Writing a response applies updates through Table.update.
        Table.update(this.databaseName, adapterParameter, this, this.logger);
    }
}
