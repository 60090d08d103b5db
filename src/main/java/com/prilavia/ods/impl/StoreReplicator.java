/*
 * Runs the replication side of one store member. It advertises the member in a discovery cache,
 * opens replication links to the other members of the same store, elects or adopts a primary, and
 * moves init entries, commit entries and acks between the primary and its backups. Discovery
 * events from onEvent are queued on the event sequencer; the handle* methods decode events and
 * packets and forward them to the store binding; the process*, start*, send* and complete* methods
 * act on members and the member table. The handle* and process* methods branch on one shared state
 * (INIT, NORMAL, FAILED, CLOSED) and treat a call in CLOSED as an internal error. open blocks its
 * caller on an Initializer until a primary is elected, initialization from the primary ends, or a
 * failure is recorded.
 */
package com.prilavia.ods.impl;

import com.prilavia.config.Config;
import com.prilavia.discovery.DiscoveryCacheEvents;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.EDiscoveryJVMShuttingDownException;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryCacheEventHandler;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EmxNwLnk;
import com.prilavia.emx.EmxNwLnkConnector;
import com.prilavia.emx.EmxNwLnkProps;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreCommitCompletionStatus;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.IStoreReplicatorNotificationHandler;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.OdsFatalException;
import com.prilavia.ods.OdsObject;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.ods.StoreReplicatorDescriptor;
import com.prilavia.ods.StoreReplicatorOperation;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.pkt.types.PktBodyOdsBackupHello;
import com.prilavia.pkt.types.PktBodyOdsBackupInitEnd;
import com.prilavia.pkt.types.PktBodyOdsCommitAck;
import com.prilavia.pkt.types.PktBodyOdsMemberConnectReply;
import com.prilavia.pkt.types.PktBodyOdsMemberConnectRequest;
import com.prilavia.pkt.types.PktBodyOdsPrimaryHello;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlNet;
import com.prilavia.util.UtlThrowable;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The StoreReplicator is responsible for dynamically discovering replication peers
 * and managing their replication lifecycle (link acceptance, establishment and state
 * maintenance).
 */
public final class StoreReplicator extends OdsObject implements IDiscoveryCacheEventHandler {

	/**
	 * Replicator lifecycle. The field is null before open, INIT while waiting for initialization,
	 * NORMAL once this member is primary or has been initialized by the primary, FAILED after
	 * handleFailure, and CLOSED after handleClose. No code path leaves CLOSED.
	 */
	enum State {
		INIT,
		NORMAL,
		FAILED,
		CLOSED
	}

	/**
	 * One-shot latch for the outcome of initialization. complete stores a status (null means
	 * success) and wakes all waiters; waitForCompletion blocks until complete has run and then
	 * returns that status. A later complete call replaces the stored status.
	 */
	private static final class Initializer {

		private boolean complete;
		private Exception completionStatus;

		final void complete(Exception status) {
			synchronized(this) {
				this.completionStatus = status;
				// The flag is set inside the monitor together with the status, so a thread woken
				// by notifyAll reads both values as one.
				complete = true;
				notifyAll();
			}
		}

		final boolean isComplete() {
			return complete;
		}

		final Exception waitForCompletion() {
			synchronized(this) {
				// Looping on the flag absorbs spurious wakeups; an interrupt is caught and the
				// wait continues, so only complete ends it.
				while(!complete) {
					try {
						wait();
					} catch (InterruptedException e) {}
				}
				return completionStatus;
			}
		}
	}

	/**
	 * Running mean of one-way wire times, post-wire minus pre-wire timestamp, over the entries of
	 * one inbound commit. handleCommitEntry adds one sample per entry and calls compute on the
	 * last entry, which returns the integer mean and resets. For entries of 10, 20 and 33 the mean
	 * is 63 / 3 = 21, and that value goes back in the commit ack.
	 */
	private final class OneWayWireLatencyCalculator {
		private long sum;
		private int count;

		private final void reset() {
			sum = 0L;
			count = 0;
		}

		final void add(long val) {
			// Once count reaches Integer.MAX_VALUE the window restarts, dropping the earlier
			// samples so count cannot wrap negative.
			if(count == Integer.MAX_VALUE) {
				reset();
			}

			sum += val;
			count++;
		}

		final long compute() {
			try {
				// With no samples the result is 0, which avoids dividing by zero.
				return count > 0 ? (sum / count) : 0;
			}
			finally {
				reset();
			}
		}
	}

	/**
	 * Discovery entity type that store members advertise under; isEntityAMemberOfThisStore also
	 * requires the name to start with the store name and a slash.
	 */
	private final String DISCOVERY_CACHE_ENTITY_TYPE = "ODSStoreMember";

	private final StoreBindingImpl binding;
	private final StoreReplicatorDescriptor descriptor;
	private final IStoreReplicatorNotificationHandler notificationHandler;
	private final StoreReplicatorMemberTable members;
	/**
	 * Completion statuses of commits sent from this member that are waiting for acks, keyed by
	 * transaction id. sendCommitEntry fills it; handleCommitAck, processMemberLost, handleFailure
	 * and close(int) drain it.
	 */
	private final StoreReplicatorOutboundCommitQueue outboundCommits;
	/**
	 * One reusable entry used to decode inbound init and commit packets. Each handler brackets its
	 * use with init(packet) and fin() in a finally block, so its contents are valid only inside
	 * that handler.
	 */
	private final StoreCommitEntry inboundCommitEntry;
	private final Initializer initializer;
	private final OneWayWireLatencyCalculator oneWayWireLatencyCalculator;
	/**
	 * Link options parsed from the descriptor as key/value pairs. They are applied to the acceptor
	 * address, to each outbound link and to each accepted link; createDiscovery adds flushtimeout
	 * when it is absent.
	 */
	private final HashMap<String, Object> linkParams;
	/**
	 * Milliseconds open waits before the first member-table check. initWaitExtensionUnit is the
	 * extra wait added each time some members are still in Init.
	 */
	private final int initWaitTime;
	private final int initWaitExtensionUnit;
	/**
	 * When true, meeting another primary while this member is primary is fatal; when false, the
	 * other member is failed instead.
	 */
	private final boolean failOnMultiplePrimaries;
	/**
	 * Parsed in the constructor and clamped to 0..255; exposed through getMemberElectionPriority.
	 */
	private final short memberElectionPriority;
	private final boolean suppressDiscoveryShutdownHook;
	/**
	 * Separate tracer for the "(E)" event and "(A)" action lines. Its level is copied from the
	 * main tracer once, at construction.
	 */
	private final Tracer instructionTracer;

	/**
	 * Created by open; stays null for a replicator that was never opened, which close(boolean)
	 * checks.
	 */
	private StoreReplicatorStats stats;
	/**
	 * Created by open. onEvent, when checked is on, treats a null sequencer as an internal error.
	 */
	private StoreReplicatorEventSequencer sequencer;
	/**
	 * Set by openLinkAcceptor and set back to null by closeLinkAcceptor.
	 */
	private StoreReplicatorLinkAcceptor acceptor;
	/**
	 * Set by createDiscovery. closeDiscovery sets it back to null under the cache's monitor, and
	 * processMemberLost reads it once into a local.
	 */
	private IDiscoveryCache discoveryCache;
	/**
	 * This member's own entry, created in openDiscovery around the entity it advertises.
	 * doPrimaryElect and setPrimary compare against it by identity.
	 */
	private StoreReplicatorMember self;
	/**
	 * Current primary, which is either self or a member in the table. It is null until an election
	 * or adoption and again after the primary is lost. open reads it on the caller's thread after
	 * waking, as it does state, and both fields are volatile.
	 */
	private volatile StoreReplicatorMember primary;
	private volatile State state;

	/**
	 * Constructor
	 * @param binding
	 * @param descriptor
	 * @param notificationHandler
	 * @throws OdsException
	 */
	private StoreReplicator(
		final StoreBindingImpl binding,
		final StoreReplicatorDescriptor descriptor,
		final IStoreReplicatorNotificationHandler notificationHandler
	) throws OdsException {
		super(null);

		// Any failure while reading the configuration, including a malformed link parameter,
		// leaves the constructor as an OdsException, wrapped when needed.
		try {
			this.binding = binding;
			this.descriptor = descriptor;
			this.notificationHandler = notificationHandler;
			this.members = new StoreReplicatorMemberTable();
			this.outboundCommits = new StoreReplicatorOutboundCommitQueue();
			this.inboundCommitEntry = StoreCommitEntry.create();
			this.initializer = new Initializer();
			this.oneWayWireLatencyCalculator = new OneWayWireLatencyCalculator();
			this.linkParams = new HashMap<String, Object>();

			String linkParamsStr = descriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_LINKPARAMS);

			// The literal values "null" and "empty", in any case, mean no link parameters.
			if(linkParamsStr != null && (
				linkParamsStr.equalsIgnoreCase("null")
				|| linkParamsStr.equalsIgnoreCase("empty")
			)) {
				linkParamsStr = null;
			}

			// When tuning for latency, spinread=true is put first unless eagerread or spinread is
			// already named. For example, "a=1" becomes "spinread=true,a=1" and no parameters
			// become "spinread=true". "spinread=false" becomes ",spinread=false", and
			// StringTokenizer skips the empty leading token.
			if(Config.tuneForLatency()) {
				linkParamsStr = (
					(linkParamsStr == null
					|| !(linkParamsStr.toLowerCase().contains("eagerread") || linkParamsStr.toLowerCase().contains("spinread")))
					? "spinread=true" : "")
					+ (linkParamsStr != null ? ("," + linkParamsStr) : "");
			}

			// parse link params
			if(linkParamsStr != null) {
				// Each comma-separated token must split into exactly a key and a value. "a",
				// "a=b=c" and also "a=" throw IllegalArgumentException, since split drops a
				// trailing empty string. A repeated key keeps its last value.
				final StringTokenizer tokenizer = new StringTokenizer(linkParamsStr, ",");
				while(tokenizer.hasMoreTokens()) {
					final String token = tokenizer.nextToken();
					final String[] keyValue = token.split("=");
					if(keyValue.length != 2) {
						throw new IllegalArgumentException("invalid replication link parameter '" + token + "'");
					}
					this.linkParams.put(keyValue[0], keyValue[1]);
				}
			}

			// A missing property takes the descriptor default. A value that does not parse is
			// logged as a warning and falls back to 5000.
			int initWaitTime;
			try {
				initWaitTime = Integer.parseInt(
					descriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_INIT_WAIT_TIME, StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_INIT_WAIT_TIME_DEFAULT)
				);
			} catch(final Exception e) {
				tracer.log(
					getTracePrefix() + "failed to parse '" + StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_INIT_WAIT_TIME + "' configuration parameter from descriptor [" + e.toString() + "].",
					Tracer.Level.WARNING
				);
				initWaitTime = 5000;
			}

			this.initWaitTime = initWaitTime;

			// The same pattern as initWaitTime, with a fallback of 100 when the value does not
			// parse.
			int initWaitExtensionUnit;
			try {
				initWaitExtensionUnit = Integer.parseInt(
					descriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_INIT_WAIT_EXTENSION_UNIT, StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_INIT_WAIT_EXTENSION_UNIT_DEFAULT)
				);
			} catch(final Exception e) {
				tracer.log(
					getTracePrefix() + "failed to parse '" + StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_INIT_WAIT_EXTENSION_UNIT + "' configuration parameter from descriptor [" + e.toString() + "].",
					Tracer.Level.WARNING
				);
				initWaitExtensionUnit = 100;
			}

			this.initWaitExtensionUnit = initWaitExtensionUnit;

			boolean failOnMultiplePrimaries;
			try {
				// Boolean.parseBoolean returns true only for "true" in any case and false for
				// every other string, including null.
				failOnMultiplePrimaries = Boolean.parseBoolean(
					descriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_FAILONMULTIPLEPRIMARIES, StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_FAILONMULTIPLEPRIMARIES_DEFAULT)
				);
			} catch(final Exception e) {
				tracer.log(
					getTracePrefix() + "failed to parse '" + StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_FAILONMULTIPLEPRIMARIES + "' configuration parameter from descriptor [" + e.toString() + "].",
					Tracer.Level.WARNING
				);
				failOnMultiplePrimaries = true;
			}

			this.failOnMultiplePrimaries = failOnMultiplePrimaries;

			short memberElectionPriority;
			try {
				// The parsed value is clamped to 0..255, so 300 becomes 255 and -4 becomes 0. A
				// value outside the short range, such as 70000, fails to parse and falls back to
				// 255.
				memberElectionPriority = (short)Math.max(0, Math.min(255, Short.parseShort(
					descriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_MEMBER_ELECTION_PRIORITY, StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_MEMBER_ELECTION_PRIORITY_DEFAULT)
				)));
			} catch(final Exception e) {
				tracer.log(
					getTracePrefix() + "failed to parse '" + StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_MEMBER_ELECTION_PRIORITY + "' configuration parameter from descriptor [" + e.toString() + "].",
					Tracer.Level.WARNING
				);
				memberElectionPriority = 255;
			}

			this.memberElectionPriority = memberElectionPriority;

			boolean suppressDiscoveryShutdownHook;
			try {
				// Defaults to "false" when the property is absent.
				suppressDiscoveryShutdownHook = Boolean.parseBoolean(
					descriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_SUPPRESSDISCOVERYSHUTDOWNHOOK, "false")
				);
			} catch(final Exception e) {
				tracer.log(
					getTracePrefix() + "failed to parse '" + StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_SUPPRESSDISCOVERYSHUTDOWNHOOK + "' configuration parameter from descriptor [" + e.toString() + "].",
					Tracer.Level.WARNING
				);
				suppressDiscoveryShutdownHook = true;
			}

			this.suppressDiscoveryShutdownHook = suppressDiscoveryShutdownHook;

			this.instructionTracer = Tracer.get("nv.ods.replicator.instruction");
			// The instruction tracer follows the main tracer's verbose level first and its debug
			// level second; otherwise its own setting is kept.
			if(tracer.verbose) {
				this.instructionTracer.setLevel(Tracer.Level.VERBOSE);
			}
			else if(tracer.debug) {
				this.instructionTracer.setLevel(Tracer.Level.DEBUG);
			}
		} catch (final Throwable e) {
			throw e instanceof OdsException ? (OdsException)e : new OdsException(e);
		}
	}

	/**
	 * Builds a StoreReplicator
	 * @param descriptor
	 * @throws OdsException
	 */
	public static final StoreReplicator create(
		final StoreBindingImpl binding,
		final StoreReplicatorDescriptor descriptor,
		final IStoreReplicatorNotificationHandler notificationHandler
	) throws OdsException {

		// The binding and descriptor must be non-null. A null notificationHandler is accepted, and
		// every dispatch site checks for it before calling dispatchOperationNotification.
		if(binding == null) {
			throw new IllegalArgumentException("store binding cannot be null");
		}

		if(descriptor == null) {
			throw new IllegalArgumentException("descriptor cannot be null");
		}

		return new StoreReplicator(binding, descriptor, notificationHandler);
	}

	/**
	 * The only place state is assigned.
	 */
	private final void setState(final State state) {
		this.state = state;
	}

	private final boolean shouldConnectToMember(final IDiscoveryEntity entity) {
		// Decides which side of a pair dials. This member connects when the peer's entity name
		// sorts before its own. For store S, member b (entity "S/b") connects to "S/a", while
		// "S/a" waits for the inbound link.
		return entity.getName().compareTo(memberNameToEntityName(binding.getMemberName())) < 0;
	}

	private final EmxNwLnk connectToMember(final String linkDescriptor) throws Exception {

		final String localHostAddr = this.descriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_LOCALIFADDR);
		// When a local interface is configured, it is appended to the link descriptor as
		// "&localifaddr=<addr>". connect() then runs synchronously on the calling thread.
		final String moddedDescriptor = linkDescriptor + (localHostAddr != null ? "&localifaddr=" + localHostAddr : "");
		tracer.log(getTracePrefix() + "connecting to peer with " + moddedDescriptor, Tracer.Level.VERBOSE);
		return EmxNwLnkConnector.create(moddedDescriptor).connect();
	}

	private final void createDiscovery() throws OdsException {

		// Creates the discovery cache and registers this replicator as its event handler without
		// opening it; openDiscovery opens it once the acceptor's bound address is known.
		boolean configuredDiscovery = true;
		String discoveryCacheDescriptorStr = descriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_DISCOVERY_DESCRIPTOR);
		if (discoveryCacheDescriptorStr == null) {
			tracer.log(getTracePrefix() + "using the default discovery cache descriptor.", Tracer.Level.VERBOSE);
			discoveryCacheDescriptorStr = DiscoveryCacheFactory.DEFAULT_CACHE_DESCRIPTOR;
			configuredDiscovery = false;
		}

		// force init wait time to 0
		discoveryCacheDescriptorStr += "&initWaitTime=0";

		tracer.log(
			getTracePrefix() + "opening discovery cache '" + UtlAddressDescriptor.parse(discoveryCacheDescriptorStr, null).toPasswordSanitizedFullString() + "'...",
			Tracer.Level.VERBOSE
		);

		try {
			this.discoveryCache = DiscoveryCacheFactory.getInstance().createCache(discoveryCacheDescriptorStr, 1);
			this.discoveryCache.addEventHandler(this);
		} catch (final EDiscoveryException e) {
			throw new OdsException(e);
		}

		// Unless flushtimeout was given as a link parameter, it is set to the cache's max entity
		// age times 1000, so an age of 5 gives "5000". This runs before openLinkAcceptor, so the
		// acceptor and every later link get the value.
		if (linkParams.get("flushtimeout") == null) {
			linkParams.put(
				"flushtimeout",
				String.valueOf(this.discoveryCache.getMaxEntityAge() * 1000));
		}

		if (tracer.isEnabled(Tracer.Level.INFO)) {
			final StringBuilder sb = new StringBuilder();
			sb.append(getTracePrefix());
			final UtlAddressDescriptor discoveryDescriptor = UtlAddressDescriptor.parse(discoveryCacheDescriptorStr, null);
			sb.append(" [discovery: ");
			discoveryDescriptor.appendShortStringTo(sb);
			sb.append(" (").append(configuredDiscovery ? "configured" : "default").append(")]");
			tracer.log(sb.toString(), Tracer.Level.INFO);
		}
	}

	/**
	 * Opens the discovery beacon
	 * @param descriptors
	 * @throws OdsException
	 */
	private final void openDiscovery(final List<UtlAddressDescriptor> descriptors) throws OdsException {

		// advertise to cluster
		final String myEntityName = memberNameToEntityName(binding.getMemberName());
		// self is created around the advertised entity, whose address list is the acceptor's
		// connector descriptors. This happens before the cache is opened and before the entity is
		// added. isEntityMyself dereferences self.
		self = new StoreReplicatorMember(this, binding.getMemberName(), discoveryCache.create(
			DISCOVERY_CACHE_ENTITY_TYPE,
			myEntityName,
			descriptors
		));

		// open discovery cache
		try {
			// Flag bit 1 is set only when suppressDiscoveryShutdownHook is configured.
			int flags = 0;
			if(this.suppressDiscoveryShutdownHook) {
				tracer.log(getTracePrefix() + "Suppressing discovery JVM shutdown hook...", Tracer.Level.INFO);
				flags |= 1;
			}
			discoveryCache.open(flags);
		} catch (final EDiscoveryException e) {
			throw new OdsException(e);
		}

		if (tracer.isEnabled(Tracer.Level.INFO)) {
			final StringBuilder sb = new StringBuilder();
			sb.append(getTracePrefix());
			sb.append("Advertising store cluster acceptor '").append(myEntityName).append("' with address ");
			// Only the first advertised address is logged.
			self.getEntity().getAddressDescriptors().get(0).appendShortStringTo(sb);
			tracer.log(sb.toString(), Tracer.Level.INFO);
		}

		tracer.log(getTracePrefix() + "adding myself to discovery cache...", Tracer.Level.VERBOSE);
		// A JVM shutdown during add is logged and does not fail the open.
		try {
			discoveryCache.add(self.getEntity());
		} catch(EDiscoveryJVMShuttingDownException et) {
			tracer.log(getTracePrefix() + "...JVM is shutting down.", Tracer.Level.VERBOSE);
		}
	}

	private final void closeDiscovery() {
		// The field is read and set to null under the cache's monitor. Of two concurrent callers,
		// only the first gets a non-null reference and does the removal and close; the second
		// finds null and does nothing.
		IDiscoveryCache cache = discoveryCache;
		if(cache != null) {
			synchronized(cache) {
				cache = discoveryCache;
				discoveryCache = null;
			}
		}
		if(cache != null) {
			// This member's own entity is removed before the handler is detached and the cache
			// closed. Exceptions signalling a JVM shutdown are ignored at each step.
			if (self != null) {
				try {
					cache.remove(self.getEntity());
				} catch (final EDiscoveryJVMShuttingDownException e) {}
			}
			tracer.log(getTracePrefix() + "removed myself from discovery cache...", Tracer.Level.VERBOSE);

			try {
				cache.removeEventHandler(this);
			} catch (final EDiscoveryJVMShuttingDownException e) {}
			cache.close();
			tracer.log(getTracePrefix() + "closed the discovery cache.", Tracer.Level.VERBOSE);
		}
	}

	private final List<UtlAddressDescriptor> openLinkAcceptor() throws OdsException {
		String localHostAddr;
		try {
			localHostAddr = descriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_LOCALIFADDR);
			// The configured local interface address is preferred. Otherwise the host's address is
			// looked up, and a lookup failure becomes an OdsException.
			if(localHostAddr == null) {
				localHostAddr = UtlNet.getLocalHostAddress();
			}
		} catch (final UnknownHostException e) {
			throw new OdsException("Unable to determine local host's address");
		}

		final String localPort = descriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_LOCALPORT, StoreReplicatorDescriptor.PROP_STORE_REPLICATOR_LOCALPORT_DEFAULT);
		// The link parameters are attached to the acceptor address, so accepted links are opened
		// with the same options.
		final UtlAddressDescriptor acceptorDescriptor = UtlAddressDescriptor.parse("tcp://" + localHostAddr + ":" + localPort, this.linkParams);
		acceptor = new StoreReplicatorLinkAcceptor(this, acceptorDescriptor);
		acceptor.open();
		final Object localPortBoundVal = acceptorDescriptor.props.get(EmxNwLnkProps.Socket.localportbound.toString());
		if (localPortBoundVal != null && localPortBoundVal instanceof Integer) {
			tracer.log(getTracePrefix() + "opened store acceptor '" + acceptorDescriptor.toFullString() + "'...", Tracer.Level.CONFIG);
			final List<UtlAddressDescriptor> connectorDescriptors = new LinkedList<UtlAddressDescriptor>();
			// The advertised descriptor carries only host and bound port, without the link
			// parameters.
			connectorDescriptors.add(UtlAddressDescriptor.parse("tcp://" + localHostAddr + ":" + localPortBoundVal, null));
			return connectorDescriptors;
		} else {
			closeLinkAcceptor();
			throw new OdsException("Failed to determine the port the acceptor is actually bound to");
		}
	}

	private final void closeLinkAcceptor() {
		if (acceptor != null) {
			acceptor.close();
			acceptor = null;
		}
	}

	private final void openEventSequencer() throws Exception {
		sequencer.open();
	}

	private final void closeEventSequencer(final boolean dispatchMemberDownEvents) {
		// Does nothing when the sequencer was never created.
		if (sequencer != null) {
			sequencer.close(dispatchMemberDownEvents);
		}
	}

	private final int getInitMemberCount() {
		// Counts members still in Init. processMemberTableOpenWaitCompletion elects a primary only
		// when this count is zero.
		int initMemberCount = 0;
		final Iterator<StoreReplicatorMember> iterator = members.iterator();
		while(iterator.hasNext()) {
			if(iterator.next().getState() == StoreReplicatorMember.State.Init) {
				initMemberCount++;
			}
		}
		return initMemberCount;
	}

	private final void closeMemberTable(final boolean dispatchMemberDownEvents) {
		if(members != null) {

			tracer.log(getTracePrefix() + "closing member table (count=" + members.size() + ", dispatch member down=" + dispatchMemberDownEvents + ")...", Tracer.Level.VERBOSE);

			// When asked, every member in the table is reported down to the binding before the
			// table is closed; self and primary are then closed.
			if(dispatchMemberDownEvents) {
				final ListIterator<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> iterator = members.fastEntryIterator();
				while(iterator.hasNext()) {
					binding.onMemberDown(iterator.next().getValue());
				}
			}

			members.close();

			if(self != null) {
				self.close();
			}

			if(primary != null) {
				primary.close();
			}
		}
	}

	private final String memberNameToEntityName(final String memberName) {
		// Entity names take the form "<storeName>/<memberName>", so store "orders" and member "m1"
		// give "orders/m1".
		return getStoreName() + "/" + memberName;
	}

	final String entityNameToMemberName(final String entityName) {
		// Takes the text after the last slash, so "orders/m1" yields "m1". The round trip with
		// memberNameToEntityName holds only for member names without a slash.
		return entityName.substring(entityName.lastIndexOf('/') + 1);
	}

	private final boolean isEntityAMemberOfThisStore(final IDiscoveryEntity entity) {
		// Both the type and the "<storeName>/" prefix must match, so members of other stores
		// sharing the same cache are ignored.
		return entity.getType().equals(DISCOVERY_CACHE_ENTITY_TYPE)
			&& entity.getName().startsWith(getStoreName() + "/");
	}

	private final boolean isEntityMyself(final IDiscoveryEntity entity) {
		// Identity comparison with the entity this member advertised.
		return self.getEntity() == entity;
	}

	/**
	 * Dispatches a store notification
	 * @param operation
	 * @param data
	 */
	private final void dispatchOperationNotification(final StoreReplicatorOperation operation, final Object data) {
		// Any Throwable from the handler is logged at WARNING with its stack trace and is not
		// rethrown, so the operation being reported goes on.
		try {
			notificationHandler.onOperation(operation, data);
		} catch (final Throwable e) {
			final StringBuilder sb = new StringBuilder();
			sb.append(
				"Notification handler faulted with error [" + e.toString() + "] "
						+ "with the following stack trace:\n"
			);

			sb.append(UtlThrowable.prepareStackTrace(e));
			tracer.log(getTracePrefix() + sb.toString(), Tracer.Level.WARNING);
		}
	}

	/*---------------------------------------------------------------------------------*
	 *	Cluster methods                                                                *
	 *---------------------------------------------------------------------------------*/

	private final void setPrimary(final StoreReplicatorMember member) {

		// Records the primary and tells the binding of a role change only when the role actually
		// changes: Primary when the new primary is self, Backup otherwise. A member that is
		// already Backup and adopts another primary gets no second event. This method never clears
		// primary; processMemberLost does that directly.
		primary = member;
		tracer.log(getTracePrefix() + "set primary to '" + primary + "'].", Tracer.Level.VERBOSE);

		IStoreBinding.Role role = getRole();
		IStoreBinding.Role newRole = null;
		if(primary == self) {
			if(role != IStoreBinding.Role.Primary) {
				binding.onRoleChange(newRole = IStoreBinding.Role.Primary);
			}
		}
		else {
			if(role != IStoreBinding.Role.Backup) {
				binding.onRoleChange(newRole = IStoreBinding.Role.Backup);
			}
		}
		if(newRole != null) {
			tracer.log(getTracePrefix() + "dispatched role change event [new role='" + newRole + "'].", Tracer.Level.VERBOSE);
		}
	}

	private final void scheduleMemberHandshakeStart(final IStoreMember member) {

		// The handshake is queued on the sequencer rather than started here. If queuing throws,
		// that member is failed and the caller continues.
		tracer.log(getTracePrefix() + "scheduling synchronization handshake with member '" + member.getName() + "'...", Tracer.Level.VERBOSE);

		try {
			sequencer.scheduleMemberHandshakeStartReady(member);
		}
		catch(final Exception e) {
			final StringBuilder sb = new StringBuilder();
			sb.append(getTracePrefix() + "failed to schedule member handshake ready processing for member '" + member.getName() + "' [" + e.toString() + "]...").append("\n");
			sb.append("Stack Trace:").append("\n");
			sb.append(UtlThrowable.prepareStackTrace(e));
			sb.append("Failing member...").append("\n");
			tracer.log(sb.toString(), Tracer.Level.SEVERE);
			member.fail(e);
		}
	}

	private final void doPrimaryElect() {
		// Elects the member whose name sorts first ignoring case, counting self and every member
		// in the table. With self "m2" and members "M3" and "m1", the result is "m1". When self
		// wins, it schedules a handshake with every member.
		tracer.log(getTracePrefix() + "electing primary...", Tracer.Level.VERBOSE);

		StoreReplicatorMember newPrimary = self;
		Iterator<StoreReplicatorMember> iterator = members.iterator();
		while(iterator.hasNext()) {
			final StoreReplicatorMember member = iterator.next();
			if(member.getName().compareToIgnoreCase(newPrimary.getName()) < 0) {
				newPrimary = member;
			}
		}

		setPrimary(newPrimary);
		if(primary == self) {
			tracer.log(getTracePrefix() + "primary is self.", Tracer.Level.VERBOSE);
			// Only a self primary finishes INIT here, waking open with success and moving to
			// NORMAL. A backup stays in INIT until handleInitComplete.
			if(state == State.INIT) {
				tracer.log(getTracePrefix() + "primary elected as self during initialization. completing initialization...", Tracer.Level.VERBOSE);
				initializer.complete(null);
				setState(State.NORMAL);
			}

			if(members.size() > 0) {
				iterator = members.iterator();
				while(iterator.hasNext()) {
					scheduleMemberHandshakeStart(iterator.next());
				}
			}
			else {
				tracer.log(getTracePrefix() + "no members to handshake with.", Tracer.Level.VERBOSE);
			}
		}
		else {
			tracer.log(getTracePrefix() + "primary is not self.", Tracer.Level.VERBOSE);
		}
	}

	private final boolean processRoleInMemberConnect(final StoreReplicatorMember member, final IStoreBinding.Role memberRole) {
		// Reconciles the role the peer reported with this member's role, as read from the binding.
		// It returns false when the peer was rejected and failed, and true otherwise. A primary
		// meeting another primary with failOnMultiplePrimaries set throws OdsFatalException
		// instead of returning.
		final IStoreBinding.Role myRole = getRole();

		// A null peer role means the peer has no role yet and is joining, so it is always
		// accepted.
		if(memberRole == null) {
			tracer.log(getTracePrefix() + "member is joining my cluster (myRole=" + myRole + "). all is good.", Tracer.Level.VERBOSE);
		}
		else if(memberRole == IStoreBinding.Role.Backup) {
			// A backup that already belongs to some cluster cannot join once this member holds a
			// role, since both already belong to separate clusters.
			if(myRole != null) {
				tracer.log(getTracePrefix() + "a backup member of a partitioned cluster is connecting to me (myRole=" + myRole + "). rejecting connection...", Tracer.Level.WARNING);
				member.fail(new Exception("newly connected member is a member (backup) of a partitioned cluster"));
				return false;
			}
		}
		else {
			if(myRole != null) {
				switch(myRole) {
				case Backup:
					tracer.log(getTracePrefix() + "a primary member of a partitioned cluster is connecting to me (myRole=" + myRole + "). rejecting connection...", Tracer.Level.WARNING);
					member.fail(new Exception("newly connected member is a member (primary) of a partitioned cluster"));
					break;
				case Primary:
					if(failOnMultiplePrimaries) {
						throw new OdsFatalException("multiple cluster primaries");
					}
					else {
						tracer.log(getTracePrefix() + "a primary member of a partitioned cluster is connecting to me (myRole=" + myRole + "). rejecting connection (per multiple primary configuration policy)...", Tracer.Level.WARNING);
						member.fail(new Exception("newly connected member is a member (primary) of a partitioned cluster"));
					}
					break;
				default:
					throw new IllegalStateException("unknown role '" + myRole + "'");
				}
				return false;
			}
			else {
				// A primary peer meeting a member with no role becomes this member's primary,
				// which switches the role to Backup through setPrimary.
				setPrimary(member);
			}
		}

		// Only the primary starts handshakes; a backup waits for the primary's hello.
		if(primary == self) {
			scheduleMemberHandshakeStart(member);
		}

		return true;
	}

	private final void close(final boolean dispatchMemberDownEvents) {
		// Teardown runs in this order: stats; discovery, which detaches this handler from the
		// cache; the acceptor, which stops new inbound links; then the sequencer. The sequencer is
		// told whether to dispatch member-down events.
		if(stats != null) {
			stats.close();
		}

		closeDiscovery();

		closeLinkAcceptor();

		closeEventSequencer(dispatchMemberDownEvents);
	}

	/*---------------------------------------------------------------------------------*
	 *	Accessors                                                                      *
	 *---------------------------------------------------------------------------------*/

	final String getTracePrefix() {
		return binding.getTracePrefix("R");
	}

	final StoreReplicatorDescriptor getDescriptor() {
		return descriptor;
	}

	final String getStoreName() {
		// The store name property, falling back to the descriptor's name. Every entity name and
		// membership check is built from this value.
		return descriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_NAME, descriptor.getName());
	}

	final String getMemberName() {
		return binding.getMemberName();
	}

	final short getMemberElectionPriority() {
		return this.memberElectionPriority;
	}

	final IStoreBinding.Role getRole() {
		return binding.getRole();
	}

	final State getState() {
		return state;
	}

	final StoreReplicatorMember getPrimary() {
		return primary;
	}

	final StoreBindingImpl getBinding() {
		return binding;
	}

	final StoreReplicatorEventSequencer getEventSequencer() {
		return sequencer;
	}

	final StoreReplicatorOutboundCommitQueue getOutboundCommitQueue() {
		return outboundCommits;
	}

	/*---------------------------------------------------------------------------------*
	 *	Sequencer Event Processors                                                     *
	 *---------------------------------------------------------------------------------*/

	final void handleEntityUp(final IDiscoveryEntity entity) {

		// With checked on, this handler must run on the sequencer's inbound dispatcher thread; the
		// same assertion guards the other handlers that change shared state.
		if(
			checked && sequencer.getInboundDispatcherThread() != Thread.currentThread()
		) {
			throw new InternalError("'HandleEntityUp' dispatched by a thread different from the sequencer dispatcher thread.");
		}

		if(state == State.CLOSED) {
			throw new InternalError("received 'HandleEntityUp' for processing in '" + state + "' state!");
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleEntityUp (" + state + ") {" + entity.hashCode() + ", " + entity.getType() + ", " + entity.getName() + "}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:

			// This member's own entity is skipped. Any other entity of this store is reported to
			// the binding through onMemberFound, and other stores' entities are ignored.
			if(isEntityAMemberOfThisStore(entity)) {

				tracer.log(getTracePrefix() + "entity is a member of this store.", Tracer.Level.VERBOSE);

				if(!isEntityMyself(entity)) {
					binding.onMemberFound(entity);
				}
				else {
					tracer.log(getTracePrefix() + "entity is myself. nothing to be done.", Tracer.Level.VERBOSE);
				}
			}
			else {
				tracer.log(getTracePrefix() + "entity is not member of this store. nothing to be done.", Tracer.Level.VERBOSE);
			}
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	final void handleMemberTableOpenWaitCompletion() {

		if(
			checked && sequencer.getInboundDispatcherThread() != Thread.currentThread()
		) {
			throw new InternalError("'HandleMemberTableOpenWaitCompletion' dispatched by a thread different from the sequencer dispatcher thread.");
		}

		if(state == State.CLOSED) {
			throw new InternalError("received 'HandleMemberTableOpenWaitCompletion' for processing in '" + state + "' state!");
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleMemberTableOpenWaitCompletion (" + state + ") {}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
			// Only INIT forwards the wait timer to the binding; once NORMAL, initialization is
			// over and the timer has nothing to do.
			binding.onMemberTableOpenWaitCompletion();
			break;
		case NORMAL:
			tracer.log(getTracePrefix() + "store binding initialization already complete. Ignoring...", Tracer.Level.VERBOSE);
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	final void handleMemberHandshakeStartReady(final IStoreMember member) {

		if(
			checked && sequencer.getInboundDispatcherThread() != Thread.currentThread()
		) {
			throw new InternalError("'HandleMemberHandshakeStartReady' dispatched by a thread different from the sequencer dispatcher thread.");
		}

		if(state == State.CLOSED) {
			throw new InternalError("received 'HandleMemberHandshakeStartReady' for processing in '" + state + "' state!");
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleMemberHandshakeStartReady (" + state + ") {" + member.getName() + "}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:
			// Forwarded to the binding in INIT and NORMAL; a failed replicator ignores it.
			binding.onMemberHandshakeStartReady(member);
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	final void handleMemberInitReady(final IStoreMember member) {

		if(
			checked && sequencer.getInboundDispatcherThread() != Thread.currentThread()
		) {
			throw new InternalError("'HandleMemberInitReady' dispatched by a thread different from the sequencer dispatcher thread.");
		}

		if(state == State.CLOSED) {
			throw new InternalError("received 'HandleMemberInitReady' for processing in '" + state + "' state!");
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleMemberInitReady (" + state + ") {" + member.getName() + "}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:
			// Forwarded to the binding in INIT and NORMAL; a failed replicator ignores it.
			binding.onMemberInitReady(member);
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	final void handleEntityDown(final IDiscoveryEntity entity, final String calledFrom) {

		if(
			checked && sequencer.getInboundDispatcherThread() != Thread.currentThread()
		) {
			throw new InternalError("'HandleEntityDown' dispatched by a thread different from the sequencer dispatcher thread.");
		}

		if(state == State.CLOSED) {
			throw new InternalError("received 'HandleEntityDown' for processing in '" + state + "' state!");
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleEntityDown (" + state + ") {" + entity.hashCode() + ", " + entity.getType() + ", " + entity.getName() + ", " + calledFrom + "}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:

			// Forwarded to the binding as a lost member without checking the member table.
			if(isEntityAMemberOfThisStore(entity)) {

				tracer.log(getTracePrefix() + "entity is a member of this store. scheduling for processing...", Tracer.Level.VERBOSE);
				binding.onMemberLost(entity);
			}
			else {
				tracer.log(getTracePrefix() + "entity is not member of this store. nothing to be done.", Tracer.Level.VERBOSE);
			}

			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	final void handleLinkAccept(final EmxNwLnk link) throws Exception {

		// Unlike the other handlers, every Exception here is handled locally. This includes the
		// FAILED and unexpected states, which throw on purpose. Each is logged and the accepted
		// link is closed. The CLOSED check throws an Error, which the catch does not stop.
		try {
			if(state == State.CLOSED) {
				throw new InternalError("received 'HandleLinkAccept' for processing in '" + state + "' state!");
			}

			if(instructionTracer.verbose) {
				instructionTracer.log(getTracePrefix() + "(E) HandleLinkAccept (" + state + ") {" + link + "}.", Tracer.Level.VERBOSE);
			}

			switch(state) {
			case FAILED:
				throw new Exception("store binding has failed");
			case INIT:
			case NORMAL:
				// An accepted link becomes a member with no name and no entity yet.
				// processMemberConnectRequest sets both and adds it to the table once the peer
				// names itself.
				final StoreReplicatorMember member = new StoreReplicatorMember(this, null, null);
				member.setLink(link, linkParams);
				break;
			default:
				throw new Exception("store state=" + state);
			}
		}
		catch (final Exception e) {
			tracer.log(getTracePrefix() + "failure in processing accepted link [" + e.toString() + "]. Closing link...", Tracer.Level.WARNING);
			try {
				link.close();
			}
			catch (EEmxException e1) {
				tracer.log(getTracePrefix() + "failue in close link after accept processing failed [" + e1.toString() + "].", Tracer.Level.WARNING);
			}
		}
	}

	final void handleMemberConnectRequest(final StoreReplicatorMember member, final PktPacket packet) throws Exception {

		if(state == State.CLOSED) {
			throw new InternalError("received 'HandleMemberConnectRequest' for processing in '" + state + "' state!");
		}

		final PktBodyOdsMemberConnectRequest memberConnectRequest = (PktBodyOdsMemberConnectRequest)packet.getBody();
		final String memberName = memberConnectRequest.getMemberName();
		// The wire role is mapped by enum constant name. A name that IStoreBinding.Role lacks
		// makes valueOf throw IllegalArgumentException.
		final IStoreBinding.Role role = memberConnectRequest.getRole() == null ? null : IStoreBinding.Role.valueOf(memberConnectRequest.getRole().toString());

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleMemberConnectRequest (" + state + ") {" + memberName + ", " + role + "}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			// In FAILED this throws rather than ignoring, so the caller sees the connect request
			// refused.
			throw new Exception("store binding has failed");
		case INIT:
		case NORMAL:
			binding.onMemberConnectRequest(member, memberName, role);
			break;
		default:
			throw new Exception("store binding state=" + state);
		}
	}

	final void handleMemberConnectReply(final StoreReplicatorMember source, final PktPacket packet) {

		if(state == State.CLOSED) {
			throw new InternalError("received 'HandleMemberConnectReply' for processing in '" + state + "' state!");
		}

		final PktBodyOdsMemberConnectReply memberConnectReply = (PktBodyOdsMemberConnectReply)packet.getBody();
		final String memberName = memberConnectReply.getMemberName();
		// The same role mapping as in handleMemberConnectRequest; a null wire role stays null.
		final IStoreBinding.Role role = memberConnectReply.getRole() == null ? null : IStoreBinding.Role.valueOf(memberConnectReply.getRole().toString());

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleMemberConnectReply (" + state + ") {" + source + ", " + memberName + ", " + role + "}", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:
			// Only the role is passed on; the member name from the reply is used for tracing only.
			binding.onMemberConnectReply(source, role);
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	final void handleInitStart(final StoreReplicatorMember source, final PktPacket packet) {

		// Init packets are legal only before this member reaches NORMAL.
		if(state == State.NORMAL || state == State.CLOSED) {
			throw new InternalError("received 'HandleInitStart' for processing in '" + state + "' state!");
		}

		final PktSubheaderODS subheaderODS = packet.getHeader().getODSSubheader();
		// A packet without an ODS subheader fails the member that sent it, not the replicator.
		if(subheaderODS == null) {
			tracer.log(getTracePrefix() + "received a corrupt inbound init start packet from '" + source + "' (no ODS subheader). Discarding...", Tracer.Level.WARNING);
			source.fail(new Exception("corrupt inbound init start packet (no ODS subheader)"));
			return;
		}

		IOElasticBuffer persisterMetadata;
		int persisterMetadataOffset;
		int persisterMetadataLength;
		// Without persister metadata, the binding receives a null buffer and offset 0. The length
		// is used only for tracing.
		if(subheaderODS.hasPersisterMetadata()) {
			persisterMetadata = subheaderODS.getBuffer();
			persisterMetadataOffset = subheaderODS.getPersisterMetadataOffset();
			persisterMetadataLength = subheaderODS.getPersisterMetadataLength();
		}
		else {
			persisterMetadata = null;
			persisterMetadataOffset = 0;
			persisterMetadataLength = 0;
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleInitStart (" + state + ") {" + source + ", " + persisterMetadataLength + "}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
			// With checked on, init traffic must come from the elected primary.
			if(checked && source != primary) {
				throw new InternalError("received init start from a backup (primary='" + primary + "', source='" + source + "')!");
			}
			stats.numPacketsReceived++;
			binding.onInitStart(source, persisterMetadata, persisterMetadataOffset);
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	final void handleInitEntry(final StoreReplicatorMember source, final PktPacket packet) {

		if(state == State.NORMAL || state == State.CLOSED) {
			throw new InternalError("received 'HandleInitEntry' for processing in '" + state + "' state!");
		}

		final PktSubheaderODS subheaderODS = packet.getHeader().getODSSubheader();
		if(subheaderODS == null) {
			tracer.log(getTracePrefix() + "received a corrupt inbound init entry packet from '" + source + "' (no ODS subheader). Discarding...", Tracer.Level.WARNING);
			source.fail(new Exception("corrupt inbound init entry packet (no ODS subheader)"));
			return;
		}

		// The shared entry is decoded before the state switch so the trace can show commitEnd.
		// fin() in the finally block releases it on every path, including the ignored FAILED case.
		inboundCommitEntry.init(packet);

		if(instructionTracer.debug) {
			instructionTracer.log(getTracePrefix() + "(E) HandleInitEntry (" + state + ") {" + source + ", " + inboundCommitEntry.commitEnd + "}.", Tracer.Level.DEBUG);
		}

		try
		{
			switch(state) {
			case FAILED:
				if(tracer.debug) {
					tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.DEBUG);
				}
				break;
			case INIT:
				if(checked && source != primary) {
					throw new InternalError("received init entry from a backup (primary='" + primary + "', source='" + source + "')!");
				}
				stats.numPacketsReceived++;
				if(tracer.debug) {
					tracer.log(getTracePrefix() + "entry is an object " + inboundCommitEntry.operation.toString().toUpperCase() + " (objectId=" + inboundCommitEntry.oid + ").", Tracer.Level.DEBUG);
				}
				binding.onInitEntry(inboundCommitEntry);
				break;
			default:
				if(tracer.debug) {
					tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.DEBUG);
				}
				break;
			}
		}
		finally {
			inboundCommitEntry.fin();
		}
	}

	final void handleInitComplete(final StoreReplicatorMember source, final PktPacket packet) {

		if(state == State.NORMAL || state == State.CLOSED) {
			throw new InternalError("received 'HandleInitComplete' for processing in '" + state + "' state!");
		}

		final PktBodyOdsBackupInitEnd body = (PktBodyOdsBackupInitEnd)packet.getBody();
		final long transactionId = body.getTransactionId();

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleInitComplete (" + state + ") {" + source + ", " + transactionId + "}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
			if(checked && source != primary) {
				throw new InternalError("received init complete from a backup (primary='" + primary + "', source='" + source + "')!");
			}
			stats.numPacketsReceived++;
			binding.onInitComplete(source, transactionId);
			// After the binding has applied the initial state, open is woken with success and the
			// state becomes NORMAL. From then on handleCommitEntry accepts traffic.
			initializer.complete(null);
			setState(State.NORMAL);
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	final void handleCommitEntry(final StoreReplicatorMember source, final PktPacket packet, final long postWireTs) {

		// Commit traffic in INIT is an internal error, because a backup must finish initialization
		// first.
		if(state == State.INIT || state == State.CLOSED) {
			throw new InternalError("received 'HandleCommitEntry' for processing in '" + state + "' state!");
		}

		final long preWireTs = packet.getHeader().getPreWireTs();

		final PktSubheaderODS subheaderODS = packet.getHeader().getODSSubheader();
		if(subheaderODS == null) {
			tracer.log(getTracePrefix() + "received a corrupt inbound commit entry packet from '" + source + "' (no ODS subheader). Discarding...", Tracer.Level.WARNING);
			source.fail(new Exception("corrupt inbound commit entry packet (no ODS subheader)"));
			return;
		}

		final boolean commitAckRequired = subheaderODS.getFlagCommitAckRequired();
		inboundCommitEntry.init(packet);

		if(instructionTracer.debug) {
			instructionTracer.log(getTracePrefix() + "(E) HandleCommitEntry (" + state + ") {" + source + ", " + inboundCommitEntry.commitStart + ", " + inboundCommitEntry.commitEnd + ", " + commitAckRequired + "}.", Tracer.Level.DEBUG);
		}

		try
		{
			switch(state) {
			case FAILED:
				if(tracer.debug) {
					tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.DEBUG);
				}
				break;
			case NORMAL:
				if(checked && source != primary) {
					throw new InternalError("received commit entry from a backup (primary='" + primary + "', source='" + source + "')!");
				}
				stats.numPacketsReceived++;
				// numCommitsReceived counts only the last entry of each commit; every entry adds
				// to numPacketsReceived.
				if(inboundCommitEntry.commitEnd) {
					stats.numCommitsReceived++;
				}
				if(tracer.debug) {
					tracer.log(getTracePrefix() + "entry is an object " + inboundCommitEntry.operation.toString().toUpperCase() + " (objectId=" + inboundCommitEntry.oid + ").", Tracer.Level.DEBUG);
				}

				// Each entry contributes its wire time. On the commit's last entry the mean is
				// computed and sent back in the ack.
				oneWayWireLatencyCalculator.add(postWireTs - preWireTs);
				final long postProcTs = binding.onCommitEntry(StoreBindingImpl.StoreCommitEntrySource.Replicator, inboundCommitEntry, commitAckRequired, postWireTs);

				if(inboundCommitEntry.commitEnd) {
					final long meanCommitEntryWireTime = oneWayWireLatencyCalculator.compute();
					// An ack is sent only on the last entry, and only when the primary flagged the
					// commit as needing one. A send failure fails that member, not this
					// replicator.
					if(commitAckRequired) {
						try {
							if(tracer.debug) {
								tracer.log(getTracePrefix() + "ack required. Sending ack...", Tracer.Level.DEBUG);
							}
							final long ackPreWireTs = source.sendCommitAck(inboundCommitEntry.transactionId, meanCommitEntryWireTime);
							stats.numCommitAcksSent++;
							// When leg latencies are recorded and both timestamps are positive,
							// the gap from processing done to ack on wire goes into
							// binding.stats.s2w. For example, 1500 - 1200 = 300.
							if(binding.recordLegLatencies && postProcTs > 0 && ackPreWireTs > 0) {
								binding.stats.s2w.add(ackPreWireTs - postProcTs);
							}
						}
						catch (EStoreReplicatorMemberLinkException e) {
							tracer.log(getTracePrefix() + "failure in sending commit ack [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + source.getName() + "'. failing member...", Tracer.Level.SEVERE);
							source.fail(e);
						}
					}
					else if(tracer.debug) {
						tracer.log(getTracePrefix() + "ack not solicited.", Tracer.Level.DEBUG);
					}
				}

				break;
			default:
				if(tracer.debug) {
					tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.DEBUG);
				}
				break;
			}
		}
		finally {
			inboundCommitEntry.fin();
		}
	}

	final void handleCommitAck(final StoreReplicatorMember source, final PktPacket packet, final long postWireTs) {

		if(state == State.INIT || state == State.CLOSED) {
			throw new InternalError("received 'HandleCommitAck' for processing in '" + state + "' state!");
		}

		final long preWireTs = packet.getHeader().getPreWireTs();

		final PktBodyOdsCommitAck commitAck = (PktBodyOdsCommitAck)packet.getBody();
		final long transactionId = commitAck.getTransactionId();
		final long meanCommitEntryWireTime = commitAck.getMeanCommitEntryWireTime();

		if(instructionTracer.debug) {
			instructionTracer.log(getTracePrefix() + "(E) HandleCommitAck (" + state + ") {" + source + ", " + transactionId + "}.", Tracer.Level.DEBUG);
		}

		switch(state) {
		case FAILED:
			if(tracer.debug) {
				tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.DEBUG);
			}
			break;
		case NORMAL:
			// The ack is counted before the lookup, so acks for unknown transactions are counted
			// too.
			stats.numCommitAcksReceived++;
			// The waiting commit is found by transaction id and this member's ack is recorded.
			// When isComplete reports true, the entry is removed and the binding gets the receive
			// time, the ack's wire time (postWireTs - preWireTs) and the backup's mean entry wire
			// time. An ack whose id is no longer pending is logged and dropped.
			final StoreCommitCompletionStatus completionStatus = outboundCommits.get(transactionId);
			if(completionStatus != null) {
				completionStatus.setReplicationStatus(source, null);
				if(completionStatus.isComplete()) {
					if(tracer.debug) {
						tracer.log(getTracePrefix() + "transaction #" + transactionId + " is complete. Dispatching commit complete event...", Tracer.Level.DEBUG);
					}
					outboundCommits.remove(transactionId);
					binding.onCommitComplete(completionStatus, postWireTs, postWireTs - preWireTs, meanCommitEntryWireTime);
				}
				else if(tracer.debug) {
					tracer.log(getTracePrefix() + "transaction #" + transactionId + " is not yet complete.", Tracer.Level.DEBUG);
				}
			}
			else {
				tracer.log(getTracePrefix() + "failed to find commit context for inbound commit ack (" + "ACK source=" + source + ", transaction #=" + transactionId + "). Ignoring...", Tracer.Level.WARNING);
			}
			break;
		default:
			if(tracer.debug) {
				tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.DEBUG);
			}
			break;
		}
	}

	final void handlePrimaryHello(final StoreReplicatorMember source, final PktPacket packet) {

		if(state == State.CLOSED) {
			throw new InternalError("received 'HandlePrimaryHello' for processing in '" + state + "' state!");
		}

		final PktBodyOdsPrimaryHello primaryHello = (PktBodyOdsPrimaryHello)packet.getBody();
		final long lastCommittedTransactionId = primaryHello.getLastCommittedTransactionId();

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandlePrimaryHello (" + state + ") {" + source + ", " + lastCommittedTransactionId + "}", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:
			// Forwarded to the binding in INIT and NORMAL; a failed replicator ignores it.
			binding.onMemberHandshakePrimaryHello(source, lastCommittedTransactionId);
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	final void handleBackupHello(final StoreReplicatorMember source, final PktPacket packet) {

		if(state == State.CLOSED) {
			throw new InternalError("received 'HandleBackupHello' for processing in '" + state + "' state!");
		}

		final PktBodyOdsBackupHello backupHello = (PktBodyOdsBackupHello)packet.getBody();
		final long lastCommittedTransactionId = backupHello.getLastCommittedTransactionId();

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleBackupHello (" + state + ") {" + source + ", " + lastCommittedTransactionId + "}", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:
			// Forwarded to the binding in INIT and NORMAL; a failed replicator ignores it.
			binding.onMemberHandshakeBackupHello(source, lastCommittedTransactionId);
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	final void handleFailure(final Exception e) {

		if(
			checked && sequencer.getInboundDispatcherThread() != Thread.currentThread()
		) {
			throw new InternalError("'HandleFailure' dispatched by a thread different from the sequencer dispatcher thread.");
		}

		if(state == State.CLOSED) {
			throw new InternalError("received 'HandleFailure' for processing in '" + state + "' state!");
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleFailure (" + state + ") {" + e + "}", Tracer.Level.VERBOSE);
		}

		// In INIT the error goes to the waiting open, which then closes and throws it. The state
		// becomes FAILED, after which the handle* and process* methods ignore or refuse work.
		if(state == State.INIT) {
			initializer.complete(e);
			setState(State.FAILED);
		}
		else if(state == State.NORMAL) {
			// In NORMAL, every pending outbound commit is completed with this error and reported
			// before the state turns FAILED and the binding is told.
			final Iterator<StoreCommitCompletionStatus> iterator = outboundCommits.completeAndClear(e).iterator();
			while(iterator.hasNext()) {
				binding.onCommitComplete(iterator.next());
			}
			setState(State.FAILED);
			binding.onFail(e);
		}
		else {
			switch(state) {
			case FAILED:
				tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
				break;
			default:
				tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
				break;
			}
		}
	}

	final void handleClose(final boolean dispatchMemberDownEvents) {

		if(
			checked && sequencer.getInboundDispatcherThread() != Thread.currentThread()
		) {
			throw new InternalError("'HandleClose' dispatched by a thread different from the sequencer dispatcher thread.");
		}

		if(state == State.CLOSED) {
			throw new InternalError("received 'HandleClose' for processing in '" + state + "' state!");
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(E) HandleClose (" + state + ") {" + dispatchMemberDownEvents + "}", Tracer.Level.VERBOSE);
		}

		// Any live state closes the member table and becomes CLOSED. A second call fails the
		// CLOSED check above.
		switch(state) {
		case FAILED:
		case INIT:
		case NORMAL:
			closeMemberTable(dispatchMemberDownEvents);
			setState(State.CLOSED);
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	/*---------------------------------------------------------------------------------*
	 *	API methods                                                                    *
	 *---------------------------------------------------------------------------------*/

	/**
	 * Gets the stats provider
	 * @return the stats provider
	 */
	final StoreReplicatorStats getStats() {
		return stats;
	}

	/**
	 * Gets the replicator member representing this store member.
	 * @return the replicator member representing this store member.
	 */
	final StoreReplicatorMember getMember() {
		return self;
	}

	/**
	 * Opens this replicator
	 * @throws OdsException
	 */
	final void open() throws OdsException {

		try {

			// open is one-shot: only a replicator that was never opened, with a null state, is
			// accepted.
			if(this.state != null) {
				throw new IllegalStateException("illegal state '" + this.state + "'");
			}

			// create stats provider
			this.stats = new StoreReplicatorStats(this, binding.getMemberName(), "nv.ods.replicator.stats.interval");

			// create sequencer
			this.sequencer = new StoreReplicatorEventSequencer(this);

			// notify open
			if(notificationHandler != null) {
				dispatchOperationNotification(StoreReplicatorOperation.Open,null);
			}

			// INIT is set before anything that can deliver events has started.
			setState(State.INIT);

			if(instructionTracer.verbose) {
				instructionTracer.log(getTracePrefix() + "(A) Open (" + state + ")", Tracer.Level.VERBOSE);
			}

			try {

				// The order matters. The sequencer must run before discovery events can be queued.
				// The cache must exist before the acceptor, so that flushtimeout is in linkParams.
				// The acceptor's bound port must be known before this member is advertised.
				openEventSequencer();

				createDiscovery();

				List<UtlAddressDescriptor> connectorDescriptors = openLinkAcceptor();

				openDiscovery(connectorDescriptors);

				tracer.log(getTracePrefix() + "waiting for member initialization to complete (interval=" + initWaitTime + "ms)...", Tracer.Level.VERBOSE);
				// Queues the first member-table check after initWaitTime ms. It reaches the
				// binding through handleMemberTableOpenWaitCompletion, and
				// processMemberTableOpenWaitCompletion then elects or reschedules.
				sequencer.scheduleMemberTableOpenWaitCompletion(initWaitTime);

				Exception status = null;
				try {
					// Blocks the opening thread until doPrimaryElect, handleInitComplete,
					// handleFailure or processMemberLost completes the initializer.
					status = initializer.waitForCompletion();
				}
				finally {
					try {
						// A still-pending check is cancelled while the sequencer is open. An error
						// while cancelling is thrown only when initialization succeeded, so it
						// never hides the failure that ended initialization.
						if(sequencer.getState() == StoreReplicatorEventSequencer.State.Open) {
							sequencer.unscheduleMemberTableOpenWaitCompletion();
						}
					}
					catch(final Exception e) {
						if(status == null) {
							throw e;
						}
					}
				}

				if(instructionTracer.verbose) {
					instructionTracer.log(getTracePrefix() + "(A) Open (continued...) (" + state + ")", Tracer.Level.VERBOSE);
				}

				if(status != null) {
					throw status;
				}

				tracer.log(getTracePrefix() + "initialization successfully completed (primary is '" + (primary == self ? "self" : primary) + "').", Tracer.Level.VERBOSE);
				tracer.log(getTracePrefix() + "store successfully opened.", Tracer.Level.VERBOSE);
			}
			catch (final Exception e) {
				try {
					// Any failure after INIT tears down with member-down events. An error during
					// teardown is only logged, so the caller receives the original error.
					close(true);
				}
				catch(final Exception e1) {
					tracer.log(getTracePrefix() + "failure while closing binding on open failure [open exception=" + e.toString() + ", close exception=" + e1.toString() + "]", Tracer.Level.WARNING);
				}
				throw e instanceof OdsException ? (OdsException)e : new OdsException(e);
			}
		}
		catch (final Throwable e) {
			// Anything thrown, including the state check and failures creating stats or the
			// sequencer, leaves as an OdsException.
			throw e instanceof OdsException ? (OdsException)e : new OdsException(e);
		}
	}

	/**
	 * Processes a discovered replication member
	 * @param entity
	 */
	final void processMemberFound(final IDiscoveryEntity entity) {

		if(state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberFound' for processing in '" + state + "' state!");
		}

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberFound, entity);
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) ProcessMemberFound (" + state + ") {" + entity.hashCode() + ", " + entity.getType() + "', " + entity.getName() + ", " + entity.getAddressDescriptors().get(0).toFullString() + "}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:

			// An entity already in the table is ignored. Otherwise only the side whose name sorts
			// higher dials (see shouldConnectToMember), and the other side waits for the inbound
			// link.
			if(members.get(entity) == null) {

				if(shouldConnectToMember(entity)) {
					tracer.log(getTracePrefix() + "added entity as member '" + entityNameToMemberName(entity.getName()) + "'.", Tracer.Level.VERBOSE);
					final StoreReplicatorMember member = new StoreReplicatorMember(this, entityNameToMemberName(entity.getName()), entity);
					// The member is put in the table and reported up before its link exists. A
					// failure in any step below is undone through processMemberLost, which closes
					// the member, removes it from the table and the cache, and reports it down.
					members.put(entity, member);
					binding.onMemberUp(member);

					EmxNwLnk link = null;
					try {
						UtlAddressDescriptor connectDescriptor = entity.getAddressDescriptors().get(0);
						// The entity's first address is parsed again with linkParams applied, so
						// outbound links get the same options as accepted ones.
						connectDescriptor = UtlAddressDescriptor.parse(connectDescriptor.toShortString(), linkParams);
						tracer.log(getTracePrefix() + "connecting to store member " + entityNameToMemberName(entity.getName()) + " using '" + connectDescriptor.toFullString() + "'", Tracer.Level.INFO);
						link = connectToMember(connectDescriptor.toFullString());
					}
					catch (final Exception e) {
						tracer.log(getTracePrefix() + "failure in connecting to store member [" + e.toString() + "].", Tracer.Level.SEVERE);
						processMemberLost(entity);
						return;
					}

					try {
						tracer.log(getTracePrefix() + "attaching established link to member...", Tracer.Level.VERBOSE);
						member.setLink(link, linkParams);
					}
					catch (final Exception e) {
						tracer.log(getTracePrefix() + "failure in attaching link to member [" + e.toString() + "].", Tracer.Level.SEVERE);
						try {
							// The link exists but is not attached to the member, so it is closed
							// here, since closing the member in processMemberLost would not reach
							// it.
							link.close();
						}
						catch (final Exception e1) {
							tracer.log(getTracePrefix() + "failure in closing link after failure to attach to member [" + e1.toString() + "].", Tracer.Level.WARNING);
						}
						processMemberLost(entity);
						return;
					}

					try {
						tracer.log(getTracePrefix() + "opening member...", Tracer.Level.VERBOSE);
						// The dialling side passes true here; the accepting side in
						// processMemberConnectRequest passes false.
						member.open(true);
					}
					catch (final Exception e) {
						tracer.log(getTracePrefix() + "failure in opening member [" + e.toString() + "].", Tracer.Level.SEVERE);
						processMemberLost(entity);
						return;
					}
				}
				else {
					tracer.log(getTracePrefix() + "member will connect to me. nothing else to be done.", Tracer.Level.VERBOSE);
				}
			}
			else {
				tracer.log(getTracePrefix() + "member already in table. nothing to be done.", Tracer.Level.VERBOSE);
			}
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	/**
	 * Processes an inbound replication member connect request
	 * @param storeMember
	 * @param memberName
	 * @param memberRole
	 */
	final void processMemberConnectRequest(final IStoreMember storeMember, final String memberName, final IStoreBinding.Role memberRole) {

		if(state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberConnectRequest' for processing in '" + state + "' state!");
		}

		final StoreReplicatorMember member = (StoreReplicatorMember)storeMember;
		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberConnectRequest, memberName);
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) ProcessMemberConnectRequest (" + state + ") {" + memberName + ", " + memberRole + "'}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:
			tracer.log(getTracePrefix() + "finding member entity....", Tracer.Level.VERBOSE);
			// The connecting peer must already be visible in discovery under
			// "<store>/<memberName>". If it is not, the inbound member is closed instead of
			// joined.
			final IDiscoveryEntity entity = discoveryCache.get(
				DISCOVERY_CACHE_ENTITY_TYPE,
				memberNameToEntityName(memberName)
			);
			if(entity != null) {

				// With checked on, a connect from a member this side should have dialled means
				// both sides dialled, which is an internal error.
				if(
					checked && shouldConnectToMember(entity)
				) {
					throw new InternalError("received a member connect from a member (name='" + memberName + "') whom we should be connecting to!");
				}

				member.setName(entityNameToMemberName(entity.getName()));
				member.setEntity(entity);

				tracer.log(getTracePrefix() + "adding to member table as member '" + entityNameToMemberName(entity.getName()) + "'...", Tracer.Level.VERBOSE);
				// The member is keyed by its discovery entity, the same key that
				// processMemberFound and processMemberLost use.
				members.put(entity, member);

				// A member created for an accepted link must still be in Init when it joins the
				// table.
				if(member.getState() != StoreReplicatorMember.State.Init) {
					throw new InternalError("member '" + member + "' state in member connect processing is not in Init state (state=" + member.getState() + ")!");
				}

				binding.onMemberUp(member);
				tracer.log(getTracePrefix() + "opening member...", Tracer.Level.VERBOSE);
				try {
					member.open(false);
				}
				catch (final Exception e) {
					tracer.log(getTracePrefix() + "failure in opening member [" + e.toString() + "].", Tracer.Level.SEVERE);
					processMemberLost(entity);
					return;
				}

				// Role reconciliation runs after the member is open. If the peer is rejected, it
				// has already been failed there, so the result is not needed.
				processRoleInMemberConnect(member, memberRole);
			}
			else {
				tracer.log(getTracePrefix() + "failure in processing member connect [connecting member discovery entity not found]. closing member...", Tracer.Level.WARNING);
				member.close();
			}
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	/**
	 * Processes an outbound replication member connect ack
	 * @param member
	 * @param memberRole
	 */
	final void processMemberConnectReply(final IStoreMember member, final IStoreBinding.Role memberRole) {

		if(state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberConnectReply' for processing in '" + state + "' state!");
		}

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberConnectReply, member);
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) ProcessMemberConnectReply (" + state + ") {" + member + ", " + memberRole + "}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:

			// setOpen runs only when the peer's role was accepted; a rejected member has already
			// been failed.
			if(processRoleInMemberConnect((StoreReplicatorMember)member, memberRole)) {
				((StoreReplicatorMember)member).setOpen();
			}
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	/**
	 * Starts a member handshake with a new member
	 * @param member
	 */
	final void startMemberHandshake(final IStoreMember member) {
		if(state == State.CLOSED) {
			throw new InternalError("received 'StartMemberHandshake' for processing in '" + state + "' state!");
		}

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.StartMemberHandshake, member);
		}
		final StoreReplicatorMember dest = (StoreReplicatorMember)member;

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) StartMemberHandshake (" + state + ") {" + member + "}.", Tracer.Level.VERBOSE);
		}

		try
		{
			switch(state) {
			case FAILED:
				tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
				break;
			case INIT:
			case NORMAL:
				// The primary hello carries this member's last committed transaction id. A link
				// send failure fails only that member.
				dest.sendPrimaryHello(binding.getLastCommittedTransactionId());
				break;
			default:
				tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
				break;
			}
		}
		catch (EStoreReplicatorMemberLinkException e) {
			tracer.log(getTracePrefix() + "failure in sending primary hello [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + dest.getName() + "'. failing member...", Tracer.Level.SEVERE);
			dest.fail(e);
		}
	}

	/**
	 * Processes a handshake primary hello from the primary
	 * @param member
	 * @param lastCommittedTransactionId
	 */
	final void processMemberHandshakePrimaryHello(final IStoreMember member, final long lastCommittedTransactionId) {

		if(state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberHandshakePrimaryHello' for processing in '" + state + "' state!");
		}

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberHandshakePrimaryHello, member);
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) ProcessMemberHandshakePrimaryHello (" + state + ") {" + member + ", " + lastCommittedTransactionId + "}", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:

			// sanity check
			final StoreReplicatorMember source = (StoreReplicatorMember)member;
			// A hello from any member other than the known primary is fatal. With no primary yet,
			// the sender is adopted, which also switches this member's role to Backup through
			// setPrimary.
			if(primary != null && primary != source) {
				throw new OdsFatalException("received primary hello from wrong primary (exp=" + primary + ", actual=" + source + ")");
			}

			// add primary
			if(primary == null) {
				setPrimary(source);
			}

			// send verification hello to primary
			try {
				tracer.log(getTracePrefix() + "sending backup hello...", Tracer.Level.VERBOSE);
				// The reply carries this member's last committed transaction id, which
				// processMemberHandshakeBackupHello on the primary requires to be 0.
				source.sendBackupHello(binding.getLastCommittedTransactionId());
			}
			catch (final EStoreReplicatorMemberLinkException e) {
				tracer.log(getTracePrefix() + "failure in sending backup hello [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + source.getName() + "'. failing member...", Tracer.Level.SEVERE);
				source.fail(e);
			}
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	/**
	 * Processes a handshake backup hello from a backup
	 * @param member
	 * @param lastCommittedTransactionId
	 */
	final void processMemberHandshakeBackupHello(final IStoreMember member, final long lastCommittedTransactionId) {

		if(state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberHandshakeBackupHello' for processing in '" + state + "' state!");
		}

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberHandshakeBackupHello, member);
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) ProcessMemberHandshakeBackupHello (" + state + ") {" + member + ", " + lastCommittedTransactionId + "}", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:

			// Only an empty backup can be initialized: any non-zero id, such as 42, throws
			// OdsFatalException.
			if(lastCommittedTransactionId != 0) {
				throw new OdsFatalException("multiple backups in cluster is currently not supported");
			}

			tracer.log(getTracePrefix() + "backup in INIT state. scheduling backup initialization...", Tracer.Level.VERBOSE);
			try {
				// Initialization of the backup is queued on the sequencer. If queuing throws, only
				// that member is failed.
				sequencer.scheduleMemberInitReady(member);
			}
			catch(final Exception e) {
				final StringBuilder sb = new StringBuilder();
				sb.append(getTracePrefix() + "failed to schedule member init processing for member '" + member.getName() + "' [" + e.toString() + "]...").append("\n");
				sb.append("Stack Trace:").append("\n");
				sb.append(UtlThrowable.prepareStackTrace(e));
				sb.append("Failing member...").append("\n");
				tracer.log(sb.toString(), Tracer.Level.SEVERE);
				member.fail(e);
			}
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	/**
	 * Starts member initialization
	 * @param member
	 * @param persisterMetadata
	 * @throws EStoreReplicatorMemberLinkException
	 */
	final boolean startMemberInit(final IStoreMember member, final IOElasticBuffer persisterMetadata) throws EStoreReplicatorMemberLinkException {

		if(state == State.CLOSED) {
			throw new InternalError("received StartMemberInit for processing in '" + state + "' state!");
		}

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.StartMemberInit, member);
		}
		final StoreReplicatorMember dest = (StoreReplicatorMember)member;

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) StartMemberInit (" + state + ") {" + member + "}", Tracer.Level.VERBOSE);
		}

		// Returns true only after the init start has been sent; FAILED and other states return
		// false. A link failure is logged and rethrown to the caller.
		try {
			switch(state) {
			case FAILED:
				tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
				break;
			case INIT:
			case NORMAL:
				dest.sendBackupInitStart(persisterMetadata);
				stats.numPacketsSent++;
				tracer.log(getTracePrefix() + "member initialization started successfully.", Tracer.Level.VERBOSE);
				return true;
			default:
				tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
				break;
			}
		}
		catch (final EStoreReplicatorMemberLinkException e) {
			tracer.log(getTracePrefix() + "failure in sending member init start [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + dest.getName() + "'. failing member...", Tracer.Level.SEVERE);
			throw e;
		}

		return false;
	}

	/**
	 * Sends a member init entry
	 * @param member
	 * @param commitEntry
	 * @throws EStoreReplicatorMemberLinkException
	 */
	final boolean sendMemberInitEntry(final IStoreMember member, final StoreCommitEntry commitEntry) throws EStoreReplicatorMemberLinkException {

		if(state == State.CLOSED) {
			throw new InternalError("received 'SendMemberInitEntry' for processing in '" + state + "' state!");
		}

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.SendMemberInitEntry, commitEntry);
		}
		final StoreReplicatorMember dest = (StoreReplicatorMember)member;

		if(instructionTracer.debug) {
			instructionTracer.log(getTracePrefix() + "(A) SendMemberInitEntry (" + state + ") {" + member + "}", Tracer.Level.DEBUG);
		}

		try {
			switch(state) {
			case FAILED:
				tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
				break;
			case INIT:
			case NORMAL:

				final PktPacket packet = commitEntry.serializedObject;
				// The serialized packet is flagged as an init entry before sending and is disposed
				// in finally whether the send succeeded or threw. commitEntry.serializedObject
				// must not be used after a send in INIT or NORMAL.
				packet.getHeader().getODSSubheader().setFlagCommitEntryInInit(true);
				try {
					dest.sendCommitEntry(packet, false);

					stats.numPacketsSent++;
					if(tracer.debug) {
						tracer.log(getTracePrefix() + "sent initialization entry to member.", Tracer.Level.DEBUG);
					}

					return true;
				}
				finally {
					packet.dispose();
				}
			default:
				tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
				break;
			}
		}
		catch (final EStoreReplicatorMemberLinkException e) {
			tracer.log(getTracePrefix() + "failure in sending member init entry [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + dest.getName() + "'. failing member...", Tracer.Level.SEVERE);
			throw e;
		}

		return false;
	}

	/**
	 * Completes a member init
	 * @param member
	 * @param transactionId
	 * @throws EStoreReplicatorMemberLinkException
	 */
	final void completeMemberInit(final IStoreMember member, final long transactionId) throws EStoreReplicatorMemberLinkException {

		if(state == State.CLOSED) {
			throw new InternalError("received 'CompleteMemberInit' for processing in '" + state + "' state!");
		}

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.CompleteMemberInit, member);
		}
		final StoreReplicatorMember dest = (StoreReplicatorMember)member;

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) CompleteMemberInit (" + state + ") {" + member + ", " + transactionId + "}", Tracer.Level.VERBOSE);
		}
		try {
			switch(state) {
			case FAILED:
				tracer.log(getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
				break;
			case INIT:
			case NORMAL:
				// The end marker is sent first, and the member is made ready only if that
				// succeeds. sendCommitEntry includes only members whose isReady() holds.
				dest.sendBackupInitEnd(transactionId);
				dest.setReady();
				stats.numPacketsSent++;
				tracer.log(getTracePrefix() + "member initialization completed successfully.", Tracer.Level.VERBOSE);
				break;
			default:
				tracer.log(getTracePrefix() + "store binding is  '" + state + "'. Ignoring...", Tracer.Level.VERBOSE);
				break;
			}
		}
		catch(final EStoreReplicatorMemberLinkException e)
		{
			tracer.log(getTracePrefix() + "failure in sending member init complete [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + dest.getName() + "'. failing member...", Tracer.Level.SEVERE);
			throw e;
		}
	}

	final void processMemberTableOpenWaitCompletion() {

		if(state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberTableOpenWaitCompletion' for processing in '" + state + "' state!");
		}

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberTableOpenWaitCompletion, null);
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) ProcessMemberTableOpenWaitCompletion (" + state + ") {}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
			// Acts only while initialization is pending and no primary is known. When every member
			// has left Init, the primary is elected now; otherwise the check is queued again after
			// initWaitExtensionUnit ms. With 5000 and 100, members still handshaking at 5000 ms
			// are checked again at 5100, 5200 and so on until they settle.
			if(!initializer.isComplete()) {
				if(primary == null) {
					int initMemberCount;
					if((initMemberCount = getInitMemberCount()) == 0) {
						tracer.log(getTracePrefix() + "all members (count=" + members.size() + ") have stabilized.", Tracer.Level.VERBOSE);
						doPrimaryElect();
					}
					else {
						tracer.log(getTracePrefix() + initMemberCount + " members have not yet stabilized. Continuing to wait for " + initWaitExtensionUnit + "ms...", Tracer.Level.VERBOSE);

						try {
							sequencer.scheduleMemberTableOpenWaitCompletion(initWaitExtensionUnit);
						} catch (final Exception e) {
							// Checked exceptions from rescheduling are rethrown unchecked, since
							// this method declares none.
							throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
						}
					}
				}
				else {
					tracer.log(getTracePrefix() + "primary '" + primary + "' has already been elected. initialization is complete.", Tracer.Level.VERBOSE);
				}
			}
			else {
				tracer.log(getTracePrefix() + "initialization is already complete.", Tracer.Level.VERBOSE);
			}
			break;
		case NORMAL:
			tracer.log(getTracePrefix() + "store binding initialization already complete. Ignoring...", Tracer.Level.VERBOSE);
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	/**
	 * Sends a commit entry to the members that are ready to receive it.
	 * @param commitEntry
	 * @param completionStatus
	 * @param postSerializeTs
	 */
	final boolean sendCommitEntry(final StoreCommitEntry commitEntry, final IStoreCommitCompletionStatus completionStatus, final long postSerializeTs) {

		if(state == State.CLOSED) {
			throw new InternalError("received 'SendCommitEntry' for processing in '" + state + "' state!");
		}

		// Notifications come in the order CommitStart, the per-operation event, then CommitEnd, so
		// a commit of one entry produces all three. An unknown operation throws only when a
		// handler is set.
		if(notificationHandler != null) {
			if(commitEntry.commitStart) {
				dispatchOperationNotification(StoreReplicatorOperation.CommitStart, null);
			}

			switch(commitEntry.operation) {
			case Put:
				dispatchOperationNotification(StoreReplicatorOperation.CommitEntryPut, commitEntry);
				break;
			case Update:
				dispatchOperationNotification(StoreReplicatorOperation.CommitEntryUpdate, commitEntry);
				break;
			case Remove:
				dispatchOperationNotification(StoreReplicatorOperation.CommitEntryRemove, commitEntry);
				break;
			case Send:
				dispatchOperationNotification(StoreReplicatorOperation.CommitEntrySend, commitEntry);
				break;
			default:
				throw new InternalError("unknown store operation '" + commitEntry.operation + "'");
			}

			if(commitEntry.commitEnd) {
				dispatchOperationNotification(StoreReplicatorOperation.CommitEnd, null);
			}
		}

		if(instructionTracer.debug) {
			instructionTracer.log(getTracePrefix() + "(A) SendCommitEntry (State='" + state + "') Args {transactionId=" + commitEntry.transactionId + "}", Tracer.Level.DEBUG);
		}

		// The return value says whether the commit is done from the replicator's side. It is true
		// in FAILED, and true on the last entry when no ack is wanted or no member was ready. It
		// is false while acks are awaited and for entries before the last.
		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
			return true;
		case NORMAL:

			final StoreCommitCompletionStatus completionStatusImpl = (StoreCommitCompletionStatus)completionStatus;
			// A non-null completion status means the caller wants acks, which is allowed only on a
			// commit's last entry.
			final boolean solicitAck = completionStatusImpl != null;

			// sanity
			if(solicitAck && !commitEntry.commitEnd) {
				throw new InternalError("ack solicited on a commit entry that is not the last entry!");
			}

			try {
				// With an empty table nothing is sent or counted, and completion follows
				// commitEnd.
				if(members.size() > 0) {
					if(solicitAck) {
						// The status is registered before the entry goes out, so it is in place
						// before any member can answer.
						outboundCommits.put(commitEntry.transactionId, completionStatusImpl);
					}

					// flag that an ack is required
					if(solicitAck) {
						commitEntry.serializedObject.getHeader().getODSSubheader().setFlagCommitAckRequired(true);
					}

					// collect the ready members
					final StoreReplicatorEventSequencer.MemberList memberList = sequencer.getFreshReplicationMemberList();
					final ListIterator<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> iterator = members.fastEntryIterator();

					int numMembersSentTo = 0;
					while(iterator.hasNext()) {
						final StoreReplicatorMember member = iterator.next().getValue();
						if(member.isReady()) {
							try {
								if(solicitAck) {
									// Each ready member is added to the status so that
									// handleCommitAck can match its ack.
									completionStatusImpl.addMember(member);
								}

								memberList.members[numMembersSentTo++] = member;
							}
							catch(final Exception e) {
								throw new InternalError("failed to add member to completion status object [" + e.toString() + "]");
							}
						}
					}
					memberList.memberCount = numMembersSentTo;

					sequencer.sendCommitEntry(
						commitEntry,
						memberList,
						completionStatusImpl,
						postSerializeTs,
						binding.recordLegLatencies ? binding.stats.s2w : null
					);

					stats.numPacketsSent++;

					if(commitEntry.commitEnd) {
						stats.numCommitsSent++;
					}

					// no member to wait on, so the commit is already complete
					if(solicitAck && numMembersSentTo == 0) {
						outboundCommits.remove(commitEntry.transactionId);
						return true;
					}

					return solicitAck ? false : commitEntry.commitEnd;
				}

				return commitEntry.commitEnd;
			}
			finally {
				// closeMemberAddition runs on every exit, including exceptions, once no more
				// members can be added.
				if(solicitAck) {
					completionStatusImpl.closeMemberAddition();
				}
			}
		default:
			// INIT rejects sends; commits go out only in NORMAL.
			throw new IllegalStateException("send of commit entry requested in '" + state + "' state");
		}
	}

	/**
	 * Called when a member is lost
	 * @param entity
	 */
	final void processMemberLost(final IDiscoveryEntity entity) {

		if(state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberLost' for processing in '" + state + "' state!");
		}

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberLost, entity);
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) ProcessMemberLost (" + state + ") {" + entity.hashCode() + ", " + entity.getType() + "', " + entity.getName() + "}.", Tracer.Level.VERBOSE);
		}

		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:

			// Teardown runs in this order: close the member; drop it from the table and from the
			// discovery cache; fail its share of pending commits and report those now complete;
			// report it down; and finally handle loss of the primary. An entity with no member is
			// a no-op.
			final StoreReplicatorMember member = members.get(entity);
			if(member != null) {

				tracer.log(getTracePrefix() + "closing member...", Tracer.Level.VERBOSE);
				member.close();

				tracer.log(getTracePrefix() + "removing from table...", Tracer.Level.VERBOSE);
				members.remove(entity);

				tracer.log(getTracePrefix() + "removing from discovery cache.", Tracer.Level.VERBOSE);
				// A closed or released cache means shutdown is under way, so removal from
				// discovery is skipped.
				final IDiscoveryCache cache = discoveryCache;
				if(cache != null && !cache.closed()) {
					try {
						cache.remove(entity);
					}
					catch(final EDiscoveryJVMShuttingDownException e) {
						tracer.log(getTracePrefix() + "...JVM is shutting down.", Tracer.Level.VERBOSE);
					}
				}
				else {
					tracer.log(getTracePrefix() + "...cache is closed.", Tracer.Level.VERBOSE);
				}

				// Every pending commit gets a "member failed" status for this member. Commits that
				// are then complete are removed and reported to the binding.
				final Iterator<StoreCommitCompletionStatus> iterator = outboundCommits.setStatusAndRemoveCompleted(member, new Exception("member failed")).iterator();
				while(iterator.hasNext()) {
					binding.onCommitComplete(iterator.next());
				}

				binding.onMemberDown(member);

				// Losing the primary during INIT fails initialization, so open throws. After INIT
				// the remaining members elect again, which may choose self.
				if(member == primary) {
					tracer.log(getTracePrefix() + "primary is down.", Tracer.Level.VERBOSE);
					primary = null;
					if(state == State.INIT) {
						tracer.log(getTracePrefix() + " primary went down during initialization. completing initialization with failure...", Tracer.Level.VERBOSE);
						initializer.complete(new Exception("primary failed before initialization was complete"));
					}
					else {
						tracer.log(getTracePrefix() + "electing new primary...", Tracer.Level.VERBOSE);
						doPrimaryElect();
					}
				}
				else {
					tracer.log(getTracePrefix() + "down member is not primary.", Tracer.Level.VERBOSE);
				}
			}
			else {
				tracer.log(getTracePrefix() + "entity is not present as a member. nothing to be done.", Tracer.Level.VERBOSE);
			}

			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	final void fail(final Exception e) {

		if(state == State.CLOSED) {
			throw new InternalError("received 'Fail' for processing in '" + state + "' state!");
		}

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.Fail, e);
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) Fail (" + state + ") {" + (e == null ? "null" : e.toString()) + "}.", Tracer.Level.VERBOSE);
		}
		e.printStackTrace();

		// The state is not changed here. The failure is queued on the sequencer, where
		// handleFailure applies it on the dispatcher thread.
		switch(state) {
		case FAILED:
			tracer.log(getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
			break;
		case INIT:
		case NORMAL:
			sequencer.scheduleFail(e);
			break;
		default:
			tracer.log(getTracePrefix() + "store binding is  '" + state + "'. ignoring...", Tracer.Level.VERBOSE);
			break;
		}
	}

	/**
	 * Closes this replicator
	 */
	final void close(final int flags) {

		if(notificationHandler != null) {
			dispatchOperationNotification(StoreReplicatorOperation.Close, null);
		}

		if(instructionTracer.verbose) {
			instructionTracer.log(getTracePrefix() + "(A) Close (" + state + ")", Tracer.Level.VERBOSE);
		}

		// Pending outbound commits are completed with a "binding closed by user" error. Then
		// stats, discovery, the acceptor and the sequencer are shut down without member-down
		// events. The state is left as is; handleClose is where it becomes CLOSED.
		if(state != State.CLOSED) {

			if(outboundCommits != null) {
				tracer.log(getTracePrefix() + "completing incomplete commits....", Tracer.Level.VERBOSE);
				final Set<StoreCommitCompletionStatus> completed = outboundCommits.completeAndClear(new Exception("binding closed by user"));
				tracer.log(getTracePrefix() + "..." + completed.size() + " commits.", Tracer.Level.VERBOSE);
				final Iterator<StoreCommitCompletionStatus> iterator = completed.iterator();
				while(iterator.hasNext()) {
					final StoreCommitCompletionStatus status = iterator.next();
					// With NO_COMMIT_COMPLETIONS set in flags, the commits are still cleared but
					// not reported to the binding.
					if((flags & IStoreBinding.NO_COMMIT_COMPLETIONS) == 0) {
						binding.onCommitComplete(status);
					}
				}
			}

			tracer.log(getTracePrefix() + "shutting down the binding....", Tracer.Level.VERBOSE);
			close(false);
			tracer.log(getTracePrefix() + "binding is closed.", Tracer.Level.VERBOSE);
		}
		else {
			tracer.log(getTracePrefix() + "binding is already closed.", Tracer.Level.VERBOSE);
		}
	}

	/*---------------------------------------------------------------------------------*
	 *	Discovery Cache Handler...                                                      *
	 *---------------------------------------------------------------------------------*/

	/**
	 * Called when an entity is added to or removed from the discovery cache
	 * @param caller
	 * @param eventType
	 * @param eventState
	 */
	@Override
	public final void onEvent(
		final IDiscoveryCache caller,
		final int eventType,
		final Object eventState
	) {
		// Turns discovery events into sequencer work and returns; members are never touched
		// directly here.
		if(checked && sequencer == null) {
			throw new InternalError("discovery cache event handler invoked but sequencer not opened!");
		}

		if(state == State.CLOSED) {
			throw new InternalError("received event from discovery cache for processing in '" + state + "' state!");
		}

		switch(state) {
		case INIT:
		case NORMAL:
			switch(eventType) {
			case DiscoveryCacheEvents.ENTITY_ADDED:

				final DiscoveryCacheEvents.DiscoveryCacheAddEventData addEventData = (DiscoveryCacheEvents.DiscoveryCacheAddEventData)eventState;

				if(instructionTracer.verbose) {
					instructionTracer.log(getTracePrefix() + "(E) HandleEntityAdd (" + state + ") {" + (addEventData.oldEntity != null) + "}...", Tracer.Level.VERBOSE);
				}

				try {

					// A replaced entity, marked by oldEntity, is queued down before its
					// replacement is queued up.
					if(addEventData.oldEntity != null) {
						if(notificationHandler != null) {
							dispatchOperationNotification(StoreReplicatorOperation.HandleEntityRemove, addEventData.oldEntity);
						}
						sequencer.scheduleEntityDown(addEventData.oldEntity);
					}

					if(notificationHandler != null) {
						dispatchOperationNotification(StoreReplicatorOperation.HandleEntityAdd, addEventData.newEntity);
					}
					sequencer.scheduleEntityUp(addEventData.newEntity);
				}
				catch(final Exception e) {
					final StringBuilder sb = new StringBuilder();
					sb.append(getTracePrefix() + "failure in processing discovery cache entity ADD event [" + e.toString() + "]...").append("\n");
					sb.append("Stack Trace:").append("\n");
					sb.append(UtlThrowable.prepareStackTrace(e));
					tracer.log(sb.toString(), Tracer.Level.WARNING);
				}

				break;
			case DiscoveryCacheEvents.ENTITY_REMOVED:

				if(instructionTracer.verbose) {
					instructionTracer.log(getTracePrefix() + "(E) HandleEntityRemove (" + state + ")...", Tracer.Level.VERBOSE);
				}

				final DiscoveryCacheEvents.DiscoveryCacheRemoveEventData removeEventData = (DiscoveryCacheEvents.DiscoveryCacheRemoveEventData)eventState;
				// Removals with cause ExplicitLocal are not queued. processMemberLost and
				// closeDiscovery remove entities from this member's own cache.
				if(removeEventData.cause != DiscoveryCacheEvents.EntityRemovalCause.ExplicitLocal) {
					try {
						if(notificationHandler != null) {
							dispatchOperationNotification(StoreReplicatorOperation.HandleEntityRemove, removeEventData.removedEntity);
						}
						sequencer.scheduleEntityDown(removeEventData.removedEntity);
					}
					catch(final Exception e) {
						final StringBuilder sb = new StringBuilder();
						sb.append(getTracePrefix() + "failure in processing discovery cache entity REMOVE event [" + e.toString() + "]...").append("\n");
						sb.append("Stack Trace:").append("\n");
						sb.append(UtlThrowable.prepareStackTrace(e));
						tracer.log(sb.toString(), Tracer.Level.WARNING);
					}
				}
				break;
			default:
				break;
			}

			break;
		// In FAILED, discovery events are dropped.
		default:
			break;
		}
	}
}
