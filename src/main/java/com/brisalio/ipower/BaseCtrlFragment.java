/*
 * Runs the control page for one device, chosen by the host activity's m_devId. onCreateView
 * inflates the layout, hides the rows the device lacks, fills the DI spinners and wires listeners
 * that turn relay, USB, power-cycle and DI choices into commands. For ctrlType 0 these go over
 * HTTP through doCommPower; for ctrlType 1 they go as MQTT messages or P2P strings. Many commands
 * are followed by refreshCtrlDlg, which asks the device for its state, while the update methods
 * write values back into views found through m_rootView. A Timer repeats refreshCtrlDlg every 3
 * seconds for ctrlType 0 devices with DI inputs; onCreateView or onResume starts it, and onStop or
 * onDestroy cancels it.
 */
package com.brisalio.ipower;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every view lookup in the methods below goes through m_rootView, so they may only be called after
 * onCreateView has inflated it.
 */
public class BaseCtrlFragment extends Fragment {
    /**
     * Host activity, cast in onCreate, so the fragment must be attached to a DeviceCtrlActivity.
     * Its device store and m_devId select the device entry this page works on.
     */
    DeviceCtrlActivity m_activity;
    /**
     * Polling timer for the device state; null when none runs. A non-null value stops onCreateView
     * and onResume from starting a second one.
     */
    Timer m_fleshDiTimer = null;
    // The power-cycle countdown running on this view, if any.
    CountDownTimer m_countDown = null;
    /**
     * Set in onCreateView and used by every later lookup; onResume treats a non-null value as
     * proof that the views exist.
     */
    View m_rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView in the fragment lifecycle, so m_activity is ready when the
        // views are built.
        m_activity = (DeviceCtrlActivity) getActivity();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling that onStop cancelled starts again when the page comes back.
        if (m_rootView != null && m_fleshDiTimer == null) {
            final IPDeviceExt devExt = m_activity.m_myDevData.getDataById(m_activity.m_devId);
            // Same condition as in onCreateView: only ctrlType 0 devices with at least one DI
            // input are polled.
            if (devExt.getDiNum() != 0 && devExt.ctrlType == 0) {
                m_fleshDiTimer = new Timer();
                // First run at once, then every 3000 ms, on the Timer's own thread rather than the
                // main thread.
                m_fleshDiTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        refreshCtrlDlg(devExt);
                    }
                }, 0, 3000);
            }
        }
    }

    @Override
    public void onStop() {
        // Cancel, purge and clear the reference. A cancelled Timer cannot take new tasks, and a
        // null field lets onResume start a fresh one.
        if (m_fleshDiTimer != null){
            m_fleshDiTimer.cancel();
            m_fleshDiTimer.purge();
            m_fleshDiTimer = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown so its onTick and onFinish no longer run against the views of the
        // layout being torn down.
        if (m_countDown != null)
            m_countDown.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Same cleanup as onStop; it does nothing when onStop has already cleared the field.
        if (m_fleshDiTimer != null){
            m_fleshDiTimer.cancel();
            m_fleshDiTimer.purge();
            m_fleshDiTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        m_rootView = inflater.inflate(R.layout.ctrl_dev1, container, false);
        // devExt is captured by every listener and timer task below, so all of them act on this
        // one device entry.
        final IPDeviceExt devExt = m_activity.m_myDevData.getDataById(m_activity.m_devId);

        ImageButton refresh = (ImageButton) m_rootView.findViewById(R.id.imageButton1);
        TextView textView9 = (TextView) m_rootView.findViewById(R.id.textView9);

        final EditText tempreture = (EditText) m_rootView.findViewById(R.id.editText1);
        final TextView textView10 = (TextView) m_rootView.findViewById(R.id.textView10);
        final TextView textView1 = (TextView) m_rootView.findViewById(R.id.textView1);
        final TextView textView2 = (TextView) m_rootView.findViewById(R.id.textView2);
        final TextView textView3 = (TextView) m_rootView.findViewById(R.id.textView3);
        final TextView textView4 = (TextView) m_rootView.findViewById(R.id.textView4);
        final TextView textView5 = (TextView) m_rootView.findViewById(R.id.textView5);
        final TextView textView6 = (TextView) m_rootView.findViewById(R.id.textView6);
        final TextView textView7 = (TextView) m_rootView.findViewById(R.id.textView7);
        final TextView textView8 = (TextView) m_rootView.findViewById(R.id.textView8);

        final ToggleButton toggleButton1 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton1);
        final ToggleButton toggleButton2 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton2);
        final ToggleButton toggleButton3 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton3);
        final ToggleButton toggleButton4 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton4);
        final ToggleButton toggleButton5 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton5);
        final ToggleButton toggleButton6 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton6);
        final ToggleButton toggleButton7 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton7);
        final ToggleButton toggleButton8 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton8);

        final ToggleButton toggleButton9 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton9);
        final ToggleButton toggleButton10 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton10);
        final ToggleButton toggleButton11 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton11);
        final ToggleButton toggleButton12 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton12);
        final ToggleButton toggleButton13 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton13);
        final ToggleButton toggleButton14 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton14);
        final ToggleButton toggleButton15 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton15);
        final ToggleButton toggleButton16 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton16);

        final EditText current_1 = (EditText) m_rootView.findViewById(R.id.editText2);
        final EditText current_2 = (EditText) m_rootView.findViewById(R.id.editText3);
        final EditText current_3 = (EditText) m_rootView.findViewById(R.id.editText4);
        final EditText current_4 = (EditText) m_rootView.findViewById(R.id.editText5);
        final EditText current_5 = (EditText) m_rootView.findViewById(R.id.editText6);
        final EditText current_6 = (EditText) m_rootView.findViewById(R.id.editText7);
        final EditText current_7 = (EditText) m_rootView.findViewById(R.id.editText8);
        final EditText current_8 = (EditText) m_rootView.findViewById(R.id.editText9);

        final TextView textView11 = (TextView) m_rootView.findViewById(R.id.textView11);
        final TextView textView12 = (TextView) m_rootView.findViewById(R.id.textView12);
        final TextView textView13 = (TextView) m_rootView.findViewById(R.id.textView13);
        final TextView textView14 = (TextView) m_rootView.findViewById(R.id.textView14);
        final TextView textView15 = (TextView) m_rootView.findViewById(R.id.textView15);
        final TextView textView16 = (TextView) m_rootView.findViewById(R.id.textView16);
        final TextView textView17 = (TextView) m_rootView.findViewById(R.id.textView17);
        final TextView textView18 = (TextView) m_rootView.findViewById(R.id.textView18);

        final EditText power1_time = (EditText) m_rootView.findViewById(R.id.editText10);
        final Button power_cycle = (Button) m_rootView.findViewById(R.id.button1);

        final Spinner di1_repeat = (Spinner) m_rootView.findViewById(R.id.di1_repeat);
        final Spinner di2_repeat = (Spinner) m_rootView.findViewById(R.id.di2_repeat);
        final Spinner di3_repeat = (Spinner) m_rootView.findViewById(R.id.di3_repeat);
        final Spinner di4_repeat = (Spinner) m_rootView.findViewById(R.id.di4_repeat);
        // List index i (0 to 3) stands for DI input i+1, the same index the listeners and updateDi
        // use.
        final List<Spinner> repeatList = new ArrayList<Spinner>();
        repeatList.add(di1_repeat);
        repeatList.add(di2_repeat);
        repeatList.add(di3_repeat);
        repeatList.add(di4_repeat);

        final Spinner di1_action = (Spinner) m_rootView.findViewById(R.id.di1_action);
        final Spinner di2_action = (Spinner) m_rootView.findViewById(R.id.di2_action);
        final Spinner di3_action = (Spinner) m_rootView.findViewById(R.id.di3_action);
        final Spinner di4_action = (Spinner) m_rootView.findViewById(R.id.di4_action);
        final List<Spinner> actionList = new ArrayList<Spinner>();
        actionList.add(di1_action);
        actionList.add(di2_action);
        actionList.add(di3_action);
        actionList.add(di4_action);

        LinearLayout linearLayout1 = (LinearLayout) m_rootView.findViewById(R.id.linearLayout1);
        LinearLayout linearLayout2 = (LinearLayout) m_rootView.findViewById(R.id.linearLayout2);
        LinearLayout linearLayout3 = (LinearLayout) m_rootView.findViewById(R.id.linearLayout3);
        LinearLayout linearLayout4 = (LinearLayout) m_rootView.findViewById(R.id.linearLayout4);
        LinearLayout linearLayout5 = (LinearLayout) m_rootView.findViewById(R.id.linearLayout5);
        LinearLayout USB_usbPower = (LinearLayout) m_rootView.findViewById(R.id.linearLayout6);
        // The USB power rows stay hidden until updateUsbPowerState reports a USB port count.
        USB_usbPower.setVisibility(View.GONE);
        LinearLayout power3Row = (LinearLayout) m_rootView.findViewById(R.id.ll_power3);
        LinearLayout power4Row = (LinearLayout) m_rootView.findViewById(R.id.ll_power4);
        TextView repeatTitle = (TextView) m_rootView.findViewById(R.id.textView43);

        List<String> repeatItems = new ArrayList<String>();
        List<String> actionItems = new ArrayList<String>();
        TextView[] textViews = new TextView[]{textView1, textView2, textView3, textView4, textView5, textView6, textView7, textView8};


        {
            // Five items. Positions 0 to 3 mean that many repeats, and position 4 is sent as 5 by
            // SpinnerRepeatListener; updateDi maps 5 back to position 4.
            repeatItems.add(getString(R.string.none));
            repeatItems.add("1 " + getString(R.string.times));
            repeatItems.add("2 " + getString(R.string.times));
            repeatItems.add("3 " + getString(R.string.times));
            repeatItems.add(getString(R.string.always));

            ArrayAdapter<String> repeatAdapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_spinner_item, repeatItems);
            repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // One adapter serves all four repeat spinners, so their item lists are always the
            // same.
            di1_repeat.setAdapter(repeatAdapter);
            di2_repeat.setAdapter(repeatAdapter);
            di3_repeat.setAdapter(repeatAdapter);
            di4_repeat.setAdapter(repeatAdapter);
        }
        {
            // Position 0 is undo, and relay r (0-based) then owns positions 3r+1 (off), 3r+2 (on)
            // and 3r+3 (cycle). A two-port device gets 7 items. The port count must not exceed the
            // eight names in this array.
            String[] relays = new String[]{"RL1", "RL2", "RL3", "RL4", "RL5", "RL6", "RL7", "RL8"};
            actionItems.add(getString(R.string.undo));
            for (int i = 0; i < devExt.getDevicePortNum(); i++) {
                actionItems.add(relays[i] + getString(R.string.relay_off));
                actionItems.add(relays[i] + getString(R.string.relay_on));
                actionItems.add(relays[i] + getString(R.string.relay_cycle));
            }
            ArrayAdapter<String> actionAdapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_spinner_item, actionItems);
            actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            di1_action.setAdapter(actionAdapter);
            di2_action.setAdapter(actionAdapter);
            di3_action.setAdapter(actionAdapter);
            di4_action.setAdapter(actionAdapter);
        }

        // linearLayout2 is shown again below only for a single-port RALINK device, and
        // linearLayout4 only when DI inputs exist.
        linearLayout2.setVisibility(View.GONE);
        linearLayout4.setVisibility(View.GONE);//Hide DI Status
        // port_alias must hold at least eight entries; all eight labels are filled, including
        // those of ports the device lacks.
        for (int i = 0; i < 8; i++) {
            textViews[i].setText(devExt.port_alias[i]);
        }
        // Shows the stored cycle time of relay 1, the only relay the power-cycle button acts on.
        power1_time.setText(Integer.toString(devExt.power_cycle_time[0]));

        // Zero DI inputs leave the DI rows hidden, and the spinners then only receive programmatic
        // selections.
        if (devExt.getDiNum() > 0) {
            linearLayout4.setVisibility(View.VISIBLE);
            // With a single DI input, the Repeat column and the rows of inputs 2 to 4 are hidden.
            if (devExt.getDiNum() == 1) {
                repeatTitle.setVisibility(View.INVISIBLE);
                di1_repeat.setVisibility(View.INVISIBLE);
                linearLayout5.setVisibility(View.GONE);
            }
        }

        if (devExt.canGetTempreture() == false) {
            // INVISIBLE rather than GONE keeps the space of these views, so the layout does not
            // shift.
            tempreture.setVisibility(View.INVISIBLE);
            textView10.setVisibility(View.INVISIBLE);
            textView9.setVisibility(View.INVISIBLE);
        }
        // Port counts other than 1, 2 and 4, such as 8, leave all of these rows visible.
        if (4 == devExt.getDevicePortNum()) {
            linearLayout3.setVisibility(View.GONE);
        } else if (1 == devExt.getDevicePortNum()) {
            linearLayout1.setVisibility(View.GONE);
            if (devExt.chipType.equalsIgnoreCase("RALINK")) {
                linearLayout2.setVisibility(View.VISIBLE);
            }
        } else if (2 == devExt.getDevicePortNum()) {
            linearLayout3.setVisibility(View.GONE);
            power3Row.setVisibility(View.GONE);
            power4Row.setVisibility(View.GONE);
        }

        // Without current readings, the eight current fields and their labels are made invisible
        // but keep their space.
        if (devExt.canGetCurrent() == false) {
            current_1.setVisibility(View.INVISIBLE);
            current_2.setVisibility(View.INVISIBLE);
            current_3.setVisibility(View.INVISIBLE);
            current_4.setVisibility(View.INVISIBLE);
            current_5.setVisibility(View.INVISIBLE);
            current_6.setVisibility(View.INVISIBLE);
            current_7.setVisibility(View.INVISIBLE);
            current_8.setVisibility(View.INVISIBLE);
            textView11.setVisibility(View.INVISIBLE);
            textView12.setVisibility(View.INVISIBLE);
            textView13.setVisibility(View.INVISIBLE);
            textView14.setVisibility(View.INVISIBLE);
            textView15.setVisibility(View.INVISIBLE);
            textView16.setVisibility(View.INVISIBLE);
            textView17.setVisibility(View.INVISIBLE);
            textView18.setVisibility(View.INVISIBLE);
        }
        // A manual refresh sends the same queries as the polling timer.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCtrlDlg(devExt);
            }
        });

        // One listener serves all eight relay buttons and tells them apart by view id; the USB
        // listener below does the same for buttons 9 to 16.
        CtrlPowerClickListener ctrlPowerClickListener = new CtrlPowerClickListener(devExt);
        toggleButton1.setOnClickListener(ctrlPowerClickListener);
        toggleButton2.setOnClickListener(ctrlPowerClickListener);
        toggleButton3.setOnClickListener(ctrlPowerClickListener);
        toggleButton4.setOnClickListener(ctrlPowerClickListener);
        toggleButton5.setOnClickListener(ctrlPowerClickListener);
        toggleButton6.setOnClickListener(ctrlPowerClickListener);
        toggleButton7.setOnClickListener(ctrlPowerClickListener);
        toggleButton8.setOnClickListener(ctrlPowerClickListener);

        CtrlUsbPowerClickListener ctrlUsbPowerClickListener = new CtrlUsbPowerClickListener(devExt);
        toggleButton9.setOnClickListener(ctrlUsbPowerClickListener);
        toggleButton10.setOnClickListener(ctrlUsbPowerClickListener);
        toggleButton11.setOnClickListener(ctrlUsbPowerClickListener);
        toggleButton12.setOnClickListener(ctrlUsbPowerClickListener);
        toggleButton13.setOnClickListener(ctrlUsbPowerClickListener);
        toggleButton14.setOnClickListener(ctrlUsbPowerClickListener);
        toggleButton15.setOnClickListener(ctrlUsbPowerClickListener);
        toggleButton16.setOnClickListener(ctrlUsbPowerClickListener);

        power_cycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is not a number, including an empty field, becomes 0. The countdown
                // then runs for one second, or two when relay 1 was off.
                String time_str = power1_time.getText().toString();
                int time = 0;
                try {
                    time = Integer.parseInt(time_str);
                } catch (NumberFormatException nfe) {
                    time = 0;
                }

                // Blocks repeated clicks while a cycle runs, so two countdowns cannot overlap.
                v.setEnabled(false);
                // Stores the chosen time for relay 1 in the device store before the command is
                // built.
                m_activity.m_myDevData.updateCycleTime(m_activity.m_devId, 1, time);

                // getCtrlString gets relay 1 with the time passed where a relay state would go.
                String info = devExt.getCtrlString(1, time);
                if (devExt.ctrlType == 0) {
                    // Chips other than RALINK and ESP on ctrlType 0 get no command.
                    if (devExt.chipType.equalsIgnoreCase("RALINK") || devExt.chipType.equalsIgnoreCase("ESP")) {
                        if (devExt.chipType.equalsIgnoreCase("ESP")){
                            info += String.format("+p61s=1");
                        }
                        m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_SET_POWER_CYCLE, info);
                    }
                } else if (devExt.ctrlType == 1) {
                    // MQTT takes priority, and the P2P path is only for RALINK, so other chips on
                    // ctrlType 1 without MQTT send nothing.
                    if (devExt.bSupportMqtt()) {
                        String mqttStr = String.format("cmd=setpowercycle&%s", info);
                        m_activity.publishMessage(CNT.QOS2, mqttStr);
                    } else if (devExt.chipType.equalsIgnoreCase("RALINK")) {
                        String msgString = String.format("cmd=setpowercycle&%s", info);
                        m_activity.cntSendCtrlCmd(devExt, CNT.P2PCONTROL, msgString);
                    }
                }
                // Runs even when no command was sent, so the countdown and the later re-enabling
                // always happen.
                powerCycleShowTimer(devExt, time);


            }
        });


        // Each spinner gets its own listener with index i, so each userSelect flag tracks touches
        // on one spinner only.
        List<SpinnerRepeatListener> spinnerRepeatListeners = new ArrayList<SpinnerRepeatListener>();
        for (int i = 0; i < repeatList.size(); i++) {
            spinnerRepeatListeners.add(new SpinnerRepeatListener(i, devExt));
            repeatList.get(i).setOnTouchListener(spinnerRepeatListeners.get(i));
            repeatList.get(i).setOnItemSelectedListener(spinnerRepeatListeners.get(i));
        }

        List<SpinnerActionListener> spinnerActionListeners = new ArrayList<SpinnerActionListener>();
        for (int i = 0; i < actionList.size(); i++) {
            spinnerActionListeners.add(new SpinnerActionListener(i, devExt));
            actionList.get(i).setOnTouchListener(spinnerActionListeners.get(i));
            actionList.get(i).setOnItemSelectedListener(spinnerActionListeners.get(i));
        }
        // First state query, made for every device whether or not polling starts below.
        refreshCtrlDlg(devExt);

        // Starts background polling only for devices with DI inputs on ctrlType 0, and never a
        // second timer while one exists. onResume starts it again after onStop.
        if (devExt.getDiNum() != 0 && devExt.ctrlType == 0 && m_fleshDiTimer == null) {
            m_fleshDiTimer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    refreshCtrlDlg(devExt);
                }
            };
            m_fleshDiTimer.schedule(tt, 0, 3000);
        }

        // TYPE_NULL keeps the soft keyboard from opening, so the temperature field only displays
        // values.
        tempreture.setInputType(InputType.TYPE_NULL);
        return m_rootView;
    }

    /**
     * Shows a countdown in textView20 for a power cycle of time seconds on relay 1. It reads relay
     * 1's button, waits one second on the calling thread and queries the state. If relay 1 was on,
     * the count lasts time+1 seconds; otherwise it lasts 2*time+2 seconds with an extra query
     * midway. Both end by hiding the label, enabling the button and querying again.
     */
    public void powerCycleShowTimer(final IPDeviceExt devExt, final int time) {
        final TextView textView20 = (TextView) m_rootView.findViewById(R.id.textView20);
        final Button power_cycle = (Button) m_rootView.findViewById(R.id.button1);

        textView20.setVisibility(View.VISIBLE);

        ToggleButton toggleButton1 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton1);
        // Read before refreshCtrlDlg, so the branch follows the state shown before the cycle
        // began.
        boolean bPowerOn = toggleButton1.isChecked();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        refreshCtrlDlg(devExt);
        CountDownTimer countDownTimer = null;
        if (bPowerOn) {
            // onTick gets the whole seconds left, rounded down. Example time=5: 6000 ms with 1000
            // ms ticks; values above 5 are not shown, so the label counts from at most 5 down.
            countDownTimer = new CountDownTimer((time + 1) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long second = millisUntilFinished / 1000;
                    if (second <= time) {
                        textView20.setText(Long.toString(second));
                    }
                }

                @Override
                public void onFinish() {
                    textView20.setVisibility(View.INVISIBLE);
                    // The two onFinish methods are the only places that re-enable the button disabled
                    // by the power-cycle click, even when no command was sent for the device's chip
                    // type.
                    power_cycle.setEnabled(true);
                    refreshCtrlDlg(devExt);
                }
            };
        } else {
            // Example time=5: 12000 ms; the label shows at most 10, and the tick whose whole
            // seconds equal 6 (time+1) queries the state once midway.
            countDownTimer = new CountDownTimer((time * 2 + 2) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long second = millisUntilFinished / 1000;
                    if (second <= time * 2) {
                        textView20.setText(Long.toString(second));
                    }
                    if (second == time + 1) {
                        refreshCtrlDlg(devExt);
                    }
                }

                @Override
                public void onFinish() {
                    textView20.setVisibility(View.INVISIBLE);
                    power_cycle.setEnabled(true);
                    refreshCtrlDlg(devExt);
                }
            };
        }
        // Kept so onDestroyView can cancel it; a new call replaces the reference to any earlier
        // countdown.
        m_countDown = countDownTimer;
        countDownTimer.start();
    }

    /**
     * Shows as many USB power rows as ucount calls for and sets the eight USB buttons from values,
     * where 1 checks a button and any other value clears it. values needs at least eight entries.
     */
    public void updateUsbPowerState(int ucount, int[] values) {
        LinearLayout linear1 = (LinearLayout) m_rootView.findViewById(R.id.linearLayout6);
        LinearLayout linear2 = (LinearLayout) m_rootView.findViewById(R.id.linearLayout7);
        LinearLayout linear3 = (LinearLayout) m_rootView.findViewById(R.id.linearLayout8);
        LinearLayout linear4 = (LinearLayout) m_rootView.findViewById(R.id.linearLayout9);
        final ToggleButton toggleButton9 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton9);
        final ToggleButton toggleButton10 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton10);
        final ToggleButton toggleButton11 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton11);
        final ToggleButton toggleButton12 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton12);
        final ToggleButton toggleButton13 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton13);
        final ToggleButton toggleButton14 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton14);
        final ToggleButton toggleButton15 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton15);
        final ToggleButton toggleButton16 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton16);

        // Only counts 0, 1, 2, 4 and 8 change visibility; ucount 3, for example, leaves every row
        // as it was. Each case shows rows up to a point and hides the next one, and rows after the
        // hidden one keep their earlier visibility.
        if (ucount == 0) {
            linear1.setVisibility(View.GONE);
        } else if (ucount == 1) {
            linear1.setVisibility(View.VISIBLE);
            linear2.setVisibility(View.GONE);
        } else if (ucount == 2) {
            linear1.setVisibility(View.VISIBLE);
            linear2.setVisibility(View.VISIBLE);
            linear3.setVisibility(View.GONE);
        } else if (ucount == 4) {
            linear1.setVisibility(View.VISIBLE);
            linear2.setVisibility(View.VISIBLE);
            linear3.setVisibility(View.VISIBLE);
            linear4.setVisibility(View.GONE);
        } else if (ucount == 8) {
            linear1.setVisibility(View.VISIBLE);
            linear2.setVisibility(View.VISIBLE);
            linear3.setVisibility(View.VISIBLE);
            linear4.setVisibility(View.VISIBLE);
        }
        List<ToggleButton> toggleList = new ArrayList<ToggleButton>();
        toggleList.add(toggleButton9);
        toggleList.add(toggleButton10);
        toggleList.add(toggleButton11);
        toggleList.add(toggleButton12);
        toggleList.add(toggleButton13);
        toggleList.add(toggleButton14);
        toggleList.add(toggleButton15);
        toggleList.add(toggleButton16);
        for (int i = 0; i < 8; i++) {
            if (values[i] == 1) {
                toggleList.get(i).setChecked(true);
            } else {
                toggleList.get(i).setChecked(false);
            }
        }
    }

    /**
     * Sets the eight relay buttons from values: 1 checks a button and any other value clears it.
     * setChecked does not fire click listeners, so no command goes back to the device. values
     * needs at least eight entries.
     */
    public void updatePowerState(int[] values) {
        final ToggleButton toggleButton1 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton1);
        final ToggleButton toggleButton2 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton2);
        final ToggleButton toggleButton3 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton3);
        final ToggleButton toggleButton4 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton4);
        final ToggleButton toggleButton5 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton5);
        final ToggleButton toggleButton6 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton6);
        final ToggleButton toggleButton7 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton7);
        final ToggleButton toggleButton8 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton8);
        List<ToggleButton> toggleList = new ArrayList<ToggleButton>();
        toggleList.add(toggleButton1);
        toggleList.add(toggleButton2);
        toggleList.add(toggleButton3);
        toggleList.add(toggleButton4);
        toggleList.add(toggleButton5);
        toggleList.add(toggleButton6);
        toggleList.add(toggleButton7);
        toggleList.add(toggleButton8);
        for (int i = 0; i < 8; i++) {
            if (values[i] == 1) {
                toggleList.get(i).setChecked(true);
            } else {
                toggleList.get(i).setChecked(false);
            }
        }
    }

    /**
     * null leaves the labels unchanged. Names fill labels 1 onward in order; the array may hold at
     * most eight names, and a shorter one leaves the remaining labels unchanged.
     */
    public void updatePowerName(String[] powerNames) {
        if (powerNames == null) {
            return;
        }
        final TextView textView1 = (TextView) m_rootView.findViewById(R.id.textView1);
        final TextView textView2 = (TextView) m_rootView.findViewById(R.id.textView2);
        final TextView textView3 = (TextView) m_rootView.findViewById(R.id.textView3);
        final TextView textView4 = (TextView) m_rootView.findViewById(R.id.textView4);
        final TextView textView5 = (TextView) m_rootView.findViewById(R.id.textView5);
        final TextView textView6 = (TextView) m_rootView.findViewById(R.id.textView6);
        final TextView textView7 = (TextView) m_rootView.findViewById(R.id.textView7);
        final TextView textView8 = (TextView) m_rootView.findViewById(R.id.textView8);
        List<TextView> textList = new ArrayList<TextView>();
        textList.add(textView1);
        textList.add(textView2);
        textList.add(textView3);
        textList.add(textView4);
        textList.add(textView5);
        textList.add(textView6);
        textList.add(textView7);
        textList.add(textView8);

        for (int i = 0; i < powerNames.length; i++) {
            textList.get(i).setText(powerNames[i]);
        }
    }

    /**
     * Replaces the temperature text with the string as given, with no formatting.
     */
    public void updateTempreture(String tempreture) {
        final EditText tempretureText = (EditText) m_rootView.findViewById(R.id.editText1);
        tempretureText.setText(tempreture);
    }

    /**
     * Writes the current strings into the eight fields in port order; currentStrs needs at least
     * eight entries.
     */
    public void updateCurrent(String[] currentStrs) {
        final EditText current_1 = (EditText) m_rootView.findViewById(R.id.editText2);
        final EditText current_2 = (EditText) m_rootView.findViewById(R.id.editText3);
        final EditText current_3 = (EditText) m_rootView.findViewById(R.id.editText4);
        final EditText current_4 = (EditText) m_rootView.findViewById(R.id.editText5);
        final EditText current_5 = (EditText) m_rootView.findViewById(R.id.editText6);
        final EditText current_6 = (EditText) m_rootView.findViewById(R.id.editText7);
        final EditText current_7 = (EditText) m_rootView.findViewById(R.id.editText8);
        final EditText current_8 = (EditText) m_rootView.findViewById(R.id.editText9);
        current_1.setText(currentStrs[0]);
        current_2.setText(currentStrs[1]);
        current_3.setText(currentStrs[2]);
        current_4.setText(currentStrs[3]);
        current_5.setText(currentStrs[4]);
        current_6.setText(currentStrs[5]);
        current_7.setText(currentStrs[6]);
        current_8.setText(currentStrs[7]);
    }

    /**
     * For each of di.diNum inputs, names and checks its radio button and moves its repeat and
     * action spinners to the device's settings. These setSelection calls also reach
     * onItemSelected, but userSelect is false without a touch, so nothing is sent back. diNum must
     * be at most four, the number of spinners.
     */
    public void updateDi(Di di) {
        final RadioButton radioButton_1 = (RadioButton) m_rootView.findViewById(R.id.di1);
        final RadioButton radioButton_2 = (RadioButton) m_rootView.findViewById(R.id.di2);
        final RadioButton radioButton_3 = (RadioButton) m_rootView.findViewById(R.id.di3);
        final RadioButton radioButton_4 = (RadioButton) m_rootView.findViewById(R.id.di4);

        final Spinner di1_repeat = (Spinner) m_rootView.findViewById(R.id.di1_repeat);
        final Spinner di2_repeat = (Spinner) m_rootView.findViewById(R.id.di2_repeat);
        final Spinner di3_repeat = (Spinner) m_rootView.findViewById(R.id.di3_repeat);
        final Spinner di4_repeat = (Spinner) m_rootView.findViewById(R.id.di4_repeat);

        final Spinner di1_action = (Spinner) m_rootView.findViewById(R.id.di1_action);
        final Spinner di2_action = (Spinner) m_rootView.findViewById(R.id.di2_action);
        final Spinner di3_action = (Spinner) m_rootView.findViewById(R.id.di3_action);
        final Spinner di4_action = (Spinner) m_rootView.findViewById(R.id.di4_action);

        List<RadioButton> radioButtonList = new ArrayList<RadioButton>();
        radioButtonList.add(radioButton_1);
        radioButtonList.add(radioButton_2);
        radioButtonList.add(radioButton_3);
        radioButtonList.add(radioButton_4);

        List<Spinner> repeatList = new ArrayList<Spinner>();
        repeatList.add(di1_repeat);
        repeatList.add(di2_repeat);
        repeatList.add(di3_repeat);
        repeatList.add(di4_repeat);

        List<Spinner> actionList = new ArrayList<Spinner>();
        actionList.add(di1_action);
        actionList.add(di2_action);
        actionList.add(di3_action);
        actionList.add(di4_action);

        for (int i = 0; i < di.diNum; i++) {
            radioButtonList.get(i).setText(di.di_name[i]);
            radioButtonList.get(i).setChecked(1 == di.di_level[i]);
            // The radio buttons only display the input level; setClickable(false) keeps the user
            // from changing them.
            radioButtonList.get(i).setClickable(false);
            // Repeat value 5 maps to the last item; values other than 0 to 3 and 5 leave the
            // selection unchanged.
            if (0 == di.di_repeat[i]) {
                repeatList.get(i).setSelection(0);
            } else if (1 == di.di_repeat[i]) {
                repeatList.get(i).setSelection(1);
            } else if (2 == di.di_repeat[i]) {
                repeatList.get(i).setSelection(2);
            } else if (3 == di.di_repeat[i]) {
                repeatList.get(i).setSelection(3);
            } else if (5 == di.di_repeat[i]) {
                repeatList.get(i).setSelection(4);
            }


            // Scans relays in order. A 0 event selects undo and keeps looking, and the first event
            // of 1, 2 or 3 selects that relay's item and stops. Example: events {0, 2, 0} select
            // 1*3+2 = 5, the on item of RL2. Any other value keeps the selection made for the
            // previous relay.
            for (int j = 0; j < di.relayNum; j++) {
                if (0 == di.di_event[i][j]) {
                    actionList.get(i).setSelection(0);
                } else if (1 == di.di_event[i][j]) {
                    actionList.get(i).setSelection(j * 3 + 1);
                    break;
                } else if (2 == di.di_event[i][j]) {
                    actionList.get(i).setSelection(j * 3 + 2);
                    break;
                } else if (3 == di.di_event[i][j]) {
                    actionList.get(i).setSelection(j * 3 + 3);
                    break;
                }
            }
        }
    }

    /**
     * Sends the state queries the device supports, then shows the activity's progress dialog for
     * every ctrlType, even when nothing was sent. Called from the polling Timer thread as well as
     * from the main thread.
     */
    public void refreshCtrlDlg(IPDeviceExt devExt) {
        if (devExt.ctrlType == 0) {
            m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_GET_POWER, null);
            // On ctrlType 0, the relay and USB power states are always queried; each other query
            // only when the device reports that capability.
            m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_GET_POWER_USB, null);
            if (devExt.canGetTempreture()) {
                m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_GET_TEMPRETURE, null);
            }
            if (devExt.canGetCurrent()) {
                m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_GET_CURRENT, null);
            }
            if (devExt.getDiNum() > 0) {
                m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_GET_DI, null);
            }
            if (devExt.canGetPowerName()) {
                m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_GET_POWER_NAME, null);
            }
        } else if (devExt.ctrlType == 1) {
            // MQTT queries go out only while the client is connected; otherwise this refresh
            // publishes nothing.
            if (devExt.bSupportMqtt()) {
                if (m_activity.m_mqttAndroidClient.isConnected()) {
                    String getInfo = "cmd=getinfo";
                    m_activity.publishMessage(CNT.QOS1, getInfo);
                    if (devExt.getDiNum() > 0) {
                        String getdi = "cmd=getdi";
                        m_activity.publishMessage(CNT.QOS1, getdi);
                    }
                }
            } else {
                // Without MQTT, RALINK and TIFA use different query strings, and only RALINK gets
                // the temperature and current queries.
                if (devExt.chipType.equalsIgnoreCase("RALINK")) {
                    String cmdStr = String.format("cmd=getpower");
                    m_activity.cntSendCtrlCmd(devExt, CNT.P2PCONTROL, cmdStr);
                } else if (devExt.chipType.equalsIgnoreCase("TIFA")){
                    String cmdStr = String.format("getinfo");
                    m_activity.cntSendCtrlCmd(devExt, CNT.P2PCONTROL, cmdStr);
                }


                if (devExt.canGetTempreture() && devExt.chipType.equalsIgnoreCase("RALINK")) {
                    String cmdTemp = String.format("cmd=gettemp");
                    m_activity.cntSendCtrlCmd(devExt, CNT.P2PCONTROL, cmdTemp);
                }

                if (devExt.canGetCurrent() && devExt.chipType.equalsIgnoreCase("RALINK")) {
                    String cmdCurrent = String.format("cmd=getcurrent");
                    m_activity.cntSendCtrlCmd(devExt, CNT.P2PCONTROL, cmdCurrent);
                }
            }
        }
        m_activity.showProgressDlg();
    }

    /**
     * Returns the eight relay buttons as 0 or 1 in relay order, taken from what the page shows
     * rather than from the last device reply.
     */
    int[] getDlgPortState() {
        int[] state = new int[8];

        final ToggleButton toggleButton1 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton1);
        final ToggleButton toggleButton2 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton2);
        final ToggleButton toggleButton3 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton3);
        final ToggleButton toggleButton4 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton4);
        final ToggleButton toggleButton5 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton5);
        final ToggleButton toggleButton6 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton6);
        final ToggleButton toggleButton7 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton7);
        final ToggleButton toggleButton8 = (ToggleButton) m_rootView.findViewById(R.id.toggleButton8);

        List<ToggleButton> toggleList = new ArrayList<ToggleButton>();
        toggleList.add(toggleButton1);
        toggleList.add(toggleButton2);
        toggleList.add(toggleButton3);
        toggleList.add(toggleButton4);
        toggleList.add(toggleButton5);
        toggleList.add(toggleButton6);
        toggleList.add(toggleButton7);
        toggleList.add(toggleButton8);
        for (int i = 0; i < 8; i++) {
            if (toggleList.get(i).isChecked()) {
                state[i] = 1;
            } else {
                state[i] = 0;
            }
        }
        return state;
    }

    /**
     * Sends the new state of the clicked relay button. A ToggleButton has already flipped when
     * onClick runs, so isChecked gives the requested state. An unknown view id falls back to relay
     * 1, state 0.
     */
    private class CtrlPowerClickListener implements View.OnClickListener {
        IPDeviceExt devExt;

        public CtrlPowerClickListener(IPDeviceExt devExt) {
            this.devExt = devExt;
        }

        @Override
        public void onClick(View v) {
            int state = 0;
            int relay = 1;
            if (v.getId() == R.id.toggleButton1) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 1;
            } else if (v.getId() == R.id.toggleButton2) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 2;
            } else if (v.getId() == R.id.toggleButton3) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 3;
            } else if (v.getId() == R.id.toggleButton4) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 4;
            } else if (v.getId() == R.id.toggleButton5) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 5;
            } else if (v.getId() == R.id.toggleButton6) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 6;
            } else if (v.getId() == R.id.toggleButton7) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 7;
            } else if (v.getId() == R.id.toggleButton8) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 8;
            }
            String info = devExt.getCtrlString(relay, state);

            // ctrlType 1 with MQTT publishes without a follow-up query. The RALINK, TIFA and
            // ctrlType 0 paths pause on the calling thread and then call refreshCtrlDlg.
            if (devExt.ctrlType == 1) {
                if (devExt.bSupportMqtt()) {
                    String mqttStr = String.format("cmd=setpower&%s", info);
                    m_activity.publishMessage(CNT.QOS2, mqttStr);
                } else if (devExt.chipType.equalsIgnoreCase("RALINK")) {
                    String msgString = String.format("cmd=setpower&%s", info);
                    m_activity.cntSendCtrlCmd(devExt, CNT.P2PCONTROL, msgString);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refreshCtrlDlg(devExt);
                } else if (devExt.chipType.equalsIgnoreCase("TIFA")){
                    // Pack all relay states into one bit mask, relay 1 in bit 0
                    int[] state1 = getDlgPortState();
                    byte t = 0;
                    for (int i = 0; i < 8; i++) {
                        if (state1[i] == 1) {
                            t |= 1 << i;
                        }
                    }
                    // Example: relays 1 and 3 checked give t = 0b101 and "S05". With relay 8 on, t
                    // is negative as a byte, but %x formats a byte as unsigned, so all eight on
                    // gives "Sff".
                    String msg = String.format("S%02x",t);
                    m_activity.cntSendCtrlCmd(devExt,CNT.P2PCONTROL,msg);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refreshCtrlDlg(devExt);
                }
            } else if (devExt.ctrlType == 0) {
                m_activity.doCommPower(devExt, IPDevice.HTTP_CMD_SET_POWER, info);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                refreshCtrlDlg(devExt);
            }
        }
    }

    /**
     * Sends the clicked USB button's state as "ur<n>=<state>", for example "ur3=1" when
     * toggleButton11 is turned on. On ctrlType 1 it is sent only over MQTT, and only the ctrlType
     * 0 path queries the state afterwards.
     */
    private class CtrlUsbPowerClickListener implements View.OnClickListener {
        IPDeviceExt devExt;

        public CtrlUsbPowerClickListener(IPDeviceExt devExt) {
            this.devExt = devExt;
        }

        @Override
        public void onClick(View v) {
            int state = 0;
            int relay = 1;
            if (v.getId() == R.id.toggleButton9) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 1;

            } else if (v.getId() == R.id.toggleButton10) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 2;

            } else if (v.getId() == R.id.toggleButton11) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 3;

            } else if (v.getId() == R.id.toggleButton12) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 4;

            } else if (v.getId() == R.id.toggleButton13) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 5;

            } else if (v.getId() == R.id.toggleButton14) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 6;

            } else if (v.getId() == R.id.toggleButton15) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 7;

            } else if (v.getId() == R.id.toggleButton16) {
                state = ((ToggleButton) v).isChecked() ? 1 : 0;
                relay = 8;

            }
            devExt.getCtrlString(relay, state);

            if (devExt.ctrlType == 1){
                if (devExt.bSupportMqtt()){
                    String str = String.format("ur%d=%d",relay,state);
                    String mqttStr = String.format("cmd=setpower_usb&%s",str);
                    m_activity.publishMessage(CNT.QOS2,mqttStr);
                }
            }else if (devExt.ctrlType == 0){
                String str = String.format("ur%d=%d",relay,state);
                m_activity.doCommPower(devExt,IPDevice.HTTP_CMD_SET_POWER_USB,str);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                refreshCtrlDlg(devExt);
            }
        }
    }

    /**
     * Sends the repeat choice of DI input m_index+1 only when the selection follows a touch.
     * onTouch sets userSelect and returns false so the spinner still handles the touch, and
     * onItemSelected clears it. Programmatic selections, such as those from updateDi, therefore
     * send nothing.
     */
    private class SpinnerRepeatListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        IPDeviceExt m_devExt;
        int m_index;
        boolean userSelect = false;

        public SpinnerRepeatListener(int index, IPDeviceExt devExt) {
            m_index = index;
            m_devExt = devExt;
        }

        public boolean onTouch(View v, MotionEvent event) {
            userSelect = true;
            return false;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            if (userSelect) {
                userSelect = false;
                int num = 0;
                // Positions 0 to 3 map to counts 0 to 3 and position 4 to 5; for example, input 2
                // set to position 4 sends "repeat2=5".
                if (pos == 0) {
                    num = 0;
                } else if (pos == 1) {
                    num = 1;
                } else if (pos == 2) {
                    num = 2;
                } else if (pos == 3) {
                    num = 3;
                } else if (pos == 4) {
                    num = 5;
                }
                String repeat = String.format("repeat%d=%d", m_index + 1, num);
                // Only RALINK chips on ctrlType 0 and connected MQTT clients on ctrlType 1 receive
                // the setting; otherwise the choice stays on screen only.
                if (m_devExt.ctrlType == 0) {
                    if (m_devExt.chipType.equalsIgnoreCase("RALINK")) {
                        m_activity.doCommPower(m_devExt, IPDevice.HTTP_CMD_SET_DI_REPEAT, repeat);
                    }
                } else if (m_devExt.ctrlType == 1) {
                    if (m_devExt.bSupportMqtt()) {
                        if (m_activity.m_mqttAndroidClient.isConnected()) {
                            String mqttString = "cmd=setdi_repeat&" + repeat;
                            m_activity.publishMessage(CNT.QOS1, mqttString);
                        }
                    }
                }
            }
        }

        /**
         * Shows a short toast when the selection disappears; nothing is sent.
         */
        public void onNothingSelected(AdapterView<?> parent) {
            Toast.makeText(m_activity, "Nothing", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the action chosen for DI input m_index+1 into eight eventN fields, all 0 except at
     * most one, and sends them. It uses the same touch gate as SpinnerRepeatListener, so
     * programmatic selections are not sent.
     */
    private class SpinnerActionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        IPDeviceExt m_devExt;
        int m_index;
        boolean userSelect = false;

        public SpinnerActionListener(int index, IPDeviceExt devExt) {
            m_index = index;
            m_devExt = devExt;
        }

        public boolean onTouch(View v, MotionEvent event) {
            userSelect = true;
            return false;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (userSelect) {
                userSelect = false;
                // Decodes the layout built in onCreateView. pos 5 gives relay 1 and state 2, which
                // becomes relay 2 with event 2 (on). pos 3 gives state 0, the cycle item of the
                // relay before, so relay stays 1 with event 3.
                int relay = pos / 3;
                int state = pos % 3;

                // Undo (pos 0) sends this string unchanged, with every event at 0.
                String info = "event1=0+event2=0+event3=0+event4=0+event5=0+event6=0+event7=0+event8=0";
                if (pos != 0) {
                    int event = 0;
                    if (state == 0) {
                        event = 3;
                    } else if (state == 1) {
                        relay++;
                        event = 1;
                    } else if (state == 2) {
                        relay++;
                        event = 2;
                    } else {
                        event = 0;
                        relay = 0;
                    }
                    String eventString = String.format("event%d=%d", relay, event);
                    // Replaces only that relay's "eventN=0" entry; for example, pos 4 turns
                    // "event2=0" into "event2=1".
                    info = info.replace(String.format("event%d=0", relay), eventString);
                }
                // ctrlType 0 picks one of four HTTP commands by input index and sends only to
                // RALINK chips. ctrlType 1 prefixes "di=<n>+" and publishes only while MQTT is
                // connected, for example "cmd=setdi_action&di=1+event1=0+...".
                if (m_devExt.ctrlType == 0) {
                    if (m_devExt.chipType.equalsIgnoreCase("RALINK")) {
                        if (0 == m_index) {
                            m_activity.doCommPower(m_devExt, IPDevice.HTTP_CMD_SET_DI_ACT1, info);
                        } else if (1 == m_index) {
                            m_activity.doCommPower(m_devExt, IPDevice.HTTP_CMD_SET_DI_ACT2, info);
                        } else if (2 == m_index) {
                            m_activity.doCommPower(m_devExt, IPDevice.HTTP_CMD_SET_DI_ACT3, info);
                        } else if (3 == m_index) {
                            m_activity.doCommPower(m_devExt, IPDevice.HTTP_CMD_SET_DI_ACT4, info);
                        }
                    }
                } else if (m_devExt.ctrlType == 1) {
                    if (m_devExt.bSupportMqtt()) {
                        if (m_activity.m_mqttAndroidClient.isConnected()) {
                            String di = String.format("di=%d+", m_index + 1) + info;
                            String mqttString = "cmd=setdi_action&" + di;
                            m_activity.publishMessage(CNT.QOS1, mqttString);
                        }
                    }
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            Toast.makeText(m_activity, "Nothing", Toast.LENGTH_SHORT).show();
        }
    }
}
