package com.prilavia.rog.log;

import com.prilavia.rog.IRogChangeDataCaptureHandler;
import com.prilavia.trace.Tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Hands the committed changes of a CDC-enabled log to a handler. Each run reads from the
 * metadata's CDC log number and cursor on up to the end of what the live log holds; the cursor
 * moves past each commit handed over, and when a log older than the live one is consumed the
 * CDC log number moves to the next one, so the consumed log can be scavenged.
 */
public final class RogLogCdcProcessor {

    /**
     * The CDC settings: the "cdc."-prefixed properties of the log, without the prefix.
     */
    public static final class Params {
        private final Properties props;

        private Params(Properties props) {
            this.props = props;
        }

        public static Params create(Properties props) {
            // Example: the key "cdc.x" is kept as "x"; keys without the prefix are dropped.
            final String prefix = "cdc.";
            final Properties cdcProps = new Properties();
            for (Map.Entry<Object, Object> prop : props.entrySet()) {
                // String.valueOf, because a Properties key need not be a String.
                final String key = String.valueOf(prop.getKey());
                if (key.startsWith(prefix)) {
                    cdcProps.put(key.substring(prefix.length()), prop.getValue());
                }
            }
            return new Params(cdcProps);
        }

        void dump(String prefix, StringBuilder sb) {
            sb.append(prefix).append("cdc {\n");
            for (String key : props.stringPropertyNames()) {
                sb.append(prefix).append("...").append(key).append("=").append(props.getProperty(key)).append("\n");
            }
            sb.append(prefix).append("}\n");
        }
    }

    private final RogLog log;
    private final IRogChangeDataCaptureHandler handler;
    private final Params params;
    private final Tracer tracer;

    RogLogCdcProcessor(RogLog log, IRogChangeDataCaptureHandler handler, Params params) {
        if (handler == null) {
            throw new IllegalArgumentException("handler cannot be null");
        }
        this.log = log;
        this.handler = handler;
        this.params = params;
        this.tracer = log.getTracer();
    }

    /**
     * Hands over every change committed since the last run (the log must be open and CDC enabled).
     *
     * @return the number of changes handed over
     */
    public int run() throws Exception {
        final RogLogMetadata metadata = log.getMetadata();
        if (!log.isOpen() || !metadata.isCdcEnabled()) {
            throw new IllegalStateException("CDC needs an open log with CDC enabled");
        }
        if (tracer.debug) {
            final StringBuilder sb = new StringBuilder();
            params.dump("...", sb);
            tracer.log("[RogLogCdcProcessor->'" + log.getName() + "'] Running (log #" + metadata.getCdcLogNumber() + ", cursor=" + metadata.getCdcCursor() + ") with\n" + sb, Tracer.Level.DEBUG);
        }
        int count = 0;
        final List<RogLogReader.Entry> transaction = new ArrayList<RogLogReader.Entry>();
        for (int logNumber = log.skipCdcOverMissing();; logNumber++) {
            final RogLogReader reader = new RogLogReader(log, logNumber, tracer, "[RogLogCdcProcessor->'" + log.getName() + "'] ");
            try {
                // Cursor 0 means the start of the log; a positive cursor resumes just after the
                // last commit handed over.
                if (metadata.getCdcCursor() > 0) {
                    reader.seek(metadata.getCdcCursor());
                }
                // Entries of a transaction left uncommitted at the end of the previous log are
                // dropped, not carried into this one.
                transaction.clear();
                for (RogLogReader.Entry entry; (entry = reader.next()) != null;) {
                    transaction.add(entry);
                    // Changes are handed over only once the commit entry is read. Entries after
                    // the last commit stay before the cursor and are read again on the next run.
                    if (entry.commitEnd) {
                        for (RogLogReader.Entry change : transaction) {
                            handler.onChange(change);
                        }
                        count += transaction.size();
                        transaction.clear();
                        // The cursor moves only after every change of the transaction has been
                        // handed over, so a throw from onChange leaves it at that transaction's
                        // start.
                        metadata.setCdcCursor(entry.getFilePosition() + entry.getSize());
                    }
                }
            } finally {
                reader.close();
            }
            // The run always ends on the live log, with the cursor kept where it stopped there.
            if (logNumber >= metadata.getLiveLogNumber()) {
                return count;
            }
            // this log is consumed: move to the next one and let scavenging delete it
            metadata.setCdcLogNumber(logNumber + 1);
            // The next log is read from its start.
            metadata.setCdcCursor(0);
            log.scavenge();
        }
    }
}
