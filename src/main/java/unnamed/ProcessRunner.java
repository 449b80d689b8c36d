/*
 * Runs an external command and returns its exit code, discarding the command's standard output and
 * passing its error output through to this process's standard error.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ProcessRunner {
    private final String[] command;
    /**
     * Seconds to wait; the constructor does not set it, so it stays 0 until assigned, and waitFor
     * with 0 returns at once unless the process has already exited.
     */
    public int timeout;

    public int run() throws IOException, TimeoutException {
        final Process process = new ProcessBuilder(this.command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            if (!process.waitFor(this.timeout, TimeUnit.SECONDS)) {
                // The process is killed before throwing so it does not outlive the time limit.
                process.destroyForcibly();
                throw new TimeoutException("Process timed out after " + this.timeout + " s: " + String.join(" ", this.command));
            }
            return process.exitValue();
        } catch (final InterruptedException ex) {
            process.destroyForcibly();
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before the interruption is reported as an IOException subtype.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while running " + String.join(" ", this.command));
        }
    }
}
