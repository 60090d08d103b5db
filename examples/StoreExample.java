/*
 * Connects to a replicated store named "example", lets the primary write the command-line texts,
 * and prints what every member sees. The main method saves the persister and replicator
 * descriptors under the names that the store descriptor then refers to. It creates the binding
 * with an event handler and opens it, and only the primary puts and commits. It then sleeps and
 * closes the binding. The helpers message and text turn a UTF-8 string into a packet message body
 * and back, and the handler uses text to print each object that is added or updated.
 */
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreCommitCompletionEvent;
import com.prilavia.ods.IStoreEvent;
import com.prilavia.ods.IStoreEventHandler;
import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.StoreBinding;
import com.prilavia.ods.StoreDescriptor;
import com.prilavia.ods.StoreEventTypes;
import com.prilavia.ods.StorePersisterDescriptor;
import com.prilavia.ods.StoreReplicatorDescriptor;
import com.prilavia.ods.impl.StoreObjectEvent;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.rog.impl.RogPacketMessage;

import java.nio.charset.StandardCharsets;

/**
 * Opens a member of the store "example" (a RogLog persister under ./rdat and a replicator), prints
 * the objects it recovered or was given by the primary, puts and commits one packet message per
 * command-line text when it is primary, prints its role and the commit completions, and closes.
 *
 * Usage: StoreExample memberName [text ...]
 */
public class StoreExample {
    /**
     * Copies the body bytes of the serialized packet into a new array before disposing of the
     * packet, so the returned string does not depend on the packet's buffer. For example, an
     * object made by message("hi") has a body of length 2 and reads back as "hi". The cast works
     * because every object this program puts is a RogPacketMessage.
     */
    private static String text(IStoreObject object) {
        final PktPacket packet = ((RogPacketMessage) object).serializeToPacket();
        final IOElasticBuffer body = packet.getBody().getBuffer();
        final byte[] bytes = new byte[body.getLength()];
        body.getBackingBufferUnsafe().getBytes(body.getOffset(), bytes, 0, bytes.length);
        packet.dispose();
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The body length is set to the UTF-8 byte count before the copy, so the body holds exactly
     * those bytes. That count can exceed the string length: "é" is one char but two bytes.
     */
    private static RogPacketMessage message(String text) {
        final PktPacket packet = PktFactory.getInstance().createPacket(256);
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        final IOElasticBuffer body = packet.getBody().getBuffer();
        body.setLength(bytes.length);
        body.getBackingBufferUnsafe().putBytes(body.getOffset(), bytes, 0, bytes.length);
        return RogPacketMessage.create().deserializeFromPacket(packet);
    }

    public static void main(String[] args) throws Exception {
        // Exits before args[0] is read, so the program never fails with an index error when no
        // member name is given.
        if (args.length == 0) {
            System.err.println("Usage: StoreExample memberName [text ...]");
            System.exit(1);
        }
        final String member = args[0];
        // Both descriptors are saved before the store descriptor names them with
        // setPersister("example-log") and setReplicator("example").
        StorePersisterDescriptor.create("example-log").save();
        StoreReplicatorDescriptor.create("example").setProperty("initWaitTime", "3000").save();
        final StoreDescriptor descriptor = StoreDescriptor.create("example").setPersister("example-log")
                .setReplicator("example");

        final IStoreEventHandler handler = new IStoreEventHandler() {
            @Override
            public void onEvent(IStoreEvent event) {
                switch (event.getType()) {
                case StoreEventTypes.OBJECT_ADDED:
                case StoreEventTypes.OBJECT_UPDATED:
                    // Added and updated objects both arrive as StoreObjectEvent, which is what
                    // this cast relies on.
                    final IStoreObject object = ((StoreObjectEvent) event).getObject();
                    System.out.println("[" + member + "] object " + object.getOid() + ": " + text(object));
                    break;
                case StoreEventTypes.COMMIT_COMPLETION:
                    final IStoreCommitCompletionEvent completion = (IStoreCommitCompletionEvent) event;
                    System.out.println("[" + member + "] commit " + completion.getTransactionId() + " completed"
                            + (completion.getException() == null ? "" : " with " + completion.getException()));
                    break;
                case StoreEventTypes.BINDING_ROLE_CHANGED:
                    System.out.println("[" + member + "] role is now " + event.getSource().getRole());
                    break;
                default:
                    break;
                }
            }
        };

        final IStoreBinding binding = StoreBinding.create(member, descriptor, handler, 0);
        binding.open();
        System.out.println("[" + member + "] opened as " + binding.getRole() + " with " + binding.size()
                + " objects, " + binding.getMemberCount() + " member(s)");
        // Only a primary writes. A member that opens in another role only prints the objects and
        // events the primary sends it.
        if (binding.getRole() == IStoreBinding.Role.Primary && args.length > 1) {
            for (int i = 1; i < args.length; i++) {
                binding.put(message(args[i]));
            }
            // All texts are put first and then committed together in one commit. Its completion
            // reaches the handler as COMMIT_COMPLETION.
            binding.commit(binding.createCommitCompletionEvent());
        }
        // stay a while, so that another member run at the same time sees this one's objects
        Thread.sleep(5000);
        System.out.println("[" + member + "] closing as " + binding.getRole() + " with " + binding.size()
                + " objects");
        binding.close(0);
    }
}
