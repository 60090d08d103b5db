package com.prilavia.ods.impl;

import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EmxNwLnk;
import com.prilavia.emx.EmxNwLnkBlockingReader;
import com.prilavia.emx.EmxNwLnkReader;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOBufferPacket;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.OdsObject;
import com.prilavia.pkt.PktBody;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlTime;

import java.util.Map;

/**
 * A {@link StoreReplicatorMemberLink} represents a member replication link instance.
 */
final class StoreReplicatorMemberLink extends OdsObject {

	// link reader property enabling spin reads
	static final String PROP_SPINREAD = "spinread";

	// link reader thread.
	private final class Reader extends Thread {

		// our callback implementation.
		private final class Callback implements EmxNwLnkReader.Callback {

			// packet for dispatching.
			private final IOBufferPacket packet = new IOBufferPacket();

			/**
			 * Parses and dispatches a packet if possible.
			 * 
			 * @param iobuf
			 *            The IOBuffer containing the packet.
			 * @param offset
			 *            The packet start position in the buffer.
			 * @param length
			 *            The max length to check.
			 * @param postWireDeserTs
			 *            The post-wire deserialization timestamp
			 * 
			 * @return The length of the packet that was dispatched (or 0 if not able to dispatch).
			 */
			private final int parseAndDispatch(IOBuffer iobuf, int offset, int length, long postWireDeserTs) {
				if (tracer.debug) {
					tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
							+ "'] " + "Checking packet " + "at (pos=" + offset + ", len=" + length
							+ ").", Level.DEBUG);
				}

				// get length if possible.
				int serializedPacketLength = PktHeader.getSerializedPacketLength(iobuf, offset, length);

				if (tracer.debug) {
					tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
							+ "'] " + "Serialized packet length in buffer is " + serializedPacketLength
							+ " bytes.", Level.DEBUG);
				}

				// is it a full packet?
				if (serializedPacketLength > 0 && serializedPacketLength <= length) {
					if (tracer.debug) {
						tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
								+ "'] " + "Full packet received. " + "Dispatching...", Level.DEBUG);
					}

					// dispatch.
					member.onPacket(packet.init(iobuf, offset, serializedPacketLength, postWireDeserTs));
					return serializedPacketLength;
				}

				// not a full packet...
				else {
					if (tracer.debug) {
						tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
								+ "'] " + "Partial packet received. " + "Waiting for full packet...",
								Level.DEBUG);
					}
				}

				// partial packet
				return 0;
			}

			@Override
			public final int handleReadData(EmxNwLnk link, IOBuffer iobuf, int numBytes) {
				if (tracer.debug) {
					tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
							+ "'] " + "Received data [numBytes=" + numBytes + "].", Level.DEBUG);
				}

				// grab the wire deserialization time for all packets in this batch
				final long postWireDeserTs = UtlTime.now();

				// loop until we've processed all packets in buffer
				int pos = 0;
				try {
					do {
						// attempt to get a full packet
						int packetBytes = parseAndDispatch(iobuf, pos, numBytes - pos, postWireDeserTs);

						// if we didn't get a packet, just return.
						if (packetBytes == 0) {
							// The returned count tells the reader how many bytes were used; the
							// rest starting at pos holds a partial packet. For example, with
							// numBytes=100 and two 40-byte packets, 80 is returned and 20 bytes
							// remain for the next read.
							return pos;
						}

						// advance the position by the length of packet
						// just dispatched.
						pos += packetBytes;
					} while (pos < numBytes);
				} catch (Throwable e) {
					// Any failure while parsing or dispatching stops the reader before the member
					// is told, so no more data is dispatched after a failure. pos is still
					// returned afterward, covering the packets that were dispatched before the
					// error.
					shutdown();
					member.onPacketProcessingFailure(e);
				}

				return pos;
			}

			@Override
			public final void handleLinkClosure(EmxNwLnk link) {
				member.onLinkClosure();
			}

			@Override
			public final void handleLinkFailure(EmxNwLnk link, Throwable cause) {
				member.onLinkFailure(cause);
			}
		}

		// link reader
		private final EmxNwLnkReader linkReader;

		// cpu affinity mask.
		private final long affinityMask;

		/**
		 * Constructor
		 * 
		 * @param link
		 *            The link to read from.
		 * @param affinityMask
		 *            The affinity mask
		 * @param readerConfig
		 *            The reader configuration.
		 * 
		 * @throws Exception
		 *             on failure to create reader.
		 */
		Reader(
			final EmxNwLnk link, final long affinityMask, final Map<String, Object> readerConfig)
				throws Exception {
			// Spin reading is turned on only when the "spinread" entry is a String equal to "true"
			// in any case; if the key is missing it is off. A value that is not a String would
			// throw a ClassCastException here.
			this.linkReader = EmxNwLnkBlockingReader.create(
				link, new Callback(),
				readerConfig.containsKey(PROP_SPINREAD) ? ((String)readerConfig.get(PROP_SPINREAD))
						.equalsIgnoreCase("true") : false);
			this.affinityMask = affinityMask;
			setName("X-ODS-StoreReplicatorLinkReader-" + member.getReplicator().getStoreName() + "-"
					+ member.getName());
			// As a daemon, this thread does not keep the JVM running.
			setDaemon(true);
		}

		// Callers are responsible for closing
		// the link.
		final void shutdown() {
			// This only stops the reader; the link remains open.
			linkReader.stop();
		}

		// runnable
		@Override
		public final void run() {
			if (tracer.debug) {
				tracer.log(
					member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
							+ "'] Link reader thread has started.", Level.DEBUG);
			}

			// affinitize thread
			UtlThread.setCPUAffinityMask(affinityMask);

			// delegate to blocking reader
			linkReader.run();
		}
	}

	// link member
	private final StoreReplicatorMember member;

	// link
	private final EmxNwLnk link;

	// buffer related
	private final int autoFlushSize;
	/**
	 * Packets waiting to be batched are held here. Once the length reaches autoFlushSize (8 KB),
	 * they are flushed.
	 */
	private final IOElasticBuffer outputBuffer;
	/**
	 * These scatter-write arrays are reused on every direct write and hold at most three slots:
	 * header, optional subheader and body. Because of this reuse, concurrent direct writes on one
	 * link are not supported.
	 */
	private final IOBuffer[] directPacketWriteBuffers;
	private final int[] directPacketWriteOffsets;
	private final int[] directPacketWriteLengths;

	// link reader
	private final Reader reader;

	/**
	 * Constructor.
	 * 
	 * @param member
	 *            The member that we're creating a link to.
	 * @param link
	 *            The link
	 * @param linkParams
	 *            The link configuration parameters.
	 * @param linkReaderAffinity
	 *            The link reader thread affinity mask.
	 * 
	 * @throws Exception
	 *             on failure to create
	 */
	StoreReplicatorMemberLink(
			final StoreReplicatorMember member, final EmxNwLnk link,
			final Map<String, Object> linkParams, final long linkReaderAffinity) throws Exception {
		super(null);
		this.member = member;
		this.autoFlushSize = 8 * 1024;
		this.outputBuffer = IOElasticBuffer.create(autoFlushSize);
		this.directPacketWriteBuffers = new IOBuffer[16];
		this.directPacketWriteOffsets = new int[16];
		this.directPacketWriteLengths = new int[16];

		this.link = link;
		// Writes block, so a single write call is expected to send all of the bytes; a short write
		// is reported as a failure.
		this.link.configureBlockingWrite(true);
		this.reader = new Reader(this.link, linkReaderAffinity, linkParams);
		// The reader starts from within the constructor, so callbacks to member may arrive before
		// the constructor returns.
		this.reader.start();
	}

	/**
	 * Write a packet.
	 * 
	 * @param packet
	 *            The packet to replicate.
	 * 
	 * @throws EStoreReplicatorMemberLinkException
	 *             on failure
	 */
	private final void writePacketDirect(PktPacket packet) throws EStoreReplicatorMemberLinkException {
		final PktHeader header = packet.getHeader();
		final PktSubheaderODS replSubheader = header.getODSSubheader();
		final PktBody body = packet.getBody();

		// place header into position 0
		long expectedBytesWritten = 0;
		int writeBufferPos = 0;
		IOElasticBuffer out = header.getBuffer();
		directPacketWriteBuffers[writeBufferPos] = out.getBackingBufferUnsafe();
		directPacketWriteOffsets[writeBufferPos] = out.getOffset();
		// The header is always written with a fixed length of 34 bytes, whatever the length of its
		// buffer.
		directPacketWriteLengths[writeBufferPos] = 34;
		expectedBytesWritten += 34;

		// place replication subheader into position 1
		if (replSubheader != null) {
			writeBufferPos++;
			out = replSubheader.getBuffer();
			directPacketWriteBuffers[writeBufferPos] = out.getBackingBufferUnsafe();
			directPacketWriteOffsets[writeBufferPos] = out.getOffset();
			directPacketWriteLengths[writeBufferPos] = out.getLength();
			expectedBytesWritten += directPacketWriteLengths[writeBufferPos];
		}

		// place body into the next position
		writeBufferPos++;
		out = body.getBuffer();
		directPacketWriteBuffers[writeBufferPos] = out.getBackingBufferUnsafe();
		directPacketWriteOffsets[writeBufferPos] = out.getOffset();
		directPacketWriteLengths[writeBufferPos] = out.getLength();
		expectedBytesWritten += directPacketWriteLengths[writeBufferPos];

		// attempt to write packet
		try {
			if (tracer.debug) {
				tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
						+ "'] Writing " + expectedBytesWritten
						+ " bytes "
						+ "["
						+ ("h=" + directPacketWriteLengths[0])
						+ ", "
						+ ("s=" + (writeBufferPos == 1 ? 0 : directPacketWriteLengths[1]))
						+ ", "
						+ ("b="
								+ (writeBufferPos == 1 ? directPacketWriteLengths[1] : directPacketWriteLengths[2]))
						+ "]...", Level.DEBUG);
			}
			// The count argument is writeBufferPos + 1, so only the slots filled for this packet
			// are sent; slots left over from an earlier packet are ignored.
			long actualBytesWritten =
					link.write(directPacketWriteBuffers, directPacketWriteOffsets, directPacketWriteLengths,
						writeBufferPos + 1);

			if (actualBytesWritten != expectedBytesWritten) {
				throw new EStoreReplicatorMemberLinkException("full packet could not be written "
						+ "[exp=" + expectedBytesWritten + ", actual=" + actualBytesWritten + "]");
			}
		} catch (EEmxException e) {
			throw new EStoreReplicatorMemberLinkException(e);
		}
	}

	/**
	 * Writes the output buffer.
	 * 
	 * @throws EStoreReplicatorMemberLinkException
	 *             on failure
	 */
	private final void writeOutputBuffer() throws EStoreReplicatorMemberLinkException {
		try {
			final int expectedBytesWritten = outputBuffer.getLength();
			if (tracer.debug) {
				tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
						+ "'] Writing " + expectedBytesWritten + " bytes...", Level.DEBUG);
			}

			long actualBytesWritten =
					link.write(outputBuffer.getBackingBufferUnsafe(), 0, expectedBytesWritten);
			// Whatever was not written is left as the buffer length. On a short write this becomes
			// non-zero and causes the exception, but the unsent bytes are not moved to the start
			// of the buffer.
			outputBuffer.setLength((int)(expectedBytesWritten - actualBytesWritten));

			if (outputBuffer.getLength() > 0) {
				throw new EStoreReplicatorMemberLinkException("full buffer could not be written "
						+ "[exp=" + expectedBytesWritten + ", actual=" + actualBytesWritten + "]");
			}
		} catch (EEmxException e) {
			throw new EStoreReplicatorMemberLinkException(e);
		}
	}

	/**
	 * Writes a serialized packet direct to link.
	 * 
	 * @param serializedPacket
	 *            The serialized packet.
	 * 
	 * @throws EStoreReplicatorMemberLinkException
	 *             on failure
	 */
	private final void writePacketDirect(IOElasticBuffer serializedPacket)
			throws EStoreReplicatorMemberLinkException {
		try {
			final int expectedBytesWritten = serializedPacket.getLength();
			if (tracer.debug) {
				tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
						+ "'] Writing " + expectedBytesWritten + " bytes...", Level.DEBUG);
			}

			long actualBytesWritten =
					link.write(serializedPacket.getBackingBufferUnsafe(), 0, expectedBytesWritten);
			if (expectedBytesWritten != actualBytesWritten) {
				throw new EStoreReplicatorMemberLinkException("full buffer could not be written "
						+ "[exp=" + expectedBytesWritten + ", actual=" + actualBytesWritten + "]");
			}
		} catch (EEmxException e) {
			throw new EStoreReplicatorMemberLinkException(e);
		}
	}

	/**
	 * Output a packet to this member.
	 * 
	 * @param packet
	 *            The packet to write to this member's link.
	 * @param sync
	 *            True if the packet should be synced before writing, false otherwise
	 * @param flush
	 *            Force flush?
	 * 
	 * @throws EStoreReplicatorMemberLinkException
	 *             on failure to output packet.
	 * 
	 * @return The timestamp of when the packet was written to the wire.
	 */
	final long write(final PktPacket packet, boolean sync, boolean flush)
			throws EStoreReplicatorMemberLinkException {
		if (sync) {
			// The packet is synced first, so that the serialized state written below reflects the
			// latest contents of the packet.
			packet.sync();
		}

		if (tracer.debug) {
			tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
					+ "'] Sending packet " + "(outputBufferLength=" + outputBuffer.getLength()
					+ ", packetSerializedLength=" + packet.getSerializedLength() + ", flush=" + flush
					+ ")...", Level.DEBUG);
		}

		long preWireTs;
		// The packet is written directly only when nothing is already buffered. This keeps packets
		// in order, because earlier buffered bytes must reach the wire first.
		if (outputBuffer.getLength() == 0 && flush) {
			// The timestamp goes into the packet header before the direct write, so it is included
			// in the bytes that are sent.
			packet.getHeader().setPreWireTs(preWireTs = UtlTime.now());
			if (tracer.debug) {
				tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
						+ "'] Writing packet direct...", Level.DEBUG);
			}
			writePacketDirect(packet);
		} else {
			if (tracer.debug) {
				tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
						+ "'] Writing packet " + "to buffer (outputBufferLength=" + outputBuffer.getLength()
						+ ")...", Level.DEBUG);
			}

			// append serialized packet to output buffer
			int serializedPacketPosInOutputBuffer = outputBuffer.getLength();
			packet.getTo(outputBuffer, serializedPacketPosInOutputBuffer);

			if (tracer.debug) {
				tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
						+ "'] Packet " + "written to buffer (outputBufferLength=" + outputBuffer.getLength()
						+ ")...", Level.DEBUG);
			}

			// set the pre-wire timestamp in packet header
			preWireTs = UtlTime.now();
			PktHeader.setPreWireTs(outputBuffer, serializedPacketPosInOutputBuffer, preWireTs);

			// check if we should auto-flush (size exceeded auto flush threshold)
			if (flush || outputBuffer.getLength() >= autoFlushSize) {
				if (tracer.debug) {
					tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
							+ "'] Flushing buffer...", Level.DEBUG);
				}
				writeOutputBuffer();
			}
		}

		return preWireTs;
	}

	/**
	 * Output a serialized packet to this member.
	 * 
	 * @param serializedPacket
	 *            The serialized packet to write to this member's link.
	 * @param flush
	 *            An optional indicator to force a buffer flush.
	 * 
	 * @throws EStoreReplicatorMemberLinkException
	 *             on failure to output packet.
	 * 
	 * @return The timestamp of when the packet was written to the wire.
	 */
	final long write(final IOElasticBuffer serializedPacket, boolean flush)
			throws EStoreReplicatorMemberLinkException {
		if (tracer.debug) {
			tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
					+ "'] Sending serialized packet " + "(outputBufferLength=" + outputBuffer.getLength()
					+ ", packetSerializedLength=" + serializedPacket.getLength() + ", flush=" + flush
					+ ")...", Level.DEBUG);
		}

		// If the link writes with native IO, we have nothing in the buffer, and we were asked
		// to flush then go directly to output. Otherwise append a copy to the buffer.
		long preWireTs;
		// The direct path also requires native IO writes; without native IO, the packet is always
		// copied into the output buffer.
		if (link.usingNativeIOForWrite() && outputBuffer.getLength() == 0 && flush) {
			// This stamps the timestamp into the caller's buffer at offset 0, which changes the
			// caller's serialized packet.
			PktHeader.setPreWireTs(serializedPacket, 0, preWireTs = UtlTime.now());
			if (tracer.debug) {
				tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
						+ "'] Writing serialized packet direct...", Level.DEBUG);
			}
			writePacketDirect(serializedPacket);
		} else {
			if (tracer.debug) {
				tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
						+ "'] Writing serialized packet " + "to buffer (outputBufferLength="
						+ outputBuffer.getLength() + ")...", Level.DEBUG);
			}

			// append serialized packet to output buffer
			final int serializedPacketPosInBuffer = outputBuffer.getLength();
			outputBuffer.putFrom(serializedPacketPosInBuffer, serializedPacket, 0,
				serializedPacket.getLength());
			if (tracer.debug) {
				tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
						+ "'] Serialized packet written to buffer " + "(outputBufferLength="
						+ outputBuffer.getLength() + ")...", Level.DEBUG);
			}

			// mark the wire timestamp
			preWireTs = UtlTime.now();
			PktHeader.setPreWireTs(outputBuffer, serializedPacketPosInBuffer, preWireTs);

			// check if we should auto-flush
			if (flush || outputBuffer.getLength() > autoFlushSize) {
				if (tracer.debug) {
					tracer.log(member.getReplicator().getTracePrefix() + "[Member '" + member.getName()
							+ "'] Flushing buffer...", Level.DEBUG);
				}
				writeOutputBuffer();
			}
		}

		return preWireTs;
	}

	/**
	 * Closes this link.
	 *
	 * @throws EEmxException
	 *             on error
	 */
	final void close() throws EEmxException {
		// The reader is stopped before the link is closed, as shutdown() expects its caller to
		// close the link.
		reader.shutdown();
		link.close();
	}
}
