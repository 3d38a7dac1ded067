/*
 * Runs DHCP-based IPoE on one interface as a state machine, with stopped, waiting and running
 * states under a default parent that logs and drops any message they leave unhandled. A controller
 * drives it with CMD_START_IPOE and CMD_STOP_IPOE. When pre-start notification is registered, a
 * start first sends CMD_PRE_IPOE_ACTION to the controller and waits for
 * CMD_PRE_IPOE_ACTION_COMPLETE before running DHCP. runIpoe does the DHCP work and reports each
 * outcome back as CMD_POST_IPOE_ACTION. Option 60 and 125 settings are kept in fields and read at
 * each start.
 */
package android.net;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;

public class IpoeStateMachine extends StateMachine {
    private static final String TAG = "IpoeStateMachine";
    private static final boolean DBG = false;
    private static final String WAKELOCK_TAG = "IPOE";

    private final String mInterfaceName;

    private DhcpResults mDhcpResults;
    private Context mContext;
    private StateMachine mController;
    private int mOpt60State;
    private String mOpt60Login;
    private String mOpt60Password;
    private int mOpt125State;
    private String mOpt125Info;
    // Registration flags
    private boolean mRegisteredForPreIpoeNotification = false;

    private static final int BASE = 589824;
    public static final int CMD_START_IPOE = BASE + 1;
    public static final int CMD_STOP_IPOE = BASE + 2;

    /* indicates an event that needs to be handled before IPoE starts on the iface */
    public static final int CMD_PRE_IPOE_ACTION = BASE + 4;

    /* indicates the results of IPOE process
     * arg1 = {IPOE_SUCCESS/IPOE_FAILURE}
     * obj = Dhcp results on success
     */
    public static final int CMD_POST_IPOE_ACTION = BASE + 5;

    /* indicates a forced quit */
    public static final int CMD_ON_QUIT = BASE + 6;

    /**
     * Command from controller to indicate DHCP is clear to go
     */
    public static final int CMD_PRE_IPOE_ACTION_COMPLETE = BASE + 7;

    public static final int IPOE_SUCCESS = 1;
    public static final int IPOE_FAILURE = 2;

    private enum IpoeAction { START, STOP }

    private State mDefaultState = new DefaultState();
    private State mStoppedState = new StoppedState();
    private State mWaitBeforeStartState = new WaitBeforeStartState();
    private State mRunningState = new RunningState();

    /**
     * All three working states are children of mDefaultState, so a message they return as
     * NOT_HANDLED reaches DefaultState. The machine begins in mStoppedState.
     */
    private IpoeStateMachine(Context context, StateMachine controller, String intf, int opt60State,
    String opt60Login, String opt60Password, int opt125State, String opt125Info) {
        super("IpoeStateMachine");
        mContext = context;
        mController = controller;
        mInterfaceName = intf;
        mOpt60State = opt60State;
        mOpt60Login = opt60Login;
        mOpt60Password = opt60Password;
        mOpt125State = opt125State;
        mOpt125Info = opt125Info;

        addState(mDefaultState);
            addState(mStoppedState, mDefaultState);
            addState(mWaitBeforeStartState, mDefaultState);
            addState(mRunningState, mDefaultState);
            setInitialState(mStoppedState);
    }

    /**
     * The constructor is private, so instances come from here. The machine is already started when
     * returned, so it can take messages at once.
     */
    public static IpoeStateMachine makeIpoeStateMachine(Context context,
            StateMachine controller, String intf,
            int opt60State, String opt60Login, String opt60Password,
            int opt125State, String opt125Info) {
        IpoeStateMachine psm = new IpoeStateMachine(
                context, controller, intf, opt60State,
                opt60Login, opt60Password, opt125State, opt125Info);
        psm.start();
        return psm;
    }

    /**
     * Ask for the controller to be notified before IPoE starts.
     */
    public void registerForPreIpoeNotification() {
        // Read only when CMD_START_IPOE arrives in StoppedState, so registering before any start
        // decides which start path is taken.
        mRegisteredForPreIpoeNotification = true;
    }

    /**
     * provide a new value in runtime
     */
    public void setIpoeOpt60State(int opt60) {
        // These setters change only the stored fields, which runIpoe reads at the next START; a
        // lease already obtained is not touched.
        mOpt60State = opt60;
    }

    public void setIpoeOpt60Login(String opt60Login) {
        mOpt60Login = opt60Login;
    }

    public void setIpoeOpt60Password(String opt60pwd) {
        mOpt60Password = opt60pwd;
    }

    public void setIpoeOpt125State(int opt125) {
        mOpt125State = opt125;
    }

    public void setIpoeOpt125Info(String opt125Info) {
        mOpt125Info = opt125Info;
    }

    /**
     * Quit the StateMachine.
     * this can be called from outside of StateMachine to shut down IpoeStateMachine
     */
    public void doQuit() {
        quit();
    }

    @Override
    protected void onQuitting() {
        // On quit, the controller, if one was given, gets CMD_ON_QUIT.
        if (mController != null)
            mController.sendMessage(CMD_ON_QUIT);
    }

    class DefaultState extends State {
        @Override
        public void enter() {
        }
        public void exit() {
        }
        /**
         * Returns HANDLED for every message, so anything that reaches here is logged once and
         * dropped rather than passed further up.
         */
        public boolean processMessage(Message message) {
            switch (message.what) {
                default:
                    Log.e(TAG, "Error! unhandled message  " + message);
                    break;
            }
            return HANDLED;
        }
    }

    class StoppedState extends State {
        @Override
        public void enter() {

        }
        public void exit() {

        }
        public boolean processMessage(Message message) {
            boolean retValue = HANDLED;
            switch (message.what) {
                case CMD_START_IPOE :
                    // With notification registered, the controller gets CMD_PRE_IPOE_ACTION, and
                    // DHCP waits until it answers with CMD_PRE_IPOE_ACTION_COMPLETE in
                    // WaitBeforeStartState.
                    if (mRegisteredForPreIpoeNotification) {
                        if (mController != null) {
                            mController.sendMessage(CMD_PRE_IPOE_ACTION);
                        }
                        transitionTo(mWaitBeforeStartState);
                    } else {
                        // If DHCP fails the machine stays stopped; the controller has already been
                        // told IPOE_FAILURE by runIpoe.
                        if (runIpoe(IpoeAction.START)) {
                            transitionTo(mRunningState);
                        }
                    }
                    break;
                case CMD_STOP_IPOE :
                    // nothing to do
                    break;
                default:
                    retValue = NOT_HANDLED;
                    break;
            }
            return retValue;
        }
    }

    class WaitBeforeStartState extends State {
        @Override
        public void enter() {
        }
        public void exit() {
        }
        public boolean processMessage(Message message) {
            boolean retValue = HANDLED;
            switch (message.what) {
                // A repeated start while waiting is ignored, since one handshake is already
                // pending.
                case CMD_START_IPOE :
                    break;
                case CMD_STOP_IPOE :
                    runIpoe(IpoeAction.STOP);
                    transitionTo(mStoppedState);
                    break;
                // The controller's go-ahead: DHCP runs now, and on failure the machine returns to
                // StoppedState instead of waiting again.
                case CMD_PRE_IPOE_ACTION_COMPLETE :
                    if (runIpoe(IpoeAction.START)) {
                        transitionTo(mRunningState);
                    } else {
                        transitionTo(mStoppedState);
                    }
                    break;
                default:
                    retValue = NOT_HANDLED;
                    break;
            }
            return retValue;
        }
    }

    class RunningState extends State {
        @Override
        public void enter() {

        }
        public void exit() {

        }
        public boolean processMessage(Message message) {
            boolean retValue = HANDLED;
            switch (message.what) {
                // Already running, so a further start is ignored; a restart needs CMD_STOP_IPOE
                // first.
                case CMD_START_IPOE :
                    break;
                case CMD_STOP_IPOE :
                    runIpoe(IpoeAction.STOP);
                    transitionTo(mStoppedState);
                    break;
                default:
                    retValue = NOT_HANDLED;
                    break;
            }
            return retValue;
        }
    }

    /**
     * Returns true only for a START whose DHCP run succeeded. A STOP leaves success false, so it
     * takes the failure branch and the controller receives CMD_POST_IPOE_ACTION with IPOE_FAILURE.
     */
    private boolean runIpoe(IpoeAction action) {
        DhcpResults dhcpResults = new DhcpResults();
        boolean success = false;

        if (action == IpoeAction.START) {
            //start with clean state
            NetworkUtils.stopDhcp(mInterfaceName);
            success = NetworkUtils.runDhcpPlus(mInterfaceName, dhcpResults, mOpt60State, mOpt60Login, mOpt60Password, mOpt125State, mOpt125Info);
        }

        if (action == IpoeAction.STOP) {
            NetworkUtils.stopDhcp(mInterfaceName);
        }


        if (success) {
            // mDhcpResults is replaced only on success; a failed run leaves the previous results
            // in place. The same object goes to the controller as the message obj.
            mDhcpResults = dhcpResults;
            mController.obtainMessage(CMD_POST_IPOE_ACTION, IPOE_SUCCESS, 0, dhcpResults).sendToTarget();
        } else {
            Log.e(TAG, "DHCP failed on " + mInterfaceName);
            // The failure path stops DHCP again before reporting, so the interface is left with no
            // DHCP session running.
            NetworkUtils.stopDhcp(mInterfaceName);
            mController.obtainMessage(CMD_POST_IPOE_ACTION, IPOE_FAILURE, 0).sendToTarget();
        }
        return success;
    }

}
