/*
 * Runs a registered query whose id is in args[1] and writes the query manager's result into
 * args[0]. When args[2] holds a mapping expression, a new input record is built from the remaining
 * records. Otherwise args[3] is used directly as the query input.
 */
package com.quaredex.igate.activity.query;

import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.PropertyContext;
import com.quaredex.igate.database.QueryManager;
import com.quaredex.igate.mapping.MappingEngine;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Query;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * 쿼리를 실행한다.
 */
public class ExecuteQuery extends AbstractActivity {
    /** Query manager bean. */
    protected final QueryManager queryManager = (QueryManager) Context.getApplicationContext().getBean("query");

    /** @inheritDoc */
    public ExecuteQuery(Activity meta) {
        super(meta);
    }

    /** @inheritDoc */
    public boolean isSingleton() {
        return true;
    }

    /**
     * 쿼리를 실행한다.
     * 
     * @inheritDoc
     * 
     * @params args[0] : 쿼리 결과
     * @params args[1] : 쿼리 아이디
     * @params args[2] : 입력 매핑 식
     * @params args[3] : 입력 레코드
     * @params args[4]... : 추가 Record
     * @return 항상 0
     */
    public int execute(Object... args) throws Exception {
        // Resolves the query metadata by id, which supplies the input record id and the query type
        // used below.
        Query query = (Query) this.queryManager.get((String) args[1]);
        Record request;

        // A null mapping expression means args[3] already has the query's input layout.
        if (null != args[2]) {
            // Everything from args[3] onward becomes a mapping source; for example, six args give
            // a three-element array holding args[3], args[4] and args[5]. Each of these must be a
            // Record, or the array copy fails.
            Record[] args2 = new Record[args.length - 3];
            System.arraycopy(args, 3, args2, 0, args2.length);

            // The converter comes from the adapter named by the runtime option
            // "IgtOption.Runtime"/"Adapter", not from the query itself.
            MessageConverter messageConverter = MessageBeans.SINGLETON
                    .createMessageConverter((Adapter) MessageBeans.SINGLETON.adapterManager
                            .get(PropertyContext.getValue("IgtOption.Runtime", "Adapter", (String) null)), null);
            // Creates an empty 'v' record shaped by the query's input record id, which the mapping
            // then fills.
            RecordImpl request2 = messageConverter.createRecord(query.getInputRecordId(), 'v');

            // Applies the mapping expression with an empty target prefix, copying values from the
            // source records into request2.
            MappingEngine.mapping((String) args[2], this.logger, request2, "", args2, null);

            request = request2;
        } else {
            request = (Record) args[3];
        }

        // The type picks the query manager call: B is multi-record update, F single-record select,
        // S multi-record select and U single-record update.
        switch (query.getQueryType()) {
        case 'B':
            args[0] = this.queryManager.updateMultiRecord(query, request);
            break;

        case 'F':
            args[0] = this.queryManager.selectSingleRecord(query, request);
            break;

        case 'S':
            args[0] = this.queryManager.selectMultiRecord(query, request);
            break;

        case 'U':
            args[0] = this.queryManager.updateSingleRecord(query, request);
            break;

        default:
            // Any other type is rejected, with the type character as the message.
            throw new IllegalArgumentException(Character.toString(query.getQueryType()));
        }

        return 0;
    }
}
