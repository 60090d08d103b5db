package com.prilavia.ods;

import java.util.concurrent.CountDownLatch;

import com.prilavia.rog.impl.TestMessages;

/**
 * A store member in its own process, for StoreReplicationTest: args discovery folder, member name.
 * It opens alone (so as primary), commits two objects and prints PRIMARY; once a backup is
 * initialized it commits a third and prints COMMITTED when the commit completed; then it waits to be
 * killed.
 */
public final class StoreMemberProcess {
    /**
     * Both markers end in a newline. The parent test polls this process's output file for them.
     */
    static final String PRIMARY = "PRIMARY\n";
    static final String COMMITTED = "COMMITTED\n";

    public static void main(String[] args) throws Exception {
        // Two completions are awaited: the commit of c1 and c2, and the commit of c3.
        final CountDownLatch backupInitialized = new CountDownLatch(1), completions = new CountDownLatch(2);
        final IStoreBinding binding = StoreBinding.create(args[1], StoreReplicationTest.replicatedStore("pStore", args[0]), event -> {
            if (event.getType() == StoreEventTypes.MEMBER_INIT_COMPLETE) {
                backupInitialized.countDown();
            } else if (event.getType() == StoreEventTypes.COMMIT_COMPLETION) {
                completions.countDown();
            }
        }, 0);
        binding.open();
        binding.put(TestMessages.message("c1")).put(TestMessages.message("c2")).commit(null);
        System.out.print(PRIMARY);
        // c3 is committed only after the backup is initialized, so the backup gets it through
        // replication, after c1 and c2.
        backupInitialized.await();
        binding.put(TestMessages.message("c3")).commit(null);
        completions.await();
        System.out.print(COMMITTED);
        // Stays alive until killed, so the test decides when the primary disappears.
        Thread.sleep(Long.MAX_VALUE);
    }
}
