/*
 * Keeps HTTP message objects in a thread-safe first-in, first-out queue where init messages jump
 * ahead of messages already waiting. Every method locks on the instance. Java monitors are
 * reentrant, so getFromQueue(int) and isInitFirst can call the other locked methods inside their
 * own block, which makes a batch removal or a peek-and-test atomic against other threads.
 * Producers call addToQueue; a consumer can peek, test whether an init message is first, then
 * remove one message or a batch.
 */
package com.weldevex.http.messages;

import com.weldevex.dylogger.DYLogger;

import java.util.ArrayDeque;

public class DYMsgQueue {

    /**
     * Only touched while holding the instance lock, since ArrayDeque has no synchronization of its
     * own.
     */
    private ArrayDeque<DYHttpBaseMsg> mMsgQueue = new ArrayDeque<DYHttpBaseMsg>();

    //--------------------------------------------------------------------------------------------------------------------------------------------
    public void addToQueue(DYHttpBaseMsg dyHttpMsg) {
        synchronized (this) {
            // init messages go to the front of a non-empty queue
            if (dyHttpMsg.getMsgType() == DYHttpBaseMsg.DYHttpMsgType.MSG_INIT && mMsgQueue.size() != 0) {
                mMsgQueue.addFirst(dyHttpMsg);
            } else {
                mMsgQueue.add(dyHttpMsg);
            }
            // size() re-enters the lock already held here.
            DYLogger.d(dyHttpMsg.getMsgType(), " added to queue, queue size: ", size());
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    public DYHttpBaseMsg getFromQueue() {
        DYHttpBaseMsg msgToReturn = null;
        synchronized (this) {
            if (mMsgQueue.size() > 0) {
                // The size check makes the method return null on an empty queue, where remove()
                // would throw.
                msgToReturn = mMsgQueue.remove();
            }
        }
        return msgToReturn;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    public ArrayDeque<DYHttpBaseMsg> getFromQueue(int amount) {
        ArrayDeque<DYHttpBaseMsg> msgsToReturn = new ArrayDeque<DYHttpBaseMsg>();

        synchronized (this) {
            DYLogger.v("Sending: ");
            // Stops at amount or when the queue is empty, so amount 5 on a 3-message queue returns
            // 3, and amount zero or negative returns an empty deque.
            for (int i = 0; ((i < amount) & (mMsgQueue.size() != 0)); i++) {
                // The loop's size check, made under the same lock, guarantees this returns a
                // non-null message.
                DYHttpBaseMsg msg = getFromQueue();
                DYLogger.v("msg number: ", i, " Type: ", msg.getMsgType());
                msgsToReturn.add(msg);
            }
        }
        return msgsToReturn;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    public DYHttpBaseMsg checkFirstObject() {
        DYHttpBaseMsg msgToReturn = null;
        synchronized (this) {
            if (mMsgQueue.size() > 0) {
                // Reads the head without removing it.
                msgToReturn = mMsgQueue.getFirst();
            }
        }
        return msgToReturn;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    public boolean isInitFirst() {
        boolean retVal = false;
        synchronized (this) {
            // Holding the lock across the size check and both checkFirstObject calls keeps another
            // thread from emptying the queue in between, so neither call returns null.
            if (size() > 0) {
                DYLogger.d(checkFirstObject().getMsgType(), " is first.");
                retVal = (checkFirstObject().getMsgType() == DYHttpBaseMsg.DYHttpMsgType.MSG_INIT);
            }
        }
        return retVal;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    public int size() {
        synchronized (this) {
            return mMsgQueue.size();
        }
    }
}
