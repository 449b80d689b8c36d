/*
 * Single shared logger that writes every message to standard error behind its level in brackets,
 * as in "[WARN] message". Every public method funnels into print. The error overloads append
 * either a throwable's string form or a code, an argument and a detail. Both safeLogInfo variants
 * catch runtime exceptions raised while building the text, so a failing toString or formatter
 * still produces a line.
 */
package whitesource.analysis.utils;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

public final class ViaLogger {
    @Getter
    private static final ViaLogger instance = new ViaLogger();

    private ViaLogger() {
    }

    public void log(final String message) {
        print("INFO", message);
    }

    public void debug(final String message) {
        print("DEBUG", message);
    }

    public void warn(final String message) {
        print("WARN", message);
    }

    public void error(final String message) {
        print("ERROR", message);
    }

    public void error(final String message, final Throwable throwable) {
        print("ERROR", message + " " + throwable);
    }

    public void error(final MessageCode code, final String argument, final String detail) {
        print("ERROR", code + " " + argument + " " + detail);
    }

    public void safeLogInfo(final String message, final Object value) {
        try {
            log(message + " " + value);
        } catch (final RuntimeException ex) {
            // The fallback uses only the class name, so the value's toString is not called a
            // second time.
            log(message + " <unprintable " + value.getClass().getSimpleName() + ">");
        }
    }

    public <T> void safeLogInfo(final List<T> values, final String message, final Function<T, String> formatter) {
        try {
            // Values are joined with arrows, so the list [a, b] logs "message a -> b".
            log(message + " " + values.stream().map(formatter).collect(Collectors.joining(" -> ")));
        } catch (final RuntimeException ex) {
            log(message + " <unprintable>");
        }
    }

    private static void print(final String level, final String message) {
        System.err.println("[" + level + "] " + message);
    }
}
