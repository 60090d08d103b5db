/*
 * Sequences a store replicator's inbound work onto one dispatcher thread, and can move dispatch
 * and commit-entry sending onto separate Disruptor consumer threads. The schedule methods require
 * the Open state and hand an action to the inbound sequencer thread. Each action either calls the
 * matching dispatchHandle method at once or, when a detached dispatcher thread exists, publishes a
 * carrier event that the detached thread dispatches later. Inbound packets come in through
 * onPacket, take the same two routes, and are decoded by body type according to the member's
 * state. Outbound commit entries are sent inline to each member, or copied into a send ring slot
 * that getFreshReplicationMemberList claims and sendCommitEntry publishes. The lifecycle runs
 * Init, then open() to Open, then close() to Closed; failScheduled and closeInitiated hold back
 * work during failure and shutdown.
 */
package com.prilavia.ods.impl;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.prilavia.config.Config;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EmxActionExecutor;
import com.prilavia.emx.EmxFactory;
import com.prilavia.emx.IEmxAction;
import com.prilavia.emx.IEmxAlarmEvent;
import com.prilavia.emx.IEmxDispatcher;
import com.prilavia.emx.IEmxDispatcherRunCompletionChecker;
import com.prilavia.emx.IEmxEvent;
import com.prilavia.emx.IEmxEventHandler;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOBufferPacket;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.OdsFatalException;
import com.prilavia.ods.OdsObject;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.ods.StoreReplicatorDescriptor;
import com.prilavia.pkt.EPktCorruptException;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.stats.Stats;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlDisruptor;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Always owns one inbound sequencer thread and, depending on descriptor properties, up to two
 * Disruptor consumer threads. The constructor builds them, open() starts them and close() stops
 * them.
 */
final class StoreReplicatorEventSequencer extends OdsObject
{

    /************************************************************************/
    /* Fields */
    /************************************************************************/

    private final StoreReplicator replicator;
    /**
     * Gets ddo2p and dso2p samples, the delay between publishing to a ring and processing there,
     * only for events whose publishTs was stamped.
     */
    private final StoreReplicatorStats stats;
    
    /**
     * Only moves forward: the constructor sets Init, open() sets Open and CloseAction sets Closed.
     * Calling open() in any state other than Init throws.
     */
    static enum State
    {
        Init,
        Open,
        Closed;
    }

    
    /************************************************************************/
    /* Inbound Sequencer Thread */
    /************************************************************************/

    private final class InboundSequencerThread extends Thread implements IEmxDispatcherRunCompletionChecker
    {
        
        /**
         * Actions passed to invoke execute on this dispatcher, and the member table open wait
         * alarm is scheduled on it.
         */
        private final IEmxDispatcher dispatcher;
        private final EmxActionExecutor<Object,Object> actionExecutor;
        /**
         * Set only by shutdown, which CloseAction calls while running on this same thread, so the
         * dispatcher's isDone check sees it without volatile.
         */
        private boolean stopped;
        
        /**
         * Lets open() block until run() has begun. The flag covers the case where notifyAll fires
         * before open() starts waiting.
         */
        final class StartCoordinator
        {
            boolean isStarted = false;
        }
        
        private final StartCoordinator startCoordinator = new StartCoordinator();

        /**
         * The thread takes the dispatcher's name, which carries the store and member names. It is
         * a daemon, so it does not keep the JVM alive.
         */
        InboundSequencerThread() throws EEmxException
        {
            dispatcher = EmxFactory.getInstance().createDispatcher(
                EmxFactory.EmxImpl.DEFAULT,
                "X-ODS-StoreReplicatorInboundSequencer-" + replicator.getStoreName() + "-" + replicator.getMemberName(),
                IEmxDispatcher.Params.create(false, true)
                );
            actionExecutor = new EmxActionExecutor<Object, Object>();
            setName(dispatcher.getName());
            setDaemon(true);
        }

        final StartCoordinator startCoordinator()
        {
            return startCoordinator;
        }

        /**
         * Runs the action with its argument on this thread's dispatcher. Every caller passes flags
         * 0 except close(), which passes 1.
         */
        final void invoke(IEmxAction<Object, Object> action, Object object, int flags) throws Exception
        {
            actionExecutor.invoke(dispatcher, action, object, flags);
        }

        /**
         * Only marks the loop done; dispatcher.run returns once it next consults isDone.
         */
        final void shutdown()
        {
            stopped = true;
        }

        @Override
        public final void run()
        {
            // bind to a cpu
            UtlThread.setDefaultCPUAffinityMask();

            dispatcher.setOwner(1);

            // Signals open() only after affinity and owner are set, so the thread is fully set up
            // by the time the state becomes Open.
            synchronized(startCoordinator)
            {
                startCoordinator.isStarted = true;
                startCoordinator.notifyAll();
            }

            // A Throwable escaping dispatcher.run goes to onFatalError and the dispatcher runs
            // again, so the thread stays alive to execute the queued fail and close actions. Only
            // a normal return, which needs isDone to be true, leaves the loop.
            for (;;)
            {
                try
                {
                    dispatcher.run(-1, this);
                }
                catch (Throwable error)
                {
                    onFatalError(error);
                    continue;
                }

                if (tracer.debug) tracer.log(replicator.getTracePrefix() + "replicator inbound sequencer thread done.", Tracer.Level.DEBUG);

                break;
            }

            // Cancels a still-pending member table alarm before the dispatcher is closed.
            if (memberTableOpenWaitCompletionAlarmEvent != null)
            {
                dispatcher.unschedAlarmEv(memberTableOpenWaitCompletionAlarmEvent);
            }

            if (tracer.debug) tracer.log(replicator.getTracePrefix() + "closing replicator inbound sequencer dispatcher...", Tracer.Level.DEBUG);
            try
            {
                dispatcher.close(true);
            }
            catch (Exception e)
            {
                // A failure to close is only logged; the thread ends either way, which lets
                // close() finish its join.
                tracer.log(replicator.getTracePrefix() + "failed to close replicator inbound sequencer dispatcher [" + e.toString() + "].", Tracer.Level.WARNING);
            }
        }

        /**
         * Polled by dispatcher.run; it turns true only after CloseAction has called shutdown.
         */
        @Override
        public final boolean isDone()
        {
            return stopped;
        }

        /**
         * No completion result is produced, so this returns null.
         */
        @Override
        public final Object getCompletion() throws Exception
        {
            return null;
        }
    }

    /**
     * Created by the constructor, started by open() and joined by close().
     */
    private final InboundSequencerThread inboundSequencer;
    
    
    /************************************************************************/
    /* Actions */
    /************************************************************************/

    private final class EntityUpAction implements IEmxAction<Object, Object>
    {

        @Override
        public final Object execute(IEmxDispatcher dispatcher, Object discoveryEntity) throws Exception
        {
            // With detached dispatch the entity is only queued here and handled later on the
            // detached thread; otherwise it is handled now on the inbound sequencer thread. Both
            // paths end in dispatchHandleEntityUp.
            if (detachedDispatcher != null)
            {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.EntityUp, discoveryEntity, null, null);
            } 
            else
            {
                dispatchHandleEntityUp((IDiscoveryEntity) discoveryEntity);
            }

            return null;
        }
    }
  
    /**
     * Each action is a stateless instance created once in the constructor and reused for every
     * invoke.
     */
    private final EntityUpAction entityUpAction; 
    private final class ScheduleMemberTableOpenWaitCompletionAlarmAction implements IEmxAction<Object, Object>
    {

        @Override
        public final Object execute(IEmxDispatcher dispatcher, Object memberTableOpenWaitTime) throws Exception
        {
            // At most one alarm is pending at a time, so a second schedule made while one is
            // outstanding is ignored. Scheduling with 5000 and then with 2000 keeps the alarm
            // created with 5000.
            if (memberTableOpenWaitCompletionAlarmEvent == null)
            {
                // The wait time arrives boxed from the int passed to
                // scheduleMemberTableOpenWaitCompletion and is cast back to Integer. The field is
                // assigned before schedAlarmEv is called.
                dispatcher.schedAlarmEv(memberTableOpenWaitCompletionAlarmEvent = EmxFactory.getInstance().createAlarmEvent(
                    EmxFactory.EmxImpl.DEFAULT,
                    memberTableOpenWaitCompletionAlarmEventHandler,
                    (Integer) memberTableOpenWaitTime
                    ));
            }

            return null;
        }
    }

    private final class MemberTableOpenWaitCompletionAlarmEventHandler implements IEmxEventHandler
    {
    
        @Override
        public final boolean onEvent(IEmxDispatcher dispatcher, IEmxEvent event)
        {
            // Clears the field before dispatching, so a later schedule can create a fresh alarm
            // and the thread's shutdown path does not unschedule an alarm that has already fired.
            memberTableOpenWaitCompletionAlarmEvent = null;

            if (detachedDispatcher != null)
            {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.MemberTableOpenWaitCompletion, null, null, null);
            }
            else
            {
                dispatchHandleMemberTableOpenWaitCompletion();
            }

            return false;
        }
    }

    private final MemberTableOpenWaitCompletionAlarmEventHandler memberTableOpenWaitCompletionAlarmEventHandler;
    private final ScheduleMemberTableOpenWaitCompletionAlarmAction scheduleMemberTableOpenWaitCompletionAlarmAction; 
    private final class UnscheduleMemberTableOpenWaitCompletionAlarmAction implements IEmxAction<Object, Object>
    {
    
        @Override
        public final Object execute(IEmxDispatcher dispatcher, Object notUsed) throws Exception
        {
            // Does nothing when no alarm is pending. Nulling the field afterwards lets a later
            // schedule create a new alarm.
            if (memberTableOpenWaitCompletionAlarmEvent != null)
            {
                dispatcher.unschedAlarmEv(memberTableOpenWaitCompletionAlarmEvent);
                memberTableOpenWaitCompletionAlarmEvent = null;
            }

            return null;
        }
    }

    private final UnscheduleMemberTableOpenWaitCompletionAlarmAction unscheduleMemberTableOpenWaitCompletionAlarmAction; 
    private final class MemberHandshakeStartReadyAction implements IEmxAction<Object, Object>
    {

        @Override
        public final Object execute(IEmxDispatcher dispatcher, Object replicationMember) throws Exception
        {
            // Routed like the other actions: queued when a detached dispatcher exists, handled
            // directly otherwise.
            if (detachedDispatcher != null)
            {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.MemberHandshakeStartReady, replicationMember, null, null);
            }
            else
            {
                dispatchHandleMemberHandshakeStartReady((IStoreMember) replicationMember);
            }

            return null;
        }
    }

    private final MemberHandshakeStartReadyAction memberHandshakeStartReadyAction; 
    private final class MemberInitReadyAction implements IEmxAction<Object, Object>
    {

        @Override
        public final Object execute(final IEmxDispatcher dispatcher, Object replicationMember) throws Exception
        {
            // The member is passed as an untyped argument and cast to IStoreMember only on the
            // direct path; the detached path casts it in the processor.
            if (detachedDispatcher != null)
            {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.MemberInitReady, replicationMember, null, null);
            }
            else
            {
                dispatchHandleMemberInitReady((IStoreMember) replicationMember);
            }

            return null;
        }
    }

    private final MemberInitReadyAction memberInitReadyAction; 
    private final class EntityDownAction implements IEmxAction<Object, Object>
    {
        @Override
        public final Object execute(IEmxDispatcher dispatcher, Object entity) throws Exception
        {
            // Entity down takes the same two routes; its dispatch method passes "discovery" as the
            // reason.
            if (detachedDispatcher != null)
            {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.EntityDown, entity, null, null);
            }
            else
            {
                dispatchHandleEntityDown((IDiscoveryEntity) entity);
            }

            return null;
        }
    }

    private final EntityDownAction entityDownAction; 
    private final class MemberFailAction implements IEmxAction<Object, Object>
    {

        @Override
        public final Object execute(IEmxDispatcher dispatcher, Object replicationMember) throws Exception
        {
            // Member fail is still processed after failScheduled is set; only the Closed state
            // stops it.
            if (detachedDispatcher != null)
            {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.MemberFail, replicationMember, null, null);
            }
            else
            {
                dispatchHandleMemberFail((StoreReplicatorMember) replicationMember);
            }

            return null;
        }
    }

    private final MemberFailAction memberFailAction; 
    /**
     * scheduleFail sets this before queueing the fail action. From then on the entity, member
     * table wait, handshake, init and packet dispatch methods do nothing, while member fail and
     * fail handling still run. It is volatile because scheduleFail can run on any thread, while
     * the checks run on the dispatching thread.
     */
    private volatile boolean failScheduled;
    private final class FailAction implements IEmxAction<Object, Object>
    {

        @Override
        public final Object execute(IEmxDispatcher dispatcher, Object cause) throws Exception
        {
            // The cause goes through the ring unchanged and is cast to Exception on whichever
            // thread finally dispatches it.
            if (detachedDispatcher != null)
            {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.Fail, cause, null, null);
            }
            else
            {
                dispatchHandleFail((Exception) cause);
            }

            return null;
        }
    }

    private final FailAction failAction;
    private final class CloseAction implements IEmxAction<Object, Object>
    {

        @Override
        public final Object execute(IEmxDispatcher dispatcher, Object dispatchMemberLeftEvents) throws Exception
        {
            try
            {
                // The Boolean from close() says whether the replicator should dispatch member-left
                // events during close.
                replicator.handleClose((Boolean) dispatchMemberLeftEvents);
            }
            catch (Throwable e)
            {
				// A failure in handleClose is logged and ignored, so the thread is still shut down
				// and the state still reaches Closed.
				StringBuilder sb = new StringBuilder();
				sb.append(replicator.getTracePrefix() + "store replicator close handler faulter with error ' [" + e.toString() + "]").append("\n");
				sb.append("Stack Trace:").append("\n");
				sb.append(UtlThrowable.prepareStackTrace(e));
				sb.append("Ignoring...").append("\n");
                tracer.log(sb.toString(), Tracer.Level.WARNING);
            }

            try
            {
                if (tracer.debug) tracer.log(replicator.getTracePrefix() + "shutting down the replicator inbound sequencer thread...", Tracer.Level.DEBUG);
                inboundSequencer.shutdown();
            }
            finally
            {
                // Set in finally so Closed is reached even if shutdown throws. This runs on the
                // inbound thread, so a close() caller that joins that thread sees Closed once the
                // join returns.
                state = State.Closed;
            }

            return null;
        }
    }

    private final CloseAction closeAction;


    /************************************************************************/
    /* Members */
    /************************************************************************/

    private volatile State state;
    /**
     * Flipped once by the first close() on an Open sequencer. It makes teardown run at most once
     * and stops publishToDetachedDispatcher from claiming ring slots.
     */
    private final AtomicBoolean closeInitiated = new AtomicBoolean();

    /**
     * A fixed array of target members that the caller fills, setting memberCount. With detached
     * send each send ring slot owns one list; otherwise the single attachedSendMemberList is
     * reused. carrierEvent links a list to its slot and is null for the attached list, and
     * sendCommitEntry uses it to choose the path.
     */
    final class MemberList
    {
        private final DetachedSendCarrierEvent carrierEvent;

        MemberList(DetachedSendCarrierEvent carrierEvent)
        {
            this.carrierEvent = carrierEvent;
        }
    
        /**
         * Capacity is fixed at 255 entries.
         */
        final StoreReplicatorMember[] members = new StoreReplicatorMember[255];
        int memberCount;
    
        /**
         * Zeros only the count; old references stay in the array, and sendCommitEntryCore never
         * reads past memberCount.
         */
        final void reset()
        {
            memberCount = 0;
        }
    }
    
    /**
     * Returned by getFreshReplicationMemberList whenever there is no detached sender thread.
     */
    private final MemberList attachedSendMemberList;

    /**
     * Read once from the binding. When true, publishers stamp publishTs so that consumers can
     * record queueing latency.
     */
    private final boolean recordLegLatencies;
    /**
     * The pending alarm, or null. It is read and written only on the inbound sequencer thread: by
     * the schedule and unschedule actions, by the alarm handler and by the thread's shutdown path.
     */
    private IEmxAlarmEvent memberTableOpenWaitCompletionAlarmEvent;

    
    /************************************************************************/
    /* Dispatch Methods */
    /************************************************************************/
    
    private final void onFatalError(Throwable cause)
    {
        // Logs at SEVERE with the stack trace, then wraps any cause that is not already an
        // OdsFatalException so the replicator always receives the fatal type.
        StringBuilder sb = new StringBuilder();
        sb.append(replicator.getTracePrefix() + "store replicator event sequencer encountered fatal exception ' [" + cause.toString() + "]").append("\n");
        sb.append("Stack Trace:").append("\n");
        sb.append(UtlThrowable.prepareStackTrace(cause));
        sb.append("Shutting down store...").append("\n");
        tracer.log(sb.toString(), Tracer.Level.SEVERE);
        final OdsFatalException fatal = cause instanceof OdsFatalException ? (OdsFatalException) cause : new OdsFatalException(cause);
    
        // On the thread that dispatches to the replicator, the replicator is failed at once. From
        // the detached sender or any other thread the failure is queued through scheduleFail,
        // which also sets failScheduled.
        if (Thread.currentThread() == getInboundDispatcherThread())
        {
            replicator.handleFailure(fatal);
        }
        else
        {
            scheduleFail(fatal);
        }
    }

    /**
     * One constant per kind of work that can cross to the detached dispatcher. MemberPacket is the
     * only one published outside an action, from onPacket.
     */
    private enum DetachedDispatchCarrierEventType
    {
        EntityUp,
        MemberTableOpenWaitCompletion,
        MemberHandshakeStartReady,
        MemberInitReady,
        MemberPacket,
        MemberFail,
        EntityDown,
        Fail;
    }
    
    /**
     * A ring slot created in advance. data carries the action's argument, while packet and
     * packetMember are filled only for MemberPacket.
     */
    private final class DetachedDispatchCarrierEvent
    {
        private DetachedDispatchCarrierEventType type;
        private Object data;
        /**
         * Owns its buffer, which publishToDetachedDispatcher grows and copies into, so the
         * producer's buffer can be reused as soon as publish returns.
         */
        private final IOBufferPacket packet = new IOBufferPacket();
        private StoreReplicatorMember packetMember;
        private long publishTs;
        
        /**
         * Called after every processed event. The buffer is disposed only under conserveMemory;
         * otherwise it is kept for the next publish into this slot. type and packetMember are left
         * as they are and are overwritten by the next publish.
         */
        final void reset()
        {
            publishTs = 0;
            data = null;
            if (packet.buf != null && Config.conserveMemory())
            {
                packet.buf.dispose();
                packet.buf = null;
            }
            packet.length = 0;
            packet.offset = 0;
            packet.ioTs = 0;
        }
    }
    
    /**
     * The Disruptor calls this once per slot at creation, so no carrier objects are allocated per
     * event.
     */
    private final class DetachedDispatchCarrierEventFactory implements EventFactory<DetachedDispatchCarrierEvent>
    {
    
        @Override
        public final DetachedDispatchCarrierEvent newInstance()
        {
            return new DetachedDispatchCarrierEvent();
        }
    }

    private final class DetachedDispatchCarrierEventProcessor implements EventHandler<DetachedDispatchCarrierEvent>
    {
        @Override
        public final void onEvent(DetachedDispatchCarrierEvent event, long sequence, boolean endOfBatch) throws Exception
        {
            try
            {
                // Recorded only when publishTs was stamped. An event published at 1000 and
                // processed at 1250 adds 250.
                if (event.publishTs > 0) stats.ddo2p.add(UtlTime.now() - event.publishTs);
                switch (event.type)
                {
                    case EntityUp:
                    {
                        dispatchHandleEntityUp((IDiscoveryEntity) event.data);
                        break;
                    }
                    case MemberTableOpenWaitCompletion:
                    {
                        dispatchHandleMemberTableOpenWaitCompletion();
                        break;
                    }
                    case MemberHandshakeStartReady:
                    {
                        dispatchHandleMemberHandshakeStartReady((IStoreMember) event.data);
                        break;
                    }
                    case MemberInitReady:
                    {
                        dispatchHandleMemberInitReady((IStoreMember) event.data);
                        break;
                    }
                    case MemberPacket:
                    {
                        dispatchHandleMemberPacket(event.packetMember, event.packet);
                        break;
                    }
                    case MemberFail:
                    {
                        dispatchHandleMemberFail((StoreReplicatorMember) event.data);
                        break;
                    }
                    case EntityDown:
                    {
                        dispatchHandleEntityDown((IDiscoveryEntity) event.data);
                        break;
                    }
                    case Fail:
                    {
                        dispatchHandleFail((Exception) event.data);
                        break;
                    }
                    default:
                    {
                        throw new InternalError("unknown detached dispatch event type '" + event.type + "'");
                    }
                }
            }
            catch (Throwable t)
            {
                // Any throwable, including those from replicator handlers, becomes a fatal error.
                // While detached dispatch is active this thread is the one
                // getInboundDispatcherThread returns, so onFatalError fails the replicator
                // directly.
                onFatalError(t);
            }
            finally
            {
                // In finally, so a failed event still drops its data reference and resets its
                // packet before the slot is reused.
                event.reset();
            }
        }
    }
    
    private final class DetachedDispatchCarrierEventProcessorThread extends Thread
    {
        private final Runnable r;
        DetachedDispatchCarrierEventProcessorThread(String name, Runnable r)
        {
            setDaemon(true);
            setName(name);
            this.r = r;
        }
        @Override
        public final void run()
        {
            // The dispatcher affinity mask is applied inside run, so it binds the consumer thread
            // itself rather than the thread that created it.
            UtlThread.setCPUAffinityMask(detachedDispatcherCpuAffinityMask);
            r.run();
        }
    }
    
    private final class DetachedDispatchCarrierEventProcessorThreadFactory implements ThreadFactory
    {
        @Override
        public final Thread newThread(Runnable r)
        {
            // Storing the new thread here means detachedDispatcher becomes non-null only when the
            // Disruptor starts its consumer during open(). The routing checks and
            // isDetachedDispatch depend on that.
            return detachedDispatcher = new DetachedDispatchCarrierEventProcessorThread("X-ODS-StoreReplicatorDispatcher-" + replicator.getStoreName() + "-" + replicator.getMemberName(), r);
        }
    }

    /**
     * Kept only for reporting through the getters; both are "N/A" when detached dispatch is off.
     */
    private final String detachedDispatchClaimStrategyStr;
    private final String detachedDispatchWaitStrategyStr;
    
    private final Disruptor<DetachedDispatchCarrierEvent> detachedDispatchDisruptor;
    private final RingBuffer<DetachedDispatchCarrierEvent> detachedDispatchRingBuffer;
    /**
     * Parsed in the constructor and applied by the detached dispatcher thread when it starts
     * running; 0 when detached dispatch is off.
     */
    private final long detachedDispatcherCpuAffinityMask;
    /**
     * Non-null from open() until close() has stopped the thread. Actions read it to choose between
     * direct and queued dispatch.
     */
    private Thread detachedDispatcher;

    /**
     * The ring buffer is claimed with a single producer type. Only the thread that dispatches the
     * inbound sequencer's actions and packets may call this. next() blocks while the queue is
     * full. Once close has begun the event is dropped: the dispatcher is halted, so nothing would
     * take it, and on a full queue next() would block the inbound thread for good.
     */
    private final void publishToDetachedDispatcher(DetachedDispatchCarrierEventType eventType, Object eventData, IOBufferPacket packet, StoreReplicatorMember packetMember)
    {
        if (closeInitiated.get())
        {
            return;
        }
        final long sequence = detachedDispatchRingBuffer.next();
        final DetachedDispatchCarrierEvent carrierEvent = detachedDispatchRingBuffer.get(sequence);
    
        carrierEvent.type = eventType;
        carrierEvent.data = eventData;
    
        // Suppose the source packet has offset 40 and length 300. Then bytes 40 to 339 are copied
        // to position 0 of the slot's buffer, and the slot's length becomes 300.
        if (packet != null && packet.length > 0)
        {
            // copy the packet contents into the event's own buffer rather than referencing the caller's buffer
            carrierEvent.packet.buf = IOBuffer.ensureCapacity(carrierEvent.packet.buf, packet.length, false);
            packet.buf.getTo(packet.offset, carrierEvent.packet.buf, 0, carrierEvent.packet.length = packet.length);
            carrierEvent.packet.ioTs = packet.ioTs;
        }
        else
        {
            // Non-packet events and empty packets leave the slot's packet at length 0, so a stale
            // payload is never read.
            carrierEvent.packet.length = 0;
        }

        carrierEvent.packetMember = packetMember;

        if (recordLegLatencies) carrierEvent.publishTs = UtlTime.now();

        // Publishing last makes every field written above visible to the consumer before it reads
        // the slot.
        detachedDispatchRingBuffer.publish(sequence);
    }

    private final void dispatchHandleEntityUp(IDiscoveryEntity entity)
    {
        // The shared guard of the dispatch methods: once a fail is scheduled or the sequencer is
        // closed, late events are dropped instead of reaching the replicator.
        if (!failScheduled && state != State.Closed)
        {
            replicator.handleEntityUp(entity);
        }
    }
     
    private final void dispatchHandleMemberTableOpenWaitCompletion()
    {
        if (!failScheduled && state != State.Closed)
        {
            // Runs when the alarm set by scheduleMemberTableOpenWaitCompletion fires, unless it
            // was unscheduled first.
            replicator.handleMemberTableOpenWaitCompletion();
        }
    }

    private final void dispatchHandleMemberHandshakeStartReady(IStoreMember replicationMember)
    {
        if (!failScheduled && state != State.Closed)
        {
            replicator.handleMemberHandshakeStartReady(replicationMember);
        }
    }

    private final void dispatchHandleMemberInitReady(IStoreMember replicationMember)
    {
        if (!failScheduled && state != State.Closed)
        {
            replicator.handleMemberInitReady(replicationMember);
        }
    }

    private final void dispatchHandleEntityDown(IDiscoveryEntity entity)
    {
        if (!failScheduled && state != State.Closed)
        {
            // "discovery" tells the replicator where the down event came from;
            // dispatchHandleMemberFail passes "memberFail" for the same handler.
            replicator.handleEntityDown(entity, "discovery");
        }
    }

    private final boolean isInitEntry(StoreReplicatorMember member, IOBufferPacket packet)
    {
        final long addr = packet.buf.getNativeAddress();
        // locate the ODS subheader and test its init flag
        final int odsSubheaderOffset = PktHeader.getSubheaderOffset(addr, packet.offset, 7);
        // A negative offset means no ODS subheader was found. The packet is treated as corrupt,
        // and the exception reaches onPacket's fatal-error handling.
        if (odsSubheaderOffset >= 0)
        {
            // Flags 0x81 masked with 0x80 give 0x80, so the entry counts as an init entry. Flags
            // 0x01 give 0, so it counts as a commit entry.
            return ((PktSubheaderODS.getFlags(addr, odsSubheaderOffset) & 0x80) == 0x80);
        }
        else
        {
            throw new EPktCorruptException("corrupt packet [no ODS subheader]");
        }
    }

    /**
     * One packet object per body type, made in the constructor with the same body type its case
     * label uses. Every deserialize refills the same instance.
     */
    private final PktPacket memberConnectRequestPacket;
    private final PktPacket memberConnectReplyPacket;
    private final PktPacket primaryHelloPacket;
    private final PktPacket backupHelloPacket;
    private final PktPacket backupInitStartPacket;
    private final PktPacket backupInitEndPacket;
    private final PktPacket objectRemovePacket;
    private final PktPacket commitAckPacket;
    private final PktPacket dataPacket;
    
    private final void dispatchHandleMemberPacket(StoreReplicatorMember member, IOBufferPacket packet) throws Exception
    {
        if (!failScheduled && state != State.Closed)
        {
            // The body types allowed depend on the member's state. In Init only connect request,
            // connect reply and primary hello are allowed; anything else fails the member.
            switch (member.getState())
            {
                case Init:
                {
                    switch (PktHeader.getBodyType(packet.buf, packet.offset))
                    {
                        case 756:
                        {
                            memberConnectRequestPacket.deserialize(packet.buf, packet.offset, true, true);
                            replicator.handleMemberConnectRequest(member, memberConnectRequestPacket);
                            break;
                        }
                        case 757:
                        {
                            memberConnectReplyPacket.deserialize(packet.buf, packet.offset, true, true);
                            replicator.handleMemberConnectReply(member, memberConnectReplyPacket);
                            break;
                        }
                        case 762:
                        {
                            primaryHelloPacket.deserialize(packet.buf, packet.offset, true, true);
                            replicator.handlePrimaryHello(member, primaryHelloPacket);
                            break;
                        }
                        default:
                        {
                            // The body type is read again for each message, so the log line and
                            // the failure cause both name the offending type.
                            tracer.log(replicator.getTracePrefix() + "received packet with body type '" + PktHeader.getBodyType(packet.buf, packet.offset) + "' before member is opened. Fatal error. Failing member...", Tracer.Level.WARNING);
                            member.fail(new Exception("received packet with body type '" + PktHeader.getBodyType(packet.buf, packet.offset) + "' that is not permissible in Init state"));
                            break;
                        }
                    }
                    break;
                }
                case Open:
                {
                    // In Open the hello, init start, init end, object remove and commit ack types
                    // get their own decoders.
                    switch (PktHeader.getBodyType(packet.buf, packet.offset))
                    {
                        case 762:
                        {
                            primaryHelloPacket.deserialize(packet.buf, packet.offset, true, true);
                            replicator.handlePrimaryHello(member, primaryHelloPacket);
                            break;
                        }
                        case 763:
                        {
                            backupHelloPacket.deserialize(packet.buf, packet.offset, true, true);
                            replicator.handleBackupHello(member, backupHelloPacket);
                            break;
                        }
                        case 779:
                        {
                            backupInitStartPacket.deserialize(packet.buf, packet.offset, true, true);
                            replicator.handleInitStart(member, backupInitStartPacket);
                            break;
                        }
                        case 778:
                        {
                            backupInitEndPacket.deserialize(packet.buf, packet.offset, true, true);
                            replicator.handleInitComplete(member, backupInitEndPacket);
                            break;
                        }
                        // Object remove and data packets can be either init entries or commit
                        // entries, decided by the ODS subheader flag. Only commit entries receive
                        // the packet's ioTs.
                        case 759:
                        {
                            objectRemovePacket.deserialize(packet.buf, packet.offset, true, true);
                            if (isInitEntry(member, packet))
                            {
                                replicator.handleInitEntry(member, objectRemovePacket);
                            }
                            else
                            {
                                replicator.handleCommitEntry(member, objectRemovePacket, packet.ioTs);
                            }
    
                            break;
                        }
                        case 761:
                        {
                            commitAckPacket.deserialize(packet.buf, packet.offset, true, true);
                            replicator.handleCommitAck(member, commitAckPacket, packet.ioTs);
                            break;
                        }
                        // Every body type not matched above is decoded as a data packet.
                        default:
                        {
                            dataPacket.deserialize(packet.buf, packet.offset, true, true);
                            if (isInitEntry(member, packet))
                            {
                                replicator.handleInitEntry(member, dataPacket);
                            }
                            else
                            {
                                replicator.handleCommitEntry(member, dataPacket, packet.ioTs);
                            }
                            break;
                        }
                    }
                    break;
                }
                default:
                {
                    // Packets for members in any other state are only logged and dropped.
                    tracer.log(replicator.getTracePrefix() + "received packet after member '" + member.getName() + "' has closed or failed. Discarding packet...", Tracer.Level.WARNING);
                    break;
                }
            }
        }
    }
    
    /**
     * Does not check failScheduled. A member with a discovery entity is handled as that entity
     * going down; a member without one is simply closed.
     */
    private final void dispatchHandleMemberFail(StoreReplicatorMember member)
    {
        if (state != State.Closed)
        {
            if (member.getEntity() != null)
            {
                replicator.handleEntityDown(member.getEntity(), "memberFail");
            }
            else
            {
                member.close();
            }
        }
    }
    
    /**
     * Only Closed stops this. That is how the cause from scheduleFail still reaches handleFailure
     * even though failScheduled is already set.
     */
    private final void dispatchHandleFail(Exception cause)
    {
        if (state != State.Closed)
        {
            replicator.handleFailure(cause);
        }
    }


    /************************************************************************/
    /* Construction */
    /************************************************************************/

    StoreReplicatorEventSequencer(StoreReplicator replicator) throws Exception
    {
        super(null);
        this.replicator = replicator;
        this.stats = replicator.getStats();
        this.recordLegLatencies = replicator.getBinding().recordLegLatencies;

        // The actions and the inbound thread are built before any property is read; the thread is
        // not started until open().
        this.inboundSequencer = new InboundSequencerThread();
        this.entityUpAction = new EntityUpAction();
        this.memberInitReadyAction = new MemberInitReadyAction();
        this.scheduleMemberTableOpenWaitCompletionAlarmAction = new ScheduleMemberTableOpenWaitCompletionAlarmAction();
        this.memberTableOpenWaitCompletionAlarmEventHandler = new MemberTableOpenWaitCompletionAlarmEventHandler();
        this.unscheduleMemberTableOpenWaitCompletionAlarmAction = new UnscheduleMemberTableOpenWaitCompletionAlarmAction();
        this.memberHandshakeStartReadyAction = new MemberHandshakeStartReadyAction();
        this.entityDownAction = new EntityDownAction();
        this.memberFailAction = new MemberFailAction();
        this.failAction = new FailAction();
        this.closeAction = new CloseAction();
        this.attachedSendMemberList = new MemberList(null);

        boolean detachedSend;
        try
        {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
            // value turns detached send off rather than failing.
            detachedSend = Boolean.parseBoolean(replicator.getDescriptor().getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_DETACHED_SEND, StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_DETACHED_SEND_DEFAULT));
        }
        catch (Exception e)
        {
            this.tracer.log(replicator.getTracePrefix() + "failed to parse 'detachedSend' configuration parameter from descriptor [" + e.toString() + "].", Tracer.Level.SEVERE);
            throw new OdsException(e);
        }
        if (detachedSend)
        {
            int queueDepth;
            try
            {
                // A value parseInt rejects, such as "1k", is logged and rethrown as OdsException,
                // which aborts construction.
                queueDepth = Integer.parseInt(replicator.getDescriptor().getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_SENDER_QUEUEDEPTH, StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_SENDER_QUEUEDEPTH_DEFAULT));
            }
            catch (Exception e)
            {
                this.tracer.log(replicator.getTracePrefix() + "failed to parse 'senderQueueDepth' configuration parameter from descriptor [" + e.toString() + "].", Tracer.Level.SEVERE);
                throw new OdsException(e);
            }
            
            // Single producer: the send ring must be claimed and published by one thread at a
            // time.
            final ProducerType producerType = ProducerType.SINGLE;
            detachedSendClaimStrategyStr = UtlDisruptor.toProducerTypeStr(producerType);

            final WaitStrategy waitStrategy = UtlDisruptor.getWaitStrategy(replicator.getDescriptor().getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_SENDER_QUEUEWAITSTRATEGY, null), true);
            detachedSendWaitStrategyStr = UtlDisruptor.waitStrategyToStr(waitStrategy);

            // Created but not started; open() starts it, and the thread factory then records the
            // sender thread in detachedSender.
            this.detachedSendDisruptor = UtlDisruptor.createSingleConsumerDisruptor(
                new DetachedSendCarrierEventFactory(),
                queueDepth,
                new DetachedSendCarrierEventProcessorThreadFactory(),
                producerType,
                waitStrategy,
                new DetachedSendCarrierEventProcessor()
            );
            this.detachedSendRingBuffer = detachedSendDisruptor.getRingBuffer();
            // Falls back to the default affinity mask when the property is absent; the sender
            // thread applies it when it runs.
            this.detachedSenderCpuAffinityMask = UtlThread.parseAffinityMask(replicator.getDescriptor().getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_SENDER_CPUAFFINITYMASK, UtlThread.getDefaultCPUAffinityMask()));
        }
        else
        {
            // With detached send off, the send ring and thread stay null and every commit entry is
            // sent inline.
            detachedSenderCpuAffinityMask = 0;
            detachedSendClaimStrategyStr = detachedSendWaitStrategyStr = "N/A";
            this.detachedSendDisruptor = null;
            this.detachedSendRingBuffer = null;
        }

        boolean detachedDispatch;
        try
        {
            // Parsed the same way as detachedSend, so any value other than "true" in any letter
            // case turns detached dispatch off.
            detachedDispatch = Boolean.parseBoolean(replicator.getDescriptor().getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_DETACHED_DISPATCH, StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_DETACHED_DISPATCH_DEFAULT));
        }
        catch (Exception e)
        {
            this.tracer.log(replicator.getTracePrefix() + "failed to parse 'detachedDispatch' configuration parameter from descriptor [" + e.toString() + "].", Tracer.Level.SEVERE);
            throw new OdsException(e);
        }
        if (detachedDispatch)
        {
            int queueDepth;
            try
            {
                queueDepth = Integer.parseInt(replicator.getDescriptor().getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_DISPATCHER_QUEUEDEPTH, StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_DISPATCHER_QUEUEDEPTH_DEFAULT));
            }
            catch (Exception e)
            {
                this.tracer.log(replicator.getTracePrefix() + "failed to parse 'dispatcherQueueDepth' configuration parameter from descriptor [" + e.toString() + "].", Tracer.Level.SEVERE);
                throw new OdsException(e);
            }
            
            // Single producer: only the thread running the inbound sequencer's actions and packets
            // publishes to this ring.
            final ProducerType producerType = ProducerType.SINGLE;
            detachedDispatchClaimStrategyStr = UtlDisruptor.toProducerTypeStr(producerType);

            final WaitStrategy waitStrategy = UtlDisruptor.getWaitStrategy(replicator.getDescriptor().getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_DISPATCHER_QUEUEWAITSTRATEGY, null), true);
            detachedDispatchWaitStrategyStr = UtlDisruptor.waitStrategyToStr(waitStrategy);

            // Not started until open(); starting it creates the dispatcher thread through the
            // factory and sets detachedDispatcher.
            this.detachedDispatchDisruptor = UtlDisruptor.createSingleConsumerDisruptor(
                new DetachedDispatchCarrierEventFactory(),
                queueDepth,
                new DetachedDispatchCarrierEventProcessorThreadFactory(),
                producerType,
                waitStrategy,
                new DetachedDispatchCarrierEventProcessor()
            );
            this.detachedDispatchRingBuffer = detachedDispatchDisruptor.getRingBuffer();
            this.detachedDispatcherCpuAffinityMask = UtlThread.parseAffinityMask(replicator.getDescriptor().getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_DISPATCHER_CPUAFFINITYMASK, UtlThread.getDefaultCPUAffinityMask()));
        }
        else
        {
            detachedDispatcherCpuAffinityMask = 0;
            detachedDispatchClaimStrategyStr = detachedDispatchWaitStrategyStr = "N/A";
            this.detachedDispatchDisruptor = null;
            this.detachedDispatchRingBuffer = null;
        }

        // The body types passed here match the case labels in dispatchHandleMemberPacket; 257 is
        // used for every packet that falls to the default case in the Open state.
        this.memberConnectRequestPacket = PktFactory.getInstance().createPacket(756);
        this.memberConnectReplyPacket = PktFactory.getInstance().createPacket(757);
        this.primaryHelloPacket = PktFactory.getInstance().createPacket(762);
        this.backupHelloPacket = PktFactory.getInstance().createPacket(763);
        this.backupInitStartPacket = PktFactory.getInstance().createPacket(779);
        this.backupInitEndPacket = PktFactory.getInstance().createPacket(778);
        this.objectRemovePacket = PktFactory.getInstance().createPacket(759);
        this.commitAckPacket = PktFactory.getInstance().createPacket(761);
        this.dataPacket = PktFactory.getInstance().createPacket(257);

        // Set last, after every field is built; open() checks for this state.
        this.state = State.Init;

        if (tracer.debug) tracer.log(replicator.getTracePrefix() + "created replicator event sequencer...", Tracer.Level.DEBUG);
    }

    
    /************************************************************************/
    /* Send Processing */
    /************************************************************************/

    private final class DetachedSendCarrierEvent
    {
        /**
         * Tied to this slot, so sendCommitEntry can find the slot from the member list alone.
         */
        private final MemberList memberList = new MemberList(this);
        /**
         * Starts at 128 and grows to hold the serialized commit entry copied into it.
         */
        private final IOElasticBuffer serializedPacket = IOElasticBuffer.create(128);
        private StoreCommitCompletionStatus completionStatus;
        private boolean commitEnd;
        private long postSerializeTs;
        private Stats.LatencyManager s2w;
        private long publishTs;
        /**
         * The sequence claimed for this slot, stored by getFreshReplicationMemberList and used by
         * sendCommitEntry to publish it.
         */
        private long sequence;
        
        /**
         * Under conserveMemory the buffer is reset; otherwise only its length is zeroed, so its
         * capacity is kept for the next entry.
         */
        final void reset()
        {
            publishTs = 0;
            memberList.reset();
            if (Config.conserveMemory())
            {
                serializedPacket.reset();
            }
            else
            {
                serializedPacket.setLength(0);
            }
        }
    }
    
    private final class DetachedSendCarrierEventFactory implements EventFactory<DetachedSendCarrierEvent>
    {
    
        @Override
        public final DetachedSendCarrierEvent newInstance()
        {
            return new DetachedSendCarrierEvent();
        }
    }

    private final class DetachedSendCarrierEventProcessor implements EventHandler<DetachedSendCarrierEvent>
    {
        @Override
        public final void onEvent(DetachedSendCarrierEvent event, long sequence, boolean endOfBatch) throws Exception
        {
            try
            {
                // Recorded only when the publisher stamped publishTs, which depends on
                // recordLegLatencies.
                if (event.publishTs > 0) stats.dso2p.add(UtlTime.now() - event.publishTs);
                
                // Passes a null packet so the core sends the serialized copy held by this slot.
                sendCommitEntryCore(null, event.serializedPacket, event.memberList, event.completionStatus, event.commitEnd, event.postSerializeTs, event.s2w);
            }
            catch (Throwable t)
            {
                // Runs on the sender thread, never the dispatching thread, so onFatalError routes
                // the failure through scheduleFail.
                onFatalError(t);
            }
            finally
            {
                // Resets the slot's member list and buffer even after a failure, before the slot
                // comes back round for reuse.
                event.reset();
            }
        }
    }
    
    private final class DetachedSendCarrierEventProcessorThread extends Thread
    {
        private final Runnable r;
        DetachedSendCarrierEventProcessorThread(String name, Runnable r)
        {
            setDaemon(true);
            setName(name);
            this.r = r;
        }
        @Override
        public final void run()
        {
            // The sender affinity mask is applied inside run, so it binds the consumer thread
            // itself.
            UtlThread.setCPUAffinityMask(detachedSenderCpuAffinityMask);
            r.run();
        }
    }
    
    private final class DetachedSendCarrierEventProcessorThreadFactory implements ThreadFactory
    {
        @Override
        public final Thread newThread(Runnable r)
        {
            // Storing the new thread here means detachedSender becomes non-null only when the send
            // Disruptor starts during open().
            return detachedSender = new DetachedSendCarrierEventProcessorThread("X-ODS-StoreReplicatorSender-" + replicator.getStoreName() + "-" + replicator.getMemberName(), r);
        }
    }

    private final String detachedSendClaimStrategyStr;
    private final String detachedSendWaitStrategyStr;
    
    private final Disruptor<DetachedSendCarrierEvent> detachedSendDisruptor;
    private final RingBuffer<DetachedSendCarrierEvent> detachedSendRingBuffer;
    private final long detachedSenderCpuAffinityMask;
    /**
     * Non-null from open() until close() has stopped it. Its value chooses between ring-slot and
     * shared member lists.
     */
    private Thread detachedSender;

    /**
     * Uses packet when it is non-null and serializedPacket otherwise. A link failure fails only
     * that member, and the loop goes on to the rest. preWireTs keeps the value from the last send
     * that returned: with members A, B and C where C throws, B's timestamp is used.
     */
    private final void sendCommitEntryCore(PktPacket packet, IOElasticBuffer serializedPacket, MemberList memberList, StoreCommitCompletionStatus completionStatus, boolean commitEnd, long postSerializeTs, Stats.LatencyManager s2w)
    {
        long preWireTs = 0;
        for (int i=0;i<memberList.memberCount;i++)
        {
            try
            {
                if (packet != null)
                {
                    preWireTs = memberList.members[i].sendCommitEntry(packet, commitEnd);
                }
                else
                {
                    preWireTs = memberList.members[i].sendCommitEntry(serializedPacket, commitEnd);
                }
            }
            catch (final EStoreReplicatorMemberLinkException e)
            {
                tracer.log(replicator.getTracePrefix() + "failure in sending commit entry [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + memberList.members[i].getName() + "'. failing member...", Tracer.Level.SEVERE);
                memberList.members[i].fail(e);
            }
        }
        // An empty list, or a list where every send throws, leaves preWireTs at 0, so no pre-wire
        // timestamp or s2w sample is recorded.
        if (completionStatus != null && preWireTs > 0)
        {
            completionStatus.getCompletionEvent().setPreWireTs(preWireTs);

            // A postSerializeTs of 1200 and a preWireTs of 1500 add 300 to s2w.
            if (s2w != null && postSerializeTs > 0) s2w.add(preWireTs - postSerializeTs);
        }
    }

    /************************************************************************/
    /* Getters / Setters */
    /************************************************************************/

    final boolean isDetachedSend()
    {
        // False before open() and after close() even when detached send is configured, because the
        // thread field is null then.
        return detachedSender != null;
    }

    final int getDetachedSendDisruptorCapacity()
    {
        // Returns -1 whenever there is no sender thread.
        return detachedSender != null ? detachedSendRingBuffer.getBufferSize() : -1;
    }
    
    final int getDetachedSendDisruptorRemaining()
    {
        // Remaining capacity is narrowed from long to int for reporting.
        return detachedSender != null ? (int) detachedSendRingBuffer.remainingCapacity() : -1;
    }

    final String getDetachedSendDisruptorClaimStrategy()
    {
        return detachedSendClaimStrategyStr;
    }

    final String getDetachedSendDisruptorWaitStrategy()
    {
        return detachedSendWaitStrategyStr;
    }

    final boolean isDetachedDispatch()
    {
        // False before open() and after close(), because the thread field is set only while the
        // dispatcher thread runs.
        return detachedDispatcher != null;
    }

    final int getDetachedDispatchDisruptorCapacity()
    {
        // Returns -1 whenever there is no detached dispatcher thread.
        return detachedDispatcher != null ? detachedDispatchRingBuffer.getBufferSize() : -1;
    }
    
    final int getDetachedDispatchDisruptorRemaining()
    {
        return detachedDispatcher != null ? (int) detachedDispatchRingBuffer.remainingCapacity() : -1;
    }

    final String getDetachedDispatchDisruptorClaimStrategy()
    {
        return detachedDispatchClaimStrategyStr;
    }

    final String getDetachedDispatchDisruptorWaitStrategy()
    {
        return detachedDispatchWaitStrategyStr;
    }


    final State getState()
    {
        return state;
    }

    /**
     * Builds, but does not throw, an exception naming the current state; callers throw it when a
     * state check fails.
     */
    private final IllegalStateException prepareStateValidationErrorException()
    {
        switch (state)
        {
            case Init:
                return new IllegalStateException("sequencer has not been opened");
            case Open:
                return new IllegalStateException("sequencer is open");
            case Closed:
                return new IllegalStateException("sequencer is closed");
            default:
                throw new InternalError("Unknown state!!");
        }
    }
    
    final void open()
    {
        if (tracer.debug) tracer.log(replicator.getTracePrefix() + "opening event multpliexer...", Tracer.Level.DEBUG);

        // Starts both Disruptors before the inbound thread, so an action executed on that thread
        // can already publish to the detached dispatcher.
        if (state == State.Init)
        {
            if (detachedSendDisruptor != null)
            {
                detachedSendDisruptor.start();
            }
            if (detachedDispatchDisruptor != null)
            {
                detachedDispatchDisruptor.start();
            }

            final InboundSequencerThread.StartCoordinator startCoordinator = inboundSequencer.startCoordinator();
            inboundSequencer.start();

            // Interrupts are swallowed, so open() returns only once the inbound thread has really
            // started.
            synchronized(inboundSequencer.startCoordinator)
            {
                while (!startCoordinator.isStarted)
                {
                    try
                    {
                        startCoordinator.wait();
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }
            }

            this.state = State.Open;
        }
        else
        {
            throw prepareStateValidationErrorException();
        }
    }
    
    /**
     * The thread on which the replicator handlers run. onFatalError compares against it to choose
     * between failing at once and scheduling the failure.
     */
    final Thread getInboundDispatcherThread()
    {
        return detachedDispatcher != null ? detachedDispatcher : inboundSequencer;
    }

    final void scheduleEntityUp(IDiscoveryEntity entity) throws Exception
    {
        // Every schedule method requires Open and throws IllegalStateException otherwise; it
        // returns once the action has been handed to invoke.
        if (state == State.Open)
        {
            inboundSequencer.invoke(entityUpAction, entity, 0);
        }
        else
        {
            throw prepareStateValidationErrorException();
        }
    }

    final void scheduleMemberTableOpenWaitCompletion(int memberTableOpenWaitTime) throws Exception
    {
        if (state == State.Open)
        {
            // The int is boxed here and unboxed by the schedule action on the inbound thread.
            inboundSequencer.invoke(scheduleMemberTableOpenWaitCompletionAlarmAction, memberTableOpenWaitTime, 0);
        }
        else
        {
            throw prepareStateValidationErrorException();
        }
    }

    final void unscheduleMemberTableOpenWaitCompletion() throws Exception
    {
        if (state == State.Open)
        {
            inboundSequencer.invoke(unscheduleMemberTableOpenWaitCompletionAlarmAction, null, 0);
        }
        else
        {
            throw prepareStateValidationErrorException();
        }
    }

    final void scheduleMemberHandshakeStartReady(IStoreMember member) throws Exception
    {
        if (state == State.Open)
        {
            inboundSequencer.invoke(memberHandshakeStartReadyAction, member, 0);
        }
        else
        {
            throw prepareStateValidationErrorException();
        }
    }

    final void scheduleMemberInitReady(IStoreMember member) throws Exception
    {
        if (state == State.Open)
        {
            inboundSequencer.invoke(memberInitReadyAction, member, 0);
        }
        else
        {
            throw prepareStateValidationErrorException();
        }
    }

    final void scheduleEntityDown(IDiscoveryEntity entity) throws Exception
    {
        if (state == State.Open)
        {
            inboundSequencer.invoke(entityDownAction, entity, 0);
        }
        else
        {
            throw prepareStateValidationErrorException();
        }
    }
    final void scheduleMemberFail(StoreReplicatorMember member)
    {
        if (state == State.Open)
        {
            try
            {
                // A failure to invoke is turned into an InternalError, because callers of this
                // method do not expect a checked exception.
                inboundSequencer.invoke(memberFailAction, member, 0);
            }
            catch (Exception e)
            {
                throw new InternalError("failed to schedule member fail in replicator inbound sequencer thread");
            }
        }
        // a member failing (e.g. its link closed by the peer) as the sequencer closes: handleClose closed it
        else if (state != State.Closed)
        {
            throw prepareStateValidationErrorException();
        }
    }
    final void scheduleFail(Exception cause)
    {
        if (state == State.Open)
        {
            try
            {
                // Set before invoke, so any event dispatched before the fail action is already
                // dropped by the dispatch guards. Unlike scheduleMemberFail, this throws in Closed
                // as well as Init.
                failScheduled = true;
                inboundSequencer.invoke(failAction, cause, 0);
            }
            catch (Exception e)
            {
                throw new InternalError("failed to schedule fail in replicator inbound sequencer thread");
            }
        }
        else
        {
            throw prepareStateValidationErrorException();
        }
    }

    final void onPacket(StoreReplicatorMember replicatorMember, IOBufferPacket packet)
    {
        // The inner catch logs Exceptions at WARNING and rethrows them. The outer catch also
        // receives Errors, and routes everything to onFatalError.
        try
        {
            try
            {
                if (detachedDispatcher != null)
                {
                    publishToDetachedDispatcher(DetachedDispatchCarrierEventType.MemberPacket, null, packet, replicatorMember);
                }
                else
                {
                    dispatchHandleMemberPacket(replicatorMember, packet);
                }
            }
            catch (final Exception error)
            {
                tracer.log(replicator.getTracePrefix() + "failure in processing inbound packet [" + error.toString() + "].", Tracer.Level.WARNING);
                throw error;
            }
        }
        catch (Throwable t)
        {
            onFatalError(t);
        }
    }
    
    final MemberList getFreshReplicationMemberList()
    {
        // With detached send, claims the next send slot, blocking while the ring is full, and
        // returns that slot's list. The caller must fill the list and pass it to sendCommitEntry,
        // which publishes the claimed sequence; a slot left unpublished stalls the sender.
        if (detachedSender != null)
        {
            final long sequence = detachedSendRingBuffer.next();
            final DetachedSendCarrierEvent carrierEvent = detachedSendRingBuffer.get(sequence);
            carrierEvent.sequence = sequence;
            return carrierEvent.memberList;
        }
        else
        {
            // Without a sender thread, the same shared list is returned on every call.
            return attachedSendMemberList;
        }
    }

    final void sendCommitEntry(StoreCommitEntry commitEntry, MemberList memberList, StoreCommitCompletionStatus completionStatus, long postSerializeTs, Stats.LatencyManager s2w)
    {
        // Clears the source and destination fields before the entry is copied or sent, so the
        // bytes delivered carry zeros there.
        final PktHeader header = commitEntry.serializedObject.getHeader();
        header.setSrc(0);
        header.setSrcPort((short) 0);
        header.setDest(0);
        header.setDestPort((short) 0);

        // A list tied to a ring slot takes the detached path: the entry is copied into the slot,
        // its send parameters are stored there, and the slot is published for the sender thread.
        if (memberList.carrierEvent != null)
        {
            commitEntry.serializedObject.getTo(memberList.carrierEvent.serializedPacket, 0);
            memberList.carrierEvent.completionStatus = completionStatus;
            memberList.carrierEvent.commitEnd = commitEntry.commitEnd;
            memberList.carrierEvent.postSerializeTs = postSerializeTs;
            memberList.carrierEvent.s2w = s2w;

            if (recordLegLatencies) memberList.carrierEvent.publishTs = UtlTime.now();
            detachedSendRingBuffer.publish(memberList.carrierEvent.sequence);
        }
        else
        {
            // An attached list sends on the calling thread, straight from the serialized object.
            sendCommitEntryCore(commitEntry.serializedObject, null, memberList, completionStatus, commitEntry.commitEnd, postSerializeTs, s2w);
        }
    }

    final void close(Boolean dispatchMemberLeftEvents)
    {
        if (tracer.debug) tracer.log(replicator.getTracePrefix() + "closing event sequencer...", Tracer.Level.DEBUG);

        if (state == State.Closed)
        {
            if (tracer.debug) tracer.log(replicator.getTracePrefix() + "already closed.", Tracer.Level.DEBUG);
            return;
        }

        // A sequencer still in Init is returned from silently, with nothing to stop.
        if (state != State.Open)
        {
            return;
        }

        try
        {
            // Only the first caller tears down. A concurrent caller skips to the join below and
            // waits for the inbound thread to end.
            if (closeInitiated.compareAndSet(false, true))
            {
                if (detachedDispatchDisruptor != null)
                {
                    if (tracer.debug) tracer.log(replicator.getTracePrefix() + "shutting down the detached dispatcher thread...", Tracer.Level.DEBUG);
                    if (detachedDispatcher != null)
                    {
                        // Repeats halt and a 500 ms join until the thread is gone, ignoring
                        // interrupts.
                        while (detachedDispatcher.isAlive())
                        {
                            try
                            {
                                detachedDispatchDisruptor.halt();
                                detachedDispatcher.join(500);
                            }
                            catch (InterruptedException ignored)
                            {
                            }
                        }
                        UtlThread.deregister(detachedDispatcher);
                        // Once this is nulled, actions that run after this point dispatch directly
                        // on the inbound thread instead of publishing to the halted ring.
                        detachedDispatcher = null;
                    }
                }
                if (detachedSendDisruptor != null)
                {
                    if (tracer.debug) tracer.log(replicator.getTracePrefix() + "shutting down the detached sender thread...", Tracer.Level.DEBUG);
                    if (detachedSender != null)
                    {
                        while (detachedSender.isAlive())
                        {
                            try
                            {
                                detachedSendDisruptor.halt();
                                detachedSender.join(500);
                            }
                            catch (InterruptedException ignored)
                            {
                            }
                        }
                        UtlThread.deregister(detachedSender);
                        detachedSender = null;
                    }
                }
                // CloseAction is queued behind any work already submitted to the inbound thread,
                // then runs handleClose and stops that thread.
                inboundSequencer.invoke(closeAction, dispatchMemberLeftEvents, 1);
            }

            // A caller running on the inbound thread itself must not join, because that join would
            // never return.
            if (Thread.currentThread() != inboundSequencer)
            {
                for (;;)
                {
                    try
                    {
                        inboundSequencer.join();
                        break;
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }
            }
        }
        catch (Exception error)
        {
            // Any failure during teardown becomes an InternalError that keeps the original as its
            // cause.
            final InternalError internalError = new InternalError("Failure encountered while shutting down ODS event replicator inbound sequencer thread [" + error.toString() + "]...");
            internalError.initCause(error);
            throw internalError;
        }
    }
}
