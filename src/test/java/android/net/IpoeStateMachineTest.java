/*
 * Runs IpoeStateMachine against a recording controller machine and checks what it posts back for
 * start, stop, the pre-IPoE handshake and quit. Every outcome arrives as a message in the received
 * queue, which the controller's thread fills and next reads with a 5 s limit. The lease comes from
 * the interface named at construction, so lo gives a success with its address and nosuch0 gives a
 * failure.
 */
package android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Message;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IpoeStateMachineTest {
    /**
     * A blocking queue because the controller's handler thread adds to it while the test thread
     * polls.
     */
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    private StateMachine controller;
    private IpoeStateMachine ipoe;

    /** The ethernet controller's part: it keeps each message the IPoE machine sends it. */
    @Before
    public void setUp() {
        controller = new StateMachine("controller") {
            {
                State recorder = new State() {
                    @Override
                    public boolean processMessage(Message message) {
                        // Copied with obtain because the original message is recycled after
                        // processMessage returns.
                        received.add(Message.obtain(message));
                        return HANDLED;
                    }
                };
                addState(recorder);
                setInitialState(recorder);
            }
        };
        controller.start();
    }

    @After
    public void tearDown() {
        ipoe.quitNow();
        controller.quitNow();
    }

    /**
     * Each test builds its own machine with fixed opt60 and opt125 values, and tearDown quits it.
     */
    private void make(String intf) {
        ipoe = IpoeStateMachine.makeIpoeStateMachine(RuntimeEnvironment.getApplication(),
                controller, intf, 1, "login", "password", 1, "info");
    }

    private Message next() throws InterruptedException {
        Message message = received.poll(5, TimeUnit.SECONDS);
        // A missing message within 5 s fails the test here rather than later.
        assertNotNull(message);
        return message;
    }

    private Message assertPost(int result) throws InterruptedException {
        Message message = next();
        assertEquals(IpoeStateMachine.CMD_POST_IPOE_ACTION, message.what);
        assertEquals(result, message.arg1);
        return message;
    }

    @Test
    public void startReportsSuccessWithTheLease() throws Exception {
        make("lo");
        ipoe.sendMessage(IpoeStateMachine.CMD_START_IPOE);
        Message message = assertPost(IpoeStateMachine.IPOE_SUCCESS);
        assertEquals("127.0.0.1/8", message.obj.toString());
    }

    @Test
    public void failedStartStaysStopped() throws Exception {
        make("nosuch0");
        ipoe.sendMessage(IpoeStateMachine.CMD_START_IPOE);
        assertPost(IpoeStateMachine.IPOE_FAILURE);
        ipoe.sendMessage(IpoeStateMachine.CMD_START_IPOE);
        // A second start after a failure is accepted and fails again, so a failed start leaves the
        // machine stopped and ready.
        assertPost(IpoeStateMachine.IPOE_FAILURE);
    }

    @Test
    public void preIpoeNotificationWaitsForTheController() throws Exception {
        make("lo");
        ipoe.registerForPreIpoeNotification();
        ipoe.sendMessage(IpoeStateMachine.CMD_START_IPOE);
        assertEquals(IpoeStateMachine.CMD_PRE_IPOE_ACTION, next().what);
        // No result within 300 ms: after CMD_PRE_IPOE_ACTION, the machine waits for the
        // controller's completion message.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        ipoe.sendMessage(IpoeStateMachine.CMD_STOP_IPOE);
        // A stop during that wait reports failure.
        assertPost(IpoeStateMachine.IPOE_FAILURE);
        ipoe.sendMessage(IpoeStateMachine.CMD_START_IPOE);
        assertEquals(IpoeStateMachine.CMD_PRE_IPOE_ACTION, next().what);
        ipoe.sendMessage(IpoeStateMachine.CMD_PRE_IPOE_ACTION_COMPLETE);
        // CMD_PRE_IPOE_ACTION_COMPLETE ends the wait, and the start goes on to success.
        assertPost(IpoeStateMachine.IPOE_SUCCESS);
    }

    @Test
    public void stopReportsFailureAndReturnsToStopped() throws Exception {
        make("lo");
        ipoe.sendMessage(IpoeStateMachine.CMD_START_IPOE);
        assertPost(IpoeStateMachine.IPOE_SUCCESS);
        ipoe.sendMessage(IpoeStateMachine.CMD_STOP_IPOE);
        assertPost(IpoeStateMachine.IPOE_FAILURE);
        ipoe.sendMessage(IpoeStateMachine.CMD_START_IPOE);
        // Start works again after stop, so stop returns the machine to its stopped state.
        assertPost(IpoeStateMachine.IPOE_SUCCESS);
    }

    @Test
    public void doQuitTellsTheController() throws Exception {
        make("lo");
        ipoe.doQuit();
        assertEquals(IpoeStateMachine.CMD_ON_QUIT, next().what);
    }
}
