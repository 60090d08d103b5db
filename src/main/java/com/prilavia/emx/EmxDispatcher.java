/*
 * Runs posted actions and due alarms one at a time on the thread that calls run(). post (used by
 * EmxActionExecutor) and schedAlarmEv add work under the dispatcher's monitor and notifyAll to
 * wake a waiting run(). run takes one item under the monitor but executes it outside, so other
 * threads can keep posting meanwhile. close marks the dispatcher closed, drops all alarms and runs
 * the remaining queued actions on the calling thread.
 */
package com.prilavia.emx;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

/**
 * The default dispatcher: a FIFO action queue and a queue of alarms by due time, guarded by the
 * dispatcher's monitor; run() waits on it when idle (unless spinning).
 */
final class EmxDispatcher implements IEmxDispatcher {
    /**
     * due and seq are set by schedAlarmEv; seq breaks ties, so alarms with equal due times fire in
     * the order they were scheduled.
     */
    static final class Alarm implements IEmxAlarmEvent, Comparable<Alarm> {
        private final IEmxEventHandler handler;
        private final int delayMillis;
        private long due;
        private long seq;

        Alarm(IEmxEventHandler handler, int delayMillis) {
            this.handler = handler;
            this.delayMillis = delayMillis;
        }

        @Override
        public int compareTo(Alarm other) {
            return due != other.due ? Long.compare(due, other.due) : Long.compare(seq, other.seq);
        }
    }

    private final String name;
    private final IEmxDispatcher.Params params;
    private final ArrayDeque<Object[]> actions = new ArrayDeque<Object[]>();
    private final PriorityQueue<Alarm> alarms = new PriorityQueue<Alarm>();
    private long alarmSeq;
    private Thread owner;
    private boolean closed;

    EmxDispatcher(String name, IEmxDispatcher.Params params) {
        this.name = name;
        this.params = params;
    }

    final synchronized void post(IEmxAction<?, ?> action, Object arg) throws EEmxException {
        if (closed) {
            throw new EEmxException("dispatcher '" + name + "' is closed");
        }
        actions.add(new Object[] {action, arg});
        notifyAll();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized void setOwner(int mode) {
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException("invalid owner mode " + mode);
        }
        owner = mode == 1 ? Thread.currentThread() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object run(int timeoutMillis, IEmxDispatcherRunCompletionChecker checker) throws Exception {
        checkOwner();
        // A negative timeout means no deadline; otherwise end is an absolute time, e.g.
        // timeoutMillis 500 at time 1000 gives end 1500.
        final long end = timeoutMillis < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMillis;
        while (!checker.isDone()) {
            Alarm alarm = null;
            Object[] action = null;
            synchronized (this) {
                // A due alarm wins over a queued action, and the deadline is checked only when
                // there is nothing to do, so pending work is never cut off by the timeout.
                while (alarm == null && action == null) {
                    final long now = System.currentTimeMillis();
                    if (!alarms.isEmpty() && alarms.peek().due <= now) {
                        alarm = alarms.poll();
                    }
                    else if (!actions.isEmpty()) {
                        action = actions.poll();
                    }
                    else if (now >= end) {
                        return null;
                    }
                    else if (params.spin) {
                        // With spin, the monitor is left with nothing taken, so the outer loop
                        // rechecks the checker and spin-waits instead of blocking.
                        break;
                    }
                    else {
                        // Waits until the deadline or the earliest alarm, whichever comes first,
                        // and at least 1 ms because wait(0) would block without limit; e.g. alarm
                        // due 1200, now 1190, end 1500 gives wait(10). post and schedAlarmEv wake
                        // it earlier.
                        wait(Math.max(1, Math.min(end, alarms.isEmpty() ? Long.MAX_VALUE : alarms.peek().due) - now));
                    }
                }
            }
            if (alarm == null && action == null) {
                Thread.onSpinWait();
            }
            else if (alarm != null) {
                // A handler returning true reschedules the same alarm with its delay counted from
                // now.
                if (alarm.handler.onEvent(this, alarm)) {
                    schedAlarmEv(alarm);
                }
            }
            else {
                ((IEmxAction<Object, Object>)action[0]).execute(this, action[1]);
            }
        }
        return checker.getCompletion();
    }

    @Override
    public synchronized void schedAlarmEv(IEmxAlarmEvent alarmEvent) throws EEmxException {
        if (closed) {
            throw new EEmxException("dispatcher '" + name + "' is closed");
        }
        final Alarm alarm = (Alarm)alarmEvent;
        // Removing first makes rescheduling a queued alarm move it instead of queuing it twice,
        // and keeps due from changing while the alarm sits in the heap ordered by it.
        alarms.remove(alarm);
        alarm.due = System.currentTimeMillis() + alarm.delayMillis;
        alarm.seq = alarmSeq++;
        alarms.add(alarm);
        notifyAll();
    }

    @Override
    public synchronized void unschedAlarmEv(IEmxAlarmEvent alarm) {
        alarms.remove(alarm);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void close(boolean discardPending) throws Exception {
        checkOwner();
        synchronized (this) {
            closed = true;
            alarms.clear();
            if (discardPending) {
                actions.clear();
            }
        }
        // post already throws once closed is set, so only actions queued before close run here, or
        // none with discardPending.
        for (Object[] action; (action = pollAction()) != null;) {
            ((IEmxAction<Object, Object>)action[0]).execute(this, action[1]);
        }
    }

    private synchronized Object[] pollAction() {
        return actions.poll();
    }

    private synchronized void checkOwner() {
        // setOwner(1) records the calling thread and setOwner(0) clears it, after which every
        // checked call fails.
        if (params.ownerChecked && owner != Thread.currentThread()) {
            throw new IllegalStateException("dispatcher '" + name + "' used by thread '" + Thread.currentThread().getName() + "', not by its owner");
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
