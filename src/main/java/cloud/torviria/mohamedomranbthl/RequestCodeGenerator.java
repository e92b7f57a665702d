package cloud.torviria.mohamedomranbthl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other within the process, so PendingIntents whose
 * intents are otherwise equal stay distinct.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
