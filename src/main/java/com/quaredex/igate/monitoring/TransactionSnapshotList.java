/*
 * Keeps transaction snapshots in a doubly linked list ordered by snapshot timestamp, oldest at the
 * head, with every read and change guarded by one read-write lock. add takes the write lock and
 * links the new item after the last item whose timestamp is not later, so equal timestamps keep
 * their arrival order. The two iterators walk forward from the head or backward from the tail.
 * Each hasNext call advances the cursor under the read lock, and next only returns the item it
 * reached, so hasNext must come before every next. Each iterator's remove unlinks the current item
 * under the write lock.
 */
package com.quaredex.igate.monitoring;

import com.quaredex.igate.repository.mnt.TransactionSnapshot;

import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TransactionSnapshotList {

    /**
     * List node, whose prev and next links are changed only while the write lock is held.
     */
    private static class Item {
        private Item prev;
        private Item next;
        private final TransactionSnapshot transactionSnapshot;

        private Item(TransactionSnapshot transactionSnapshot) {
            this.transactionSnapshot = transactionSnapshot;
        }
    }

    private class NextIterator implements Iterator<TransactionSnapshot> {
        private Item next;
        private Item index;

        private NextIterator() {
            // Starts from the head as it is at creation, so items later linked in front of it are
            // not visited.
            next = head;
        }

        @Override
        public boolean hasNext() {
            var readLock = reentrantReadWriteLock.readLock();
            readLock.lock();
            try {
                // Each call moves one item forward: index becomes the item that next returns, and
                // next holds the item after it.
                if (null == next) {
                    return false;
                }
                index = next;
                next = next.next;
                return true;
            } finally {
                readLock.unlock();
            }
        }

        @Override
        public TransactionSnapshot next() {
            return index.transactionSnapshot;
        }

        @Override
        public void remove() {
            var writeLock = reentrantReadWriteLock.writeLock();
            writeLock.lock();
            try {
                // Continuing from the removed item's successor keeps the walk going; the removed
                // item's own links are left as they were.
                next = index.next;
                // With no predecessor the current item is the head, so the head moves to the
                // current successor.
                if (null == index.prev) {
                    head = next;
                    if (null != head) {
                        head.prev = null;
                    } else {
                        tail = null;
                    }
                } else {
                    // A middle or last item is bridged over, and when it has no successor its
                    // predecessor becomes the tail.
                    index.prev.next = next;
                    if (null != next) {
                        next.prev = index.prev;
                    } else {
                        tail = index.prev;
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

    }

    private class PrevIterator implements Iterator<TransactionSnapshot> {
        private Item prev;
        private Item index;

        private PrevIterator() {
            prev = tail;
        }

        @Override
        public boolean hasNext() {
            var readLock = reentrantReadWriteLock.readLock();
            readLock.lock();
            try {
                if (null == prev) {
                    return false;
                }
                index = prev;
                prev = prev.prev;
                return true;
            } finally {
                readLock.unlock();
            }
        }

        @Override
        public TransactionSnapshot next() {
            return index.transactionSnapshot;
        }

        @Override
        public void remove() {
            var writeLock = reentrantReadWriteLock.writeLock();
            writeLock.lock();
            try {
                // prev already holds the current item's predecessor, since hasNext set it, so it
                // is used directly as the new neighbour.
                if (null == index.next) {
                    tail = prev;
                    if (null != tail) {
                        tail.next = null;
                    } else {
                        head = null;
                    }
                } else {
                    index.next.prev = prev;
                    if (null != prev) {
                        prev.next = index.next;
                    } else {
                        head = index.next;
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

    }

    /**
     * The read lock covers cursor steps and iterator creation; the write lock covers every change
     * to links, head or tail.
     */
    private ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();

    /**
     * Both are null exactly when the list is empty.
     */
    private Item head = null;
    private Item tail = null;


    public Iterator<TransactionSnapshot> nextIterator() {
        var readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        try {
            return new NextIterator();
        } finally {
            readLock.unlock();
        }
    }

    public Iterator<TransactionSnapshot> prevIterator() {
        var readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        try {
            return new PrevIterator();
        } finally {
            readLock.unlock();
        }
    }

    public void add(TransactionSnapshot transactionSnapshot) {
        var writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        try {
            var item = new Item(transactionSnapshot);
            // An empty list gets the item as both head and tail.
            if (null == tail) {
                tail = item;
                head = item;
            } else {
                // For stored timestamps 10, 20, 30: a new 15 gets the item at 10 and lands between
                // 10 and 20, a new 20 lands after the existing 20, and a new 5 gets null because
                // every item is later, so it becomes the head.
                var last = findIndex(transactionSnapshot);
                if (null == last) {
                    item.next = head;
                    head.prev = item;
                    head = item;
                } else {
                    item.next = last.next;
                    last.next = item;
                    item.prev = last;
                    // No successor means the item was linked at the end, so it becomes the tail.
                    if (null != item.next) {
                        item.next.prev = item;
                    } else {
                        tail = item;
                    }
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    // Walks back from the tail to the last item whose timestamp is not after the given one
    private Item findIndex(TransactionSnapshot transactionSnapshot) {
        // Starting at the tail means a snapshot no older than the newest is placed after one
        // comparison.
        var curr = tail;
        long now = transactionSnapshot.getSnapshotTimestamp();
        for (; null != curr; curr = curr.prev) {
            if (now >= curr.transactionSnapshot.getSnapshotTimestamp()) {
                return curr;
            }
        }
        return null;
    }

}
