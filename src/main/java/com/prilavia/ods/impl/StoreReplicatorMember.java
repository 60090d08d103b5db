/*
 * Represents one remote peer of a store replicator and carries all traffic with it over a single
 * member link. Outbound messages are built from factory packets, traced at debug level and written
 * to the link: connect request or reply, primary or backup hello, backup init start and end,
 * commit entries and commit acks. Inbound packets are traced by body type and handed to the
 * replicator's event sequencer. Name, entity and link are set once while the state is Init, and
 * open needs the link. Link closure, link failure and processing failure all route to fail, which
 * marks the member Failed and schedules its removal on the sequencer.
 */
package com.prilavia.ods.impl;

import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.emx.EmxNwLnk;
import com.prilavia.io.IOBufferPacket;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.OdsObject;
import com.prilavia.ods.StoreReplicatorDescriptor;
import com.prilavia.pkt.EPktException;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.pkt.types.PktBodyOdsBackupInitEnd;
import com.prilavia.pkt.types.PktBodyOdsBackupInitStart;
import com.prilavia.pkt.types.PktBodyOdsCommitAck;
import com.prilavia.pkt.types.PktBodyOdsMemberConnectRequestReply;
import com.prilavia.pkt.types.PktBodyOdsPrimaryBackupHello;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlThread;

import java.util.Map;

/**
 * Each instance owns its link, one commit-ack packet that is reused for every ack, and a pool of
 * replication status objects bound to it.
 */
final class StoreReplicatorMember extends OdsObject implements IStoreMember {

    /**
     * fail never moves a member out of Failed or Closed, and close never moves it out of Closed.
     */
    enum State {
        Init, Open, Failed, Closed
    }

    /**
     * Builds the exception rather than throwing it, so each caller can write a plain throw
     * statement; for example, calling setName after a passive open yields "member is open". The
     * default branch cannot be reached with four constants.
     */
    private final IllegalStateException prepareStateValidationErrorException() {
        switch (this.state) {
        case Init:
            return new IllegalStateException("member has not been opened");
        case Open:
            return new IllegalStateException("member is open");
        case Failed:
            return new IllegalStateException("member has failed");
        case Closed:
            return new IllegalStateException("member is closed");
        default:
            throw new InternalError("Unknown state!!");
        }
    }

    /**
     * Lets the pool create status objects that all point back to this member, and typed arrays of
     * the requested size.
     */
    private final class StoreMemberReplicationStatusFactory implements UtlPool.Factory<StoreMemberReplicationStatus> {

        @Override
        public final StoreMemberReplicationStatus createItem(Object context) {
            return new StoreMemberReplicationStatus(StoreReplicatorMember.this);
        }

        @Override
        public final StoreMemberReplicationStatus[] createItemArray(int count) {
            return new StoreMemberReplicationStatus[count];
        }
    }

    /**
     * Name and entity may be null here and filled later through setName and setEntity, which
     * accept a value only while the field is still null. The affinity mask is read from the
     * descriptor property, or its default, and handed to the link built in setLink.
     */
    StoreReplicatorMember(StoreReplicator replicator, String name, IDiscoveryEntity entity) {
        super(null);
        this.replicator = replicator;
        this.name = name;
        this.entity = entity;
        this.eventSequencer = replicator.getEventSequencer();
        this.linkReaderAffinityMask = UtlThread.parseAffinityMask(replicator.getDescriptor().getProperty(
                        StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_LINKREADER_CPUAFFINITYMASK,
                        StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_LINKREADER_CPUAFFINITYMASK_DEFAULT));
        this.replicationStatusPool =
                UtlPool.create("ods_repstat", name, new StoreMemberReplicationStatusFactory(), UtlPool.Params.create()
                        .setThreaded(true));
        try {
            // Created once and reused by every sendCommitAck call; unlike the per-call packets, it
            // is never disposed by the sends. If it cannot be created, construction stops with an
            // InternalError.
            this.commitAckPacket = PktFactory.getInstance().createPacket(761);
        }
        catch (EPktException e) {
            throw new InternalError("Failed to create commit ack packet [" + e.toString() + "]");
        }
        this.state = State.Init;
    }

    /**
     * initCause keeps the original exception and its stack attached to the InternalError.
     */
    private final InternalError convertUnknownWriteOrFlushExceptionToInternalError(final String packetName,
            final Exception cause) {
        final InternalError t =
                new InternalError("Received unknown exception '" + cause.toString() + "' when sending " + packetName + "!");
        t.initCause(cause);
        return t;
    }

    /**
     * A link exception is returned as-is for the caller to rethrow. Any other exception escapes
     * from inside this call as an InternalError, so a caller's throw only ever rethrows a link
     * exception.
     */
    private final EStoreReplicatorMemberLinkException prepareWriteOrFlushFailureException(final String packetName,
            final Exception cause) {
        if (cause instanceof EStoreReplicatorMemberLinkException) {
            return (EStoreReplicatorMemberLinkException) cause;
        }
        throw convertUnknownWriteOrFlushExceptionToInternalError(packetName, cause);
    }

    /**
     * The role is set only when the replicator has one; Primary maps to Primary and any other role
     * is sent as Backup. As with the hello and init sends, the packet is disposed in every case.
     */
    private final void sendMemberConnectRequestReply(PktPacket pkt) throws EStoreReplicatorMemberLinkException {
        // The cast relies on the packet coming from sendMemberConnectRequest (756) or
        // sendMemberConnectReply (757).
        final PktBodyOdsMemberConnectRequestReply body = (PktBodyOdsMemberConnectRequestReply) pkt.getBody();
        final IStoreBinding.Role role = this.replicator.getRole();
        if (role != null) {
            body.setRole(role == IStoreBinding.Role.Primary ? PktBodyOdsMemberConnectRequestReply.Role.Primary
                    : PktBodyOdsMemberConnectRequestReply.Role.Backup);
        }
        body.setMemberName(this.replicator.getMemberName());
        try {
            // Checking the debug flag first skips building the trace string when debug tracing is
            // off; the same pattern is used for every send.
            if (this.tracer.debug) {
                this.tracer
                        .log(this.replicator.getTracePrefix() + "--> [Member '" + this.getName() + "'] MemberConnect"
                                + (pkt.getHeader().getBodyType() == 756 ? "Request"
                                        : "Reply") + " [length=" + pkt.getSerializedLength() + "]", Tracer.Level.DEBUG);
            }
            this.link.write(pkt, true, true);
        }
        catch (Exception e) {
            throw prepareWriteOrFlushFailureException("member connect request reply", e);
        }
        finally {
            pkt.dispose();
        }
    }

    /**
     * Stamps the last committed transaction id into a hello packet. Body type 762 is traced as
     * Primary and anything else as Backup. The packet is disposed in finally, whether the write
     * succeeds or not.
     */
    private final void sendPrimaryBackupHello(PktPacket pkt, final long lastCommittedTransactionId)
            throws EStoreReplicatorMemberLinkException {
        final PktBodyOdsPrimaryBackupHello body = (PktBodyOdsPrimaryBackupHello) pkt.getBody();
        body.setLastCommittedTransactionId(lastCommittedTransactionId);
        try {
            if (this.tracer.debug) {
                this.tracer.log(this.replicator.getTracePrefix() + "--> [Member '" + this.getName() + "'] "
                        + (pkt.getHeader().getBodyType() == 762 ? "Primary" : "Backup")
                        + "Hello [length=" + pkt.getSerializedLength() + "]", Tracer.Level.DEBUG);
            }
            this.link.write(pkt, true, true);
        }
        catch (Exception e) {
            throw prepareWriteOrFlushFailureException("primary backup hello", e);
        }
        finally {
            pkt.dispose();
        }
    }

    /**
     * Creates body type 756, the type that open(true) sends.
     */
    private final void sendMemberConnectRequest() throws EStoreReplicatorMemberLinkException {
        sendMemberConnectRequestReply(PktFactory.getInstance().createPacket(756));
    }

    /**
     * Creates body type 757, the type that open(false) sends.
     */
    private final void sendMemberConnectReply() throws EStoreReplicatorMemberLinkException {
        sendMemberConnectRequestReply(PktFactory.getInstance().createPacket(757));
    }

    final StoreReplicator getReplicator() {
        return this.replicator;
    }

    /**
     * Allowed only in Init and only once: a second call throws "name already set", even with an
     * equal value. In any other state the state exception is thrown.
     */
    final void setName(final String name) {
        if (this.state == State.Init) {
            if (this.name == null) {
                this.name = name;
            }
            else {
                throw new IllegalStateException("name already set");
            }
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * Same one-shot rule as setName: the entity can only be filled while in Init and while it is
     * still null.
     */
    final void setEntity(final IDiscoveryEntity entity) {
        if (this.state == State.Init) {
            if (this.entity == null) {
                this.entity = entity;
            }
            else {
                throw new IllegalStateException("entity already set");
            }
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * Wraps the raw network link in a member link that receives this member and the parsed
     * affinity mask. Only one link per member is allowed; a second call in Init throws "link
     * already set".
     */
    final void setLink(final EmxNwLnk link, final Map<String, Object> linkParams) throws Exception {
        if (this.state == State.Init) {
            if (this.link == null) {
                this.link =
                        new StoreReplicatorMemberLink(this, link, linkParams, this.linkReaderAffinityMask);
            }
            else {
                throw new IllegalStateException("link already set");
            }
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * For open(true), the connect request is sent and the state is left unchanged here. For
     * open(false), the reply is sent and the member moves straight to Open. A link exception is
     * rethrown as an OdsException that carries only its text. An InternalError from an unexpected
     * write exception is an Error, so it passes through this catch. A missing link is treated as
     * an InternalError, not an OdsException.
     */
    final void open(boolean active) throws OdsException {
        if (this.state == State.Init) {
            if (this.link != null) {
                try {
                    if (active) {
                        sendMemberConnectRequest();
                    }
                    else {
                        sendMemberConnectReply();
                        setOpen();
                    }
                }
                catch (Exception e) {
                    throw new OdsException("Failed to send member connect " + (active ? "request" : "reply ") + "packet ["
                            + e.toString() + "]");
                }
            }
            else {
                throw new InternalError("member link not set at the time of open!");
            }
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    final State getState() {
        return state;
    }

    final IDiscoveryEntity getEntity() {
        return this.entity;
    }

    final StoreReplicatorMemberLink getLink() {
        return link;
    }

    /**
     * Sets Open unconditionally, with no check of the current state.
     */
    final void setOpen() {
        this.state = State.Open;
    }

    /**
     * The ready flag is separate from the state: fail and close leave it as it is.
     */
    final void setReady() {
        this.ready = true;
    }

    final void clearReady() {
        this.ready = false;
    }

    final boolean isReady() {
        return this.ready;
    }

    final void sendPrimaryHello(final long lastCommittedTransactionId) throws EStoreReplicatorMemberLinkException {
        sendPrimaryBackupHello(PktFactory.getInstance().createPacket(762),
                lastCommittedTransactionId);
    }

    final void sendBackupHello(final long lastCommittedTransactionId) throws EStoreReplicatorMemberLinkException {
        sendPrimaryBackupHello(PktFactory.getInstance().createPacket(763),
                lastCommittedTransactionId);
    }

    /**
     * The ODS subheader is activated and given null object metadata plus the caller's persister
     * metadata, then prepared with zeroed fields before the write. The body reference is fetched
     * but not filled.
     */
    final void sendBackupInitStart(IOElasticBuffer persisterMetadata) throws EStoreReplicatorMemberLinkException {
        final PktPacket pkt = PktFactory.getInstance().createPacket(779);
        final PktBodyOdsBackupInitStart body = (PktBodyOdsBackupInitStart) pkt.getBody();
        final PktSubheaderODS subheader = pkt.getHeader().activateODSSubheader(false);
        subheader.copyObjectMetadataFrom(null);
        subheader.copyPersisterMetadataFrom(persisterMetadata);
        PktSubheaderODS.prepare(pkt, null, (short) 0, (short) 0, (short) 0, 0, 0, 0, 0, (byte) -128);
        try {
            if (this.tracer.debug) {
                this.tracer.log(this.replicator.getTracePrefix() + "--> [Member '" + this.getName() + "'] BackupInitStart [length="
                        + pkt.getSerializedLength() + "]", Tracer.Level.DEBUG);
            }
            this.link.write(pkt, true, true);
        }
        catch (Exception e) {
            throw prepareWriteOrFlushFailureException("init start", e);
        }
        finally {
            // The subheader is deactivated before dispose, on both the success path and the
            // failure path.
            pkt.getHeader().deactivateODSSubheader();
            pkt.dispose();
        }
    }

    /**
     * Uses the same subheader framing as init start, but without persister metadata. The body
     * carries the transaction id that ends the backup initialisation.
     */
    final void sendBackupInitEnd(final long transactionId) throws EStoreReplicatorMemberLinkException {
        final PktPacket pkt = PktFactory.getInstance().createPacket(778);
        final PktBodyOdsBackupInitEnd body = (PktBodyOdsBackupInitEnd) pkt.getBody();
        final PktSubheaderODS subheader = pkt.getHeader().activateODSSubheader(false);
        subheader.copyObjectMetadataFrom(null);
        PktSubheaderODS.prepare(pkt, null, (short) 0, (short) 0, (short) 0, 0, 0, 0, 0, (byte) -128);
        body.setTransactionId(transactionId);
        try {
            if (this.tracer.debug) {
                this.tracer.log(this.replicator.getTracePrefix() + "--> [Member '" + this.getName() + "'] BackupInitEnd [length="
                        + pkt.getSerializedLength() + "]", Tracer.Level.DEBUG);
            }
            this.link.write(pkt, true, true);
        }
        catch (Exception e) {
            throw prepareWriteOrFlushFailureException("init end", e);
        }
        finally {
            pkt.getHeader().deactivateODSSubheader();
            pkt.dispose();
        }
    }

    /**
     * Writes only in Open, returning whatever link.write returns. In Failed, it returns 0 and
     * writes nothing, so entries to a failed member are dropped without error. Init and Closed
     * throw IllegalStateException. The packet is not disposed here; it stays with the caller.
     */
    final long sendCommitEntry(PktPacket pkt, final boolean flush) throws EStoreReplicatorMemberLinkException {
        if (this.state == State.Open) {

            try {
                if (this.tracer.debug) {
                    this.tracer.log(this.replicator.getTracePrefix() + "--> [Member '" + this.getName() + "'] CommitEntry [length="
                            + pkt.getSerializedLength() + "]", Tracer.Level.DEBUG);
                }
                return this.link.write(pkt, false, flush);
            }
            catch (Exception e) {
                throw prepareWriteOrFlushFailureException("commit entry (packet)", e);
            }
        }
        else if (this.state == State.Failed) {
            return 0;
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * Same state rules as the packet overload, but writes an already serialized buffer through the
     * link's buffer overload; the trace length is the buffer length.
     */
    final long sendCommitEntry(IOElasticBuffer serializedPacket, final boolean flush)
            throws EStoreReplicatorMemberLinkException {
        if (this.state == State.Open) {
            try {
                if (this.tracer.debug) {
                    this.tracer.log(this.replicator.getTracePrefix() + "--> [Member '" + this.getName() + "'] CommmitEntry [length="
                            + serializedPacket.getLength() + "]", Tracer.Level.DEBUG);
                }
                return this.link.write(serializedPacket, flush);
            }
            catch (Exception e) {
                throw prepareWriteOrFlushFailureException("commit entry (packet)", e);

            }
        }
        else if (this.state == State.Failed) {
            return 0;
        }
        else {
            throw prepareStateValidationErrorException();
        }

    }

    /**
     * Has no state check, unlike sendCommitEntry. Each call overwrites the transaction id and mean
     * wire time in the one shared packet before writing it. The packet is kept for the next ack
     * rather than disposed.
     */
    final long sendCommitAck(final long transactionId, final long meanCommitEntryWireTime)
            throws EStoreReplicatorMemberLinkException {
        final PktBodyOdsCommitAck body = (PktBodyOdsCommitAck) this.commitAckPacket.getBody();
        body.setTransactionId(transactionId);
        body.setMeanCommitEntryWireTime(meanCommitEntryWireTime);
        try {
            if (this.tracer.debug) {
                this.tracer.log(this.replicator.getTracePrefix() + "--> [Member '" + this.getName() + "'] CommitAck [length="
                        + this.commitAckPacket.getSerializedLength() + "]", Tracer.Level.DEBUG);
            }
            return this.link.write(this.commitAckPacket, true, true);
        }
        catch (Exception e) {
            throw prepareWriteOrFlushFailureException("commit ack", e);
        }
    }

    /**
     * The body type for tracing is read straight from the raw buffer at packet.offset, and any
     * type not listed is traced as CommitEntry. After tracing, every packet, whatever its type, is
     * passed with this member to the event sequencer.
     */
    final void onPacket(IOBufferPacket packet) {

        if (this.tracer.debug) {
            switch (PktHeader.getBodyType(packet.buf, packet.offset)) {
            case 761:
                this.tracer.log(this.replicator.getTracePrefix() + "<-- [Member '" + this.getName() + "'] CommitAck [length="
                        + packet.length + "]", Tracer.Level.DEBUG);
                break;
            case 763:
                this.tracer.log(this.replicator.getTracePrefix() + "<-- [Member '" + this.getName() + "'] BackupHello [length="
                        + packet.length + "]", Tracer.Level.DEBUG);
                break;
            case 762:
                this.tracer.log(this.replicator.getTracePrefix() + "<-- [Member '" + this.getName() + "'] PrimaryHello [length="
                        + packet.length + "]", Tracer.Level.DEBUG);
                break;
            case 778:
                this.tracer.log(this.replicator.getTracePrefix() + "<-- [Member '" + this.getName() + "'] BackupInitEnd [length="
                        + packet.length + "]", Tracer.Level.DEBUG);
                break;
            case 779:
                this.tracer.log(this.replicator.getTracePrefix() + "<-- [Member '" + this.getName() + "'] BackupInitStart [length="
                        + packet.length + "]", Tracer.Level.DEBUG);
                break;
            case 756:
                this.tracer.log(this.replicator.getTracePrefix() + "<-- [Member '" + this.getName() + "'] MemberConnectRequest [length="
                        + packet.length + "]", Tracer.Level.DEBUG);
                break;
            case 757:
                this.tracer.log(this.replicator.getTracePrefix() + "<-- [Member '" + this.getName() + "'] MemberConnectReply [length="
                        + packet.length + "]", Tracer.Level.DEBUG);
                break;
            case 759:
                this.tracer.log(this.replicator.getTracePrefix() + "<-- [Member '" + this.getName() + "'] ObjectRemove [length="
                        + packet.length + "]", Tracer.Level.DEBUG);
                break;
            default:
                this.tracer.log(this.replicator.getTracePrefix() + "<-- [Member '" + this.getName() + "'] CommitEntry [length="
                        + packet.length + "]", Tracer.Level.DEBUG);
                break;
            }
        }
        this.eventSequencer.onPacket(this, packet);
    }

    /**
     * Logged at SEVERE, using the cause's message or, when that is null, its toString, and then
     * the member is failed with that cause.
     */
    final void onPacketProcessingFailure(final Throwable cause) {
        this.tracer.log(this.replicator.getTracePrefix() + "encountered failure in processing a packet received from member '"
                + this.getName() + "' [" + (cause.getMessage() != null ? cause.getMessage() : cause.toString()) + "].",
                Tracer.Level.SEVERE);
        fail(cause);
    }

    /**
     * A link closed by the peer is handled as a failure with no cause, so fail's trace shows
     * cause=null.
     */
    final void onLinkClosure() {
        this.tracer.log(this.replicator.getTracePrefix() + "member '" + this.getName() + "' closed its link.", Tracer.Level.VERBOSE);
        fail(null);
    }

    /**
     * Logged at WARNING, then handled the same way as a processing failure.
     */
    final void onLinkFailure(final Throwable cause) {
        this.tracer.log(this.replicator.getTracePrefix() + "member '" + this.getName() + "' link has failed ["
                + (cause.getMessage() != null ? cause.getMessage() : cause.toString()) + "].", Tracer.Level.WARNING);
        fail(cause);
    }

    /**
     * Calling close a second time does nothing. An exception while closing the link is only
     * logged. The finally block still sets Closed and closes the status pool, even if closing the
     * link throws an Error. After this, fail ignores the member.
     */
    final void close() {
        if (this.state != State.Closed) {
            try {
                if (this.link != null) {
                    try {
                        this.link.close();
                    }
                    catch (Exception e) {
                        this.tracer.log(this.replicator.getTracePrefix() + "failed to close member link [member='" + this.getName()
                                + "', exception=" + e.toString() + "].", Tracer.Level.WARNING);
                    }
                }
            }
            finally {
                this.state = State.Closed;
                this.replicationStatusPool.close();
            }
        }
    }

    /**
     * Traces use this, so a member without a name appears as "<anonymous>"; toString returns the
     * raw field instead.
     */
    @Override
    public final String getName() {
        return this.name != null ? this.name : "<anonymous>";
    }

    @Override
    public final StoreMemberReplicationStatus createReplicationStatus() {
        return this.replicationStatusPool.get(null);
    }

    /**
     * Only the first call from Init or Open has an effect: it logs the failure, sets Failed and
     * schedules the member fail on the sequencer. Later calls, and calls after close, do nothing,
     * so the removal is scheduled at most once per member.
     */
    @Override
    public final void fail(Throwable cause) {
        if (this.state != State.Failed && this.state != State.Closed) {
            this.tracer.log(this.replicator.getTracePrefix() + "failing member [member='" + this.getName() + "', cause="
                    + (cause != null ? cause.toString() : "null") + "].", Tracer.Level.WARNING);
            this.state = State.Failed;
            this.replicator.getEventSequencer().scheduleMemberFail(this);
        }
    }

    @Override
    public final String toString() {
        return this.name;
    }

    private final StoreReplicator replicator;

    /**
     * Captured from the replicator at construction; every inbound packet goes to it.
     */
    private final StoreReplicatorEventSequencer eventSequencer;

    private final UtlPool<StoreMemberReplicationStatus> replicationStatusPool;

    /**
     * Shared by all commit acks from this member; see sendCommitAck.
     */
    private final PktPacket commitAckPacket;

    /**
     * Parsed once from the descriptor and passed to the member link.
     */
    private final long linkReaderAffinityMask;

    private String name;

    private IDiscoveryEntity entity;

    /**
     * Null until setLink; open fails with an InternalError, and the sends cannot work, until it is
     * set.
     */
    private StoreReplicatorMemberLink link;

    /**
     * Volatile, so a state change made on one thread, such as fail on a link reader, is visible to
     * threads that are sending.
     */
    private volatile State state;

    /**
     * Toggled only through setReady and clearReady, with no relation to the state.
     */
    private boolean ready;

}
