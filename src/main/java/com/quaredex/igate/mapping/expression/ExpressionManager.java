/*
 * Turns expression strings into parsed syntax trees, optionally caching them in a size-bounded
 * least-recently-used map, and hands out Evaluators wired with its own collaborators. initialize
 * decides once whether the cache exists. When the ExpressionCache feature is not activated, the
 * map and both counters stay null and every lookup parses afresh. getSimpleNode counts lookups and
 * hits, which getHitRatio reports.
 */
package com.quaredex.igate.mapping.expression;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.rule.activity.ActivityManager;
import com.quaredex.igate.util.expression.Parser;
import com.quaredex.igate.util.expression.SimpleNode;

import java.io.StringReader;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExpressionManager {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * 表达式语法树缓存
     */

    private Map<String, SimpleNode> map;

    /**
     * 表达式最大缓存
     */

    private int cacheSize = 1000;

    private AtomicLong getCount;

    private AtomicLong hitCount;

    @Autowired
    protected IGateInstance iGateInstance;

    @Autowired
    protected ActivityManager activityManager;


    @Autowired
    protected TransactionContextBean transactionContextBean;

    /**
     * @param cacheSize the cacheSize to set
     */
    public void setCacheSize(int cacheSize) {
        // Takes effect only if called before initialize, since the map is sized there.
        this.cacheSize = cacheSize;
    }

    /**
     * 初始化调用
     */
    @PostConstruct
    public void initialize() {
        if (this.iGateInstance.isActivated("com.quaredex.igate.mapping.ExpressionCache")) {
            // LRUMap drops the least recently used entry once cacheSize entries are held. The
            // synchronized wrapper makes each get and each put atomic on its own.
            this.map = Collections.synchronizedMap(new LRUMap(this.cacheSize));
            this.getCount = new AtomicLong();
            this.hitCount = new AtomicLong();
        }

    }

    public String getHitRatio() {
        // Returns an empty string when caching is off or nothing has been looked up yet. 750 hits
        // out of 1000 lookups gives 0.75, which the default locale's percent format shows, for
        // example, as 75%.
        return null != this.getCount && 0L != this.getCount.get() ? NumberFormat.getPercentInstance().format((double) this.hitCount.get() / (double) this.getCount.get()) : "";
    }

    public Evaluator createEvaluator(Record target, String targetPrefix, Record[] source, String[] sourcePrefix) {
        return new Evaluator(this, this.activityManager, this.transactionContextBean, target, targetPrefix, source, sourcePrefix);
    }

    protected SimpleNode getSimpleNode(String expression) throws IGateException {
        try {
            SimpleNode node;
            if (null != this.map) {
                // The get and put below are separate steps, so two threads missing on the same
                // text may both parse it, and the later put replaces the earlier tree.
                this.getCount.incrementAndGet();
                node = this.map.get(expression);
                if (null == node) {
                    node = (new Parser(new StringReader(expression))).parse();
                    this.map.put(expression, node);
                } else {
                    this.hitCount.incrementAndGet();
                }
            } else {
                node = (new Parser(new StringReader(expression))).parse();
            }

            return node;
        } catch (Throwable e) {
            // Any throwable from parsing, errors included, becomes an IGateException with code
            // EGRT0050 carrying the expression text.
            throw new IGateException(e, "EGRT0050", "[EGRT0050] Error on parse the expression  {0}", new Object[]{expression});
        }
    }
}
