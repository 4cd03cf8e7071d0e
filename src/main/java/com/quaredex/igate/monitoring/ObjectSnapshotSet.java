/*
 * Keeps the latest object for each id and instance pair in a two-level concurrent map, where the
 * outer key comes from the id function and the inner key from the instance function. put stores an
 * object or replaces the one with the same pair, get collects the objects under one id, and remove
 * drops either one instance or the whole id.
 */
package com.quaredex.igate.monitoring;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ObjectSnapshotSet<T> {

    protected final Function<T, String> getId;
    protected final Function<T, String> getInstance;

    protected Map<String, Map<String, T>> map = new ConcurrentHashMap<>();

    public ObjectSnapshotSet(Function<T, String> getId, Function<T, String> getInstance) {
        this.getId = getId;
        this.getInstance = getInstance;
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    /**
     * An unknown id gives an empty list, a null instance collection means every instance under the
     * id, and listed instances with no stored object are skipped.
     */
    public Collection<T> get(String id, Collection<String> instances) {
        var list = new LinkedList<T>();
        var instanceMap = map.get(id);
        if (null != instanceMap) {
            if (null == instances) {
                instances = instanceMap.keySet();
            }
            for (var key : instances) {
                var t = instanceMap.get(key);
                if (null != t) {
                    list.add(t);
                }
            }
        }
        return list;
    }

    public void put(T t) {
        var instanceMap = map.get(getId.apply(t));
        if (null == instanceMap) {
            instanceMap = new ConcurrentHashMap<>();
            map.put(getId.apply(t), instanceMap);
        }
        instanceMap.put(getInstance.apply(t), t);
    }

    /**
     * A null instance removes the id together with all of its instances.
     */
    public void remove(String id, String instance) {
        if (null != instance) {
            var instanceMap = map.get(id);
            if (null != instanceMap) {
                instanceMap.remove(instance);
            }
        } else {
            map.remove(id);
        }
    }

}
