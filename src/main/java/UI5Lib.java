import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class UI5Lib {
    private static final long serialVersionUID = 1L;
    private Context ctx;

    private Scriptable scope;

    private UI5Wrapper ui5;

    public UI5Lib() {
        ui5 = new UI5Wrapper(this);
        // receiveData only starts the listener thread and returns, so initialize runs while lines
        // from the host may already be evaluated.
        receiveData();
        ui5.initialize();
    }

    /**
     *
     * Send data as one line on standard output
     *
     * @param cmd
     */
    public void sendData(String cmd) {
        try {
            // Encoded as UTF-8 whatever the platform's default charset, with the newline that ends
            // each message.
            byte[] bytes = (cmd + "\n").getBytes("utf-8");

            DataOutputStream dataOutputStream = new DataOutputStream(System.out);
            dataOutputStream.write(bytes);
            // Flushed at once so the host sees each line as soon as it is sent.
            dataOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * Receive calls line by line from standard input and evaluate them
     * against the wrapper on a listener thread
     */
    public void receiveData() {
        Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                // A Rhino Context belongs to the thread that entered it, so every evaluation stays
                // on this listener thread.
                ctx = Context.enter();
                // scripts reach the wrapper and the Strings it returns, and no other Java class
                ctx.setClassShutter(new ClassShutter() {
                    @Override
                    public boolean visibleToScripts(String className) {
                        return className.equals(UI5Wrapper.class.getName())
                                || className.equals(String.class.getName());
                    }
                });
                scope = ctx.initStandardObjects();
                // Scripts reach the wrapper under the name jsc.
                scope.put("jsc", scope, ui5);

                while (true) {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

                        String txt = null;
                        while ((txt = in.readLine()) != null) {
                            int lb = txt.indexOf("(");
                            int rb = txt.indexOf(")");

                            // only lines that look like a method call are evaluated
                            if (lb >= 0 && rb >= 0 && lb < rb) {
                                try {
                                    // A line such as setStreamName("abc") is run as
                                    // jsc.setStreamName("abc").
                                    Object result = ctx.evaluateString(scope, "jsc." + txt, null, 0, null);
                                    // A void method gives Undefined, not a Java object, so such a
                                    // call sends no answer.
                                    if (result != null){
                                        if (result instanceof NativeJavaObject) {
                                            NativeJavaObject njObj = (NativeJavaObject) result;
                                            sendData("JSC_Result:" + txt + "|Returns|" + njObj.getDefaultValue(null));
                                        }
                                    }
                                } catch (RuntimeException e) {
                                    // A line that fails is logged to standard error, and the next
                                    // line is read.
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        listener.start();
    }

    /**
     *
     * Send an event as one line on standard output
     *
     * @param oprt: The operation of the event.
     * @param code: The code or message of the event.
     * @param desc: The description of this event.
     */
    public void VHEvent(String oprt, String code, String desc) {
        // For example JSC_Event:Sharing|Events|No Windows|Events|No Windows Is Sharing.
        sendData("JSC_Event:" + oprt + "|Events|" + code + "|Events|" + desc);
    }

    public static void main(String[] args) {
        new UI5Lib();
    }

}
