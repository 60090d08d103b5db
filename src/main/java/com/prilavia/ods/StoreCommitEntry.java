package com.prilavia.ods;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;

/**
 * Represents a commit change to a transactional collection used by a store binding when committing a transaction through a replication or
 * persistence store. 
 * <p>
 * An instance of this class should be considered <em>transient</em> outside the context of the method it was passed to explicitly.
 * Outside of this context an instance of this class should be {@link #fin() finalized} so that it can be reused.
 */
public final class StoreCommitEntry {
	/** The store operation to be performed by this change entry. */
	public IStoreBinding.Operation operation;

	/** The object being changed by this change entry. */
	public UUID oid;

	/** The object factory id of the object changed by this entry. */
	public short ofid;

	/** The object type of the object changed by this change entry. */
	public short otype;

	/** The buffer holding the metadata for this object at the time the change entry was initialized. */
	public IOElasticBuffer serializedMetadata;

	/** The offset into {@link #serializedMetadata} where the object metadata is located.*/
	public int serializedMetadataOffset;

	/** The transaction id of the change entry. */
	public long transactionId;

	/** The last stable transaction txid at the time this entry was generated. */
	public long stableTransactionId;

	/**
	 * Checkpoint version carried with the entry, written to and read from the packet's ODS
	 * subheader.
	 */
	public long checkpointVersion;

	/** The content encoding type of this change entry. */
	public IStoreObject.EncodingType contentEncodingType;

	/** Whether or not this change entry represents the start of a local commit on a transaction collection. */
	public boolean commitStart;

	/** Whether or not this change entry represents the end of a local commit on a transaction collection. */
	public boolean commitEnd;

	/**
	 * The buffer tied to the lifecycle of a change entry that holds the persister metadata associated with the entry.
	 */
	public final IOElasticBuffer serializedPersisterMetadata = IOElasticBuffer.create(1);

	/** The serialized form of the object in the entry as a message packet. */
	public PktPacket serializedObject;

	/** The object stored in the change entry. */
	public IStoreObject object;

	/** 
	 * The packet owned by this entry into which objects and copied entries are serialized.
	 */
	private final PktPacket masterSerializedObject;

	/** 
	 * Creates a new store change entry instance. Instances of this class should only be instantiated through {@link #create()}.
	 */
	private StoreCommitEntry() {
		// Each entry owns this one packet for its whole life; the init calls that serialize or
		// copy write into it.
		this.masterSerializedObject =  PktFactory.getInstance().createPacket(264);
	}

	/**
	 * Creates an instance of this class to be used in a committable transaction collection.
	 * 
	 * @return new instance of a change entry.
	 */
	public static final StoreCommitEntry create() {
		return new StoreCommitEntry();
	}

	/**
	 * Convert packet entry type to equiv store operation.
	 */
	private final IStoreBinding.Operation toStoreOperation(PktSubheaderODS subheader) {
		// Only codes 1 to 4 are accepted. Any other value throws after object and serializedObject
		// have already been reassigned.
		switch (subheader.getCommitEntryType()) {
		case 1:
			return IStoreBinding.Operation.Put;
		case 2:
			return IStoreBinding.Operation.Update;
		case 3:
			return IStoreBinding.Operation.Remove;
		case 4:
			return IStoreBinding.Operation.Send;
		default:
			throw new RuntimeException("unknown packet entry type");
		}
	}

	/**
	 * Re-initializes an instance of this class from an object, serializing the object into this entry's packet.
	 * 
	 * @return <code>this</code>
	 */
	public final StoreCommitEntry init(
		IStoreBinding.Operation operation,
		UUID oid,
		short ofid,
		short otype,
		long transactionId,
		long stableTransactionId,
		long checkpointVersion,
		IStoreObject object,
		IStoreObject.EncodingType contentEncodingType,
		boolean commitStart,
		boolean commitEnd) {

		// re-init using object
		this.object = object;
		// The reused packet's body is reset first so bytes from the previous object are not left
		// behind the new serialization.
		masterSerializedObject.getBody().reset(false);
		object.serializeTo((serializedObject = masterSerializedObject));

		// prepare the store packet header
		StoreBinding.prepareStorePacketHeader(
			object,
			serializedObject,
			operation,
			oid,
			ofid,
			otype,
			transactionId,
			stableTransactionId,
			checkpointVersion,
			contentEncodingType,
			commitStart,
			commitEnd,
			serializedPersisterMetadata);

		// set packet body length after header
		serializedObject.sync();

		// the object metadata just serialized into the subheader
		PktSubheaderODS subheader = serializedObject.getHeader().getODSSubheader();
		this.serializedMetadata = subheader.getBuffer();
		this.serializedMetadataOffset = subheader.getObjectMetadataOffset();

		this.operation = operation;
		this.oid = oid;
		this.ofid = ofid;
		this.otype = otype;
		this.transactionId = transactionId;
		this.stableTransactionId = stableTransactionId;
		this.checkpointVersion = checkpointVersion;
		this.contentEncodingType = contentEncodingType;
		this.commitStart = commitStart;
		this.commitEnd = commitEnd;

		return this;
	}

	/**
	 * Re-initializes an instance of this class with the data from a serialized packet.
	 * 
	 * @param packet The serialized packet to initialize from.
	 * @return <code>this</code>
	 */
	public final StoreCommitEntry init(PktPacket packet) {
		this.object = null;
		// The caller's packet is referenced, not copied into the entry's own packet, so it must
		// stay valid and unchanged until fin() is called.
		this.serializedObject = packet;

		PktSubheaderODS subheader = packet.getHeader().getODSSubheader();

		// pull from control section
		operation = toStoreOperation(subheader);
		this.oid = subheader.getObjectId();
		this.ofid = subheader.getObjectFactoryId();
		this.otype = subheader.getObjectType();
		this.transactionId = subheader.getTransactionId();
		this.stableTransactionId = subheader.getStableTransactionId();
		this.checkpointVersion = subheader.getCheckpointVersion();
		this.contentEncodingType = IStoreObject.EncodingType.fromMessageViewEncoding(subheader.getContentEncodingType());
		this.commitStart = subheader.getFlagCommitStart();
		this.commitEnd = subheader.getFlagCommitEnd();

		// pull from object section
		this.serializedMetadata = subheader.getBuffer();
		this.serializedMetadataOffset = subheader.getObjectMetadataOffset();

		// copy from persister data section
		subheader.copyPersisterMetadataTo(serializedPersisterMetadata, 0);
		return this;
	}

	/**
	 * Re-initializes an instance of this class with the data from another entry instance.
	 * 
	 * @param other Instance of this class to copy.
	 * @return <code>this</code>
	 */
	public final StoreCommitEntry init(StoreCommitEntry other) {
		// copy the packet
		masterSerializedObject.getBody().reset(false);
		// Copying into the owned packet keeps this entry usable after the other entry is finalized
		// and reused. The other entry must still be initialized, since fin() nulls its
		// serializedObject.
		masterSerializedObject.putFrom(other.serializedObject);
		this.serializedObject = masterSerializedObject;

		PktSubheaderODS subheader = this.serializedObject.getHeader().getODSSubheader();

		// pull from control section
		operation = other.operation;
		// The object id is read back from the copied header, while the other control fields are
		// taken from the source entry.
		this.oid = subheader.getObjectId();
		this.ofid = other.ofid;
		this.otype = other.otype;
		this.transactionId = other.transactionId;
		this.stableTransactionId = other.stableTransactionId;
		this.checkpointVersion = other.checkpointVersion;
		this.contentEncodingType = other.contentEncodingType;
		this.commitStart = other.commitStart;
		this.commitEnd = other.commitEnd;

		// pull from object section
		this.serializedMetadata = subheader.getBuffer();
		this.serializedMetadataOffset = subheader.getObjectMetadataOffset();

		// copy from persister data section
		if (other.serializedPersisterMetadata.getLength() > 0)
			this.serializedPersisterMetadata.putFrom(0, other.serializedPersisterMetadata, 0, other.serializedPersisterMetadata.getLength());

		return this;
	}

	/**
	 * Marks an entry as representing a commit end
	 *  
	 * @return this instance
	 */
	public final StoreCommitEntry commitEnd() {
		commitEnd = true;
		// Both the field and the packet header are updated so the two agree. This needs
		// serializedObject to be set, and for an entry built from a packet it changes the caller's
		// packet.
		serializedObject.getHeader().getODSSubheader().setFlagCommitEnd(true);
		return this;
	}

	/**
	 * Finalize the instance so it can be reused.
	 */
	public final void fin() {
		object = null;
		serializedObject = null;
		serializedMetadata = null;
		// The owned packet and persister buffer are kept for reuse; only references are dropped
		// and the persister length is reset to zero. Scalar fields keep their old values until the
		// next init.
		serializedPersisterMetadata.setLength(0);
	}
}
