/*
 * As a JUnit rule, it swaps System.out for itself around each test and restores the previous
 * stream afterwards, even when the test fails. Each println(String) is both stored and forwarded,
 * so output still reaches the console. sent then filters the stored lines by the "UnitySendMessage
 * object.method: " prefix to recover the message arguments.
 */
package com.eltelor.FurbyWorldAPPSTORE;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records what the Unity stand-in prints while a test runs: the messages sent to Unity and the
 * Unity view's pause and resume.
 */
public class UnityMessages extends PrintStream implements TestRule {
    /**
     * Synchronized because lines may be printed from threads other than the test thread.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    public UnityMessages() {
        // Autoflush is on, and the stream wraps whichever System.out exists when the rule is
        // built.
        super(System.out, true);
    }

    /**
     * Only println(String) is recorded; print calls and println of other types pass through
     * unrecorded.
     */
    @Override
    public void println(String line) {
        lines.add(line);
        super.println(line);
    }

    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                PrintStream out = System.out;
                System.setOut(UnityMessages.this);
                try {
                    base.evaluate();
                } finally {
                    System.setOut(out);
                }
            }
        };
    }

    /** The arguments sent to object.method, oldest first. */
    public List<String> sent(String object, String method) {
        String prefix = "UnitySendMessage " + object + "." + method + ": ";
        List<String> args = new ArrayList<String>();
        // The synchronized wrapper needs a manual lock while it is iterated.
        synchronized (lines) {
            for (String line : lines)
                if (line.startsWith(prefix))
                    args.add(line.substring(prefix.length()));
        }
        return args;
    }

    public boolean printed(String line) {
        // This matches whole lines only, for example "UnityPlayer paused".
        return lines.contains(line);
    }

    public void clear() {
        lines.clear();
    }
}
