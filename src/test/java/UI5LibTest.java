/*
 * Runs UI5Lib with standard input fed from a pipe and standard output collected into a buffer,
 * then types calls one per line and polls the collected output for "JSC_Result:" and "JSC_Event:"
 * lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * UI5Lib driven as the host drives it: calls typed on standard input, answers read from standard
 * output.
 */
public class UI5LibTest {
    /**
     * A StringBuffer, because UI5Lib writes while the test thread reads; the constructor returns
     * before any line is typed.
     */
    private StringBuffer answers = new StringBuffer();

    private String waitForLine(String prefix) throws InterruptedException {
        // 250 checks 20 ms apart, about five seconds. On a timeout it returns a message instead of
        // failing, so assertEquals shows the output.
        for (int i = 0; i < 250; i++) {
            for (String line : answers.toString().split("\n")) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(20);
        }
        return "no line " + prefix + " in: " + answers;
    }

    @Test
    public void answersTypedCallsOneALine() throws Exception {
        PipedOutputStream typed = new PipedOutputStream();
        System.setIn(new PipedInputStream(typed));
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                answers.append((char) b);
            }
        }, true, "ISO-8859-1"));
        try {
            new UI5Lib();
            PrintStream host = new PrintStream(typed, true, "utf-8");
            host.println("setStreamName(\"abc\")");
            host.println("setScreenSharePageURL(\"http://localhost/s/\")");
            // The bare name gets no answer: only one "JSC_" line is expected after both forms.
            host.println("getScreenSharePage");
            host.println("getScreenSharePage()");
            assertEquals("JSC_Result:getScreenSharePage()|Returns|http://localhost/s/abc",
                    waitForLine("JSC_Result:getScreenSharePage"));
            assertEquals(1, answers.toString().split("JSC_").length - 1);

            // a line that fails to run is dropped, and the next one is answered
            host.println("getRandomString(8))");
            host.println("getRandomString(8)");
            assertTrue(waitForLine("JSC_Result:getRandomString(8)|").matches(".*\\|[0-9A-Za-z]{8}"));

            host.println("getStopToolbarConfig()");
            assertTrue(waitForLine("JSC_Result:getStopToolbarConfig()|Returns|<?xml")
                    .contains("name=\"StopRemoteControl\""));

            // No window matches, so UI5Lib reports an event instead of a result.
            host.println("start_streaming(\"vproc:WindowCapture&name:no such window\")");
            assertEquals("JSC_Event:Sharing|Events|No Windows|Events|No Windows Is Sharing",
                    waitForLine("JSC_Event:"));
            host.println("stop_streaming()");
        } finally {
            // Restored in finally so that JUnit's own output goes back to the console even if an
            // assertion fails.
            System.setOut(stdout);
        }
    }
}
