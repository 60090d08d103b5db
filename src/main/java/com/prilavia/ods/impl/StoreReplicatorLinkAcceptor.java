/*
 * Listens for incoming network links for a store replicator on its own daemon thread and passes
 * each accepted link to the replicator. The constructor creates the link acceptor with a callback,
 * along with a thread that is not yet started, and sets the state to Init. open() starts the
 * thread and moves Init to Open. close() stops and closes the acceptor and moves any other state
 * to Closed. Both methods lock the instance, and accepted links come back through
 * AcceptorCallback, which closes any link the replicator fails to take.
 */
package com.prilavia.ods.impl;

import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EmxNwLnk;
import com.prilavia.emx.EmxNwLnkAcceptor;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.OdsObject;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlThrowable;

import java.util.concurrent.atomic.AtomicInteger;

final class StoreReplicatorLinkAcceptor extends OdsObject {
    /**
     * Shared across instances to number the acceptor threads.
     */
    private static AtomicInteger instanceCounter = new AtomicInteger(0);

    /***********************************************
     * private state enum
     ***********************************************/ 

    private enum State { Init, Open, Closed, }

    /***********************************************
     * private acceptor thread object
     ***********************************************/ 

    private final class AcceptorThread extends Thread {
        private final EmxNwLnkAcceptor acceptor;
        private boolean stopped;

        AcceptorThread(EmxNwLnkAcceptor linkAcceptor) {
            this.acceptor = linkAcceptor;
            // For example, the first acceptor created is named "X-ODS-StoreLinkAcceptor-1".
            setName("X-ODS-StoreLinkAcceptor-" + instanceCounter.incrementAndGet());
            // A daemon thread does not keep the JVM running on its own.
            setDaemon(true);
        } 

        /*************************************************
         * Shutdown method to trigger thread termination
         *************************************************/ 

        private final void shutdown() {
            this.acceptor.stop();
        } 

        /*************************************************
         * Main Acceptor Thread Logic
         *************************************************/ 

        public final void run() {
            UtlThread.setDefaultCPUAffinityMask();
            try { 
                acceptor.run();

                /**********************************
                 * Done. Log that we are exiting
                 **********************************/ 

                if (tracer.debug)
                    tracer.log(replicator.getTracePrefix() + "Acceptor thread done.", Tracer.Level.DEBUG);
            }

            /*****************************
             * Handle abnormal termination
             *****************************/ 

            catch (Throwable t) {
                // A failure is logged and the thread ends. Nothing here restarts it or changes the
                // state.
                tracer.log("Acceptor thread failed\n" + UtlThrowable.prepareStackTrace(t), Tracer.Level.SEVERE);
            }
        } 
    } 

    /***********************************************
     * Replicator Link Acceptor Callback Object
     ***********************************************/ 

    private final class AcceptorCallback implements EmxNwLnkAcceptor.Callback {
        @Override
        public final void handleAcceptedLink(EmxNwLnk link) {
            // If the replicator throws, the link is closed here; a failure to close is only
            // logged.
            try { replicator.handleLinkAccept(link); }
            catch(Exception e) {
                tracer.log(replicator.getTracePrefix() +
                           "Failed to process newly accepted link [" + e.toString() + "]. Closing link...",
                           Tracer.Level.SEVERE);

                // Make sure link is closed if processing of new link failed

                try { link.close(); }
                catch (Exception ex) {
                    tracer.log(replicator.getTracePrefix() +
                               "Failed to close link after accept processing failure [" + ex.toString() + "].",
                               Tracer.Level.WARNING);
                }
            }
        } 
     
        @Override
        public final void handleAcceptorFailure(Throwable cause) {
            // Only logs the failure; the state and the thread are left as they are.
            tracer.log(replicator.getTracePrefix() +
                       "Link acceptor has failed [" + cause.toString() + "].",
                       Tracer.Level.SEVERE);
        } 
    } 

    /***********************************************
     * Fields
     ***********************************************/ 

    private final StoreReplicator replicator;
    private final EmxNwLnkAcceptor acceptor;
    private volatile State state;
    private final AcceptorThread acceptorThread;

    /***********************************************
     * Creation
     ***********************************************/

    StoreReplicatorLinkAcceptor(StoreReplicator replicator, UtlAddressDescriptor descriptor) throws OdsException 
    {
        super(null); 

        this.replicator = replicator;
        try {
            // The EEmxException is wrapped in an OdsException that keeps only its message text.
            acceptor = EmxNwLnkAcceptor.create(descriptor, new AcceptorCallback());
        } catch (EEmxException e) {
            throw new OdsException("Failed to create link acceptor [" + e.toString() + "]");
        }

        // Create thread
        acceptorThread = new AcceptorThread(acceptor);
        // The state is Init from here until open() starts the thread.
        state = State.Init;
        
        if (tracer.debug)
            tracer.log(replicator.getTracePrefix() + "Created link acceptor '" + acceptorThread.getName() + "' using '" + descriptor.toString() + "'...", Tracer.Level.DEBUG);
    } 

    /************************************************
     * Helper method to create state validation failure exception for top-level method calls
     ************************************************/ 

    private final IllegalStateException prepareStateValidationErrorException() {
        // Builds the error for the current state, so calling open() a second time gives "acceptor
        // is open".
        switch (state) {
        case Init: return new IllegalStateException("acceptor has not been opened");
        case Open: return new IllegalStateException("acceptor is open");
        case Closed: return new IllegalStateException("acceptor is closed");
        default: throw new InternalError("Unknown state!!");
        }
    } 

    /************************************************
     * Opens the acceptor and starts its thread
     ************************************************/ 

    final void open() throws OdsException {
        // The check and the start share one lock, so Thread.start(), which throws if called twice,
        // runs at most once.
        synchronized(this){
            if (state != State.Init) throw prepareStateValidationErrorException();
            acceptorThread.start();
            // Set only after start() returns, so if start() throws, the state stays Init.
            state = State.Open;
        }
    } 

    /*************************************************
     * Stops and closes the acceptor
     *************************************************/

    final void close() {
        synchronized(this){
            if (tracer.debug)
                tracer.log(replicator.getTracePrefix() + "Closing link acceptor...", Tracer.Level.DEBUG);

            if (state != State.Closed) try{
                    // If shutdown() throws, the finally block still closes the acceptor and
                    // records Closed.
                    acceptorThread.shutdown();
           
                } finally {
                    try { acceptor.close(); }
                    catch(EEmxException e) {
                        tracer.log(replicator.getTracePrefix() + "Failed to close link acceptor during replicator link acceptor shutdown [" + e.toString() + "].",
                                   Tracer.Level.WARNING);
                    }
                    // Once the state is Closed, a later close() only logs that it is already
                    // closed.
                    state = State.Closed;
                }
            else {
                if (tracer.debug)
                    tracer.log(replicator.getTracePrefix() + "Already closed.", Tracer.Level.DEBUG);
            }
        }
    } 
}
