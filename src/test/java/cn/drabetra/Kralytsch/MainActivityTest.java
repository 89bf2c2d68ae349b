/*
 * Drives MainActivity under Robolectric against a shadow RFCOMM socket. Each test names the
 * machine or saves an address, prepares a fresh socket through Start, and builds the activity. It
 * then idles the main looper until the status label fills, because connecting and reading run on
 * background threads that post back to that looper. After each click, the commands the app wrote
 * are drained from the socket's output sink, so each check sees only the bytes written since the
 * last drain. Machine reports go into the socket's input stream one newline-terminated line at a
 * time.
 */
package cn.drabetra.Kralytsch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.util.Collections;

import app.akexorcist.bluetotohspp.library.BluetoothState;
import app.akexorcist.bluetotohspp.library.DeviceList;

/** MainActivity at work, with Robolectric's Bluetooth shadows as the radio and the ball machine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The court points 1 to 6 in the order that the commands number them. */
    private static final int[] COURT = {R.id.ballLeftDown, R.id.ballCenterDown, R.id.ballRightDown,
            R.id.ballLeftUp, R.id.ballCenterUp, R.id.ballRightUp};

    /**
     * Kept so that a test can destroy the activity, which stops its service before the next launch
     * or before checking the link.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The socket that the app will open next. launch replaces it, and the menu test swaps in the
     * picked device's socket before the result is delivered.
     */
    private BluetoothSocket machine;

    /** Starts the app with this machine type saved, and returns what it sent once linked. */
    private String launch(String type) throws Exception {
        // Turns the adapter on and names the device at Start.MACHINE, the address that the app
        // connects to when no address is saved.
        Start.machineNamed(type);
        // The app picks its controls from the BTName preference. commit writes synchronously, so
        // the value is there before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("BTName", Context.MODE_PRIVATE)
                .edit().putString("BTName", type).commit();
        // Must come before setup: the shadow shares one socket, and Start clears it so that the
        // app's connect gets exactly this instance.
        machine = Start.socket(Start.MACHINE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // An empty status means the connected callback has not yet been posted and run.
        Start.idleUntil(() -> label(R.id.textStatus).length() > 0);
        // Returns the first bytes written after linking, for example "Q|" for KralytschW05.
        return sent();
    }

    /** What the app has written to the machine since the last call. */
    private String sent() throws IOException {
        // Reading every available byte empties the sink, so the next call starts fresh and returns
        // "" when nothing was written.
        InputStream sink = shadowOf(machine).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    /** The machine sends a line, and the main looper runs until the app has taken it. */
    private void report(String message, java.util.function.BooleanSupplier taken) throws Exception {
        // The newline is what makes the reader post the line, so a report without it would never
        // reach the app.
        shadowOf(machine).getInputStreamFeeder().write((message + "\n").getBytes());
        Start.idleUntil(taken);
        // Start.idleUntil gives up quietly after 500 rounds, so this assertion turns a timeout
        // into a failure that names the message.
        assertTrue(message, taken.getAsBoolean());
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    private String click(int id) throws IOException {
        activity.findViewById(id).performClick();
        return sent();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int progress(int id) {
        return ((ProgressBar) activity.findViewById(id)).getProgress();
    }

    /**
     * Sets the bars directly without sending anything, so the next speed or spin click computes
     * from these shown values.
     */
    private void speeds(int top, int bottom) {
        ((ProgressBar) activity.findViewById(R.id.topProgressBar)).setProgress(top);
        ((ProgressBar) activity.findViewById(R.id.bottomProgressBar)).setProgress(bottom);
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void withoutBluetoothTheScreenCloses() {
        // With no adapter, create alone must toast and finish, before any later lifecycle step
        // runs.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity screen = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(text(R.string.btNotExist), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenStartsTheServiceOrCloses() {
        // No machineNamed call here, so the adapter is off and setup asks to enable it. The first
        // round answers OK, the second cancels.
        for (int answer : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
            // The result is routed back to the app under this request code, so it must match the
            // one the app handles.
            assertEquals(385, ask.requestCode);
            // OK starts the service. Cancel finishes the screen and toasts btDisable, which is why
            // the toast check after the loop sees the cancel round's text.
            shadowOf(screen).receiveResult(ask.intent, answer, null);
            assertEquals(answer == Activity.RESULT_OK, screen.bluetooth.isServiceAvailable());
            assertEquals(answer != Activity.RESULT_OK, screen.isFinishing());
        }
        assertEquals(text(R.string.btDisable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchConnectsToTheSavedMachineWhileTheLinkIconBlinks() throws Exception {
        // A saved BTAddress takes precedence over Start.MACHINE. The status shows the name of the
        // device at that address, not the BTName type.
        String address = "00:11:22:33:44:55";
        Start.machineNamed("KralytschW05");
        BluetoothDevice saved = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(saved).setName("DrabeTra");
        RuntimeEnvironment.getApplication().getSharedPreferences("BTAddress", Context.MODE_PRIVATE)
                .edit().putString("BTAddress", address).commit();
        machine = Start.socket(address);
        // Holds connect so that the in-progress state can be checked: the link icon is animating
        // and the broken icon is hidden.
        shadowOf(machine).blockConnect();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.connIcon).getAnimation());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connBroken).getVisibility());

        // Releasing connect lets the thread post the connected callback, which clears the
        // animation.
        shadowOf(machine).unblockConnect();
        Start.idleUntil(() -> label(R.id.textStatus).length() > 0);
        assertEquals(text(R.string.connectTo) + "DrabeTra", label(R.id.textStatus));
        assertNull(activity.findViewById(R.id.connIcon).getAnimation());
        assertTrue(activity.bluetooth.isServiceAvailable());
        assertTrue(shown(R.id.btnSQ));
    }

    @Test
    public void eachMachineTypeShowsItsControls() throws Exception {
        // Table indexed by t: modeSwitch tells whether btnSD shows, and programs tells whether the
        // program buttons show. The manual controls show exactly when the program buttons don't.
        // For example, TenniSmash06 (t = 2) gets neither the switch nor the program buttons.
        int[] program = {R.id.btnSQ, R.id.btnXL, R.id.btnSJ, R.id.btnDD, R.id.btnJC, R.id.btnZDY};
        int[] manual = {R.id.UDAdjbtn, R.id.LRAdjbtn, R.id.UDSwingTB, R.id.LRSwingTB, R.id.ballCenter};
        String[] types = {"KralytschW05", "TenniSmash08", "TenniSmash06", "DrabeTra"};
        boolean[] modeSwitch = {true, true, false, false};
        boolean[] programs = {true, true, false, true};
        for (int t = 0; t < types.length; t++) {
            launch(types[t]);
            assertEquals(types[t], modeSwitch[t], shown(R.id.btnSD));
            for (int id : program) {
                assertEquals(types[t], programs[t], shown(id));
            }
            for (int id : manual) {
                assertEquals(types[t], !programs[t], shown(id));
            }
            // Stops the service and closes this round's link before launch saves the next type and
            // makes a new socket.
            controller.destroy();
        }
    }

    @Test
    public void aDevicePickedFromTheMenuIsConnectedSavedAndShown() throws Exception {
        launch("KralytschW05");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice picked = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(picked).setName("TenniSmash06");
        shadowOf(adapter).setBondedDevices(Collections.singleton(picked));

        // A PopupMenu supplies a Menu for onCreateOptionsMenu to fill, so that the connect item
        // can be found by id and selected.
        PopupMenu menu = new PopupMenu(activity, activity.findViewById(R.id.textStatus));
        activity.onCreateOptionsMenu(menu.getMenu());
        activity.onOptionsItemSelected(menu.getMenu().findItem(R.id.menu_connect));
        // Choosing connect drops the current link before the device list opens.
        assertFalse(machine.isConnected());
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceList.class.getName(), list.intent.getComponent().getClassName());
        // The device address comes back under this request code, so the result has to be delivered
        // with it.
        assertEquals(384, list.requestCode);
        // Made before the result arrives, because the app opens the picked device's socket as soon
        // as it receives the address.
        machine = Start.socket("00:11:22:33:AA:BB");
        // DeviceList reads its captions from extras under these keys, and each must carry the app
        // string resource with the same name.
        for (String caption : new String[]{"bluetooth_devices", "no_devices_found", "scanning",
                "scan_for_devices", "select_device"}) {
            int id = activity.getResources().getIdentifier(caption, "string", activity.getPackageName());
            assertEquals(text(id), list.intent.getStringExtra(caption));
        }

        DeviceList devices = Robolectric.buildActivity(DeviceList.class, list.intent).setup().get();
        // In the list screen's layout, child 0 is the title and child 2 holds the devices.
        ViewGroup layout = (ViewGroup) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(text(R.string.bluetooth_devices), ((TextView) layout.getChildAt(0)).getText().toString());
        ListView found = (ListView) layout.getChildAt(2);
        // Exactly one device was bonded above, so the list holds one entry.
        assertEquals(1, found.getCount());
        found.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
        Intent result = shadowOf(devices).getResultIntent();
        assertEquals("00:11:22:33:AA:BB", result.getStringExtra(BluetoothState.EXTRA_DEVICE_ADDRESS));
        assertEquals("TenniSmash06", result.getStringExtra(BluetoothState.EXTRA_DEVICE_NAME));

        // Delivered under the list intent's request code, 384. The app then connects, saves the
        // address and name, and shows the new name.
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, result);
        Start.idleUntil(() -> label(R.id.textStatus).endsWith("TenniSmash06"));
        assertEquals(text(R.string.connectTo) + "TenniSmash06", label(R.id.textStatus));
        assertEquals("00:11:22:33:AA:BB", activity.getSharedPreferences("BTAddress", Context.MODE_PRIVATE)
                .getString("BTAddress", null));
        assertEquals("TenniSmash06", activity.getSharedPreferences("BTName", Context.MODE_PRIVATE)
                .getString("BTName", null));
        // The picked TenniSmash06 brings that type's layout: no mode switch, and manual swing
        // controls.
        assertFalse(shown(R.id.btnSD));
        assertTrue(shown(R.id.UDSwingTB));
    }

    @Test
    public void anOpenLinkAsksForTheMachineStateAndALostOneShowsTheBrokenIcon() throws Exception {
        // Once the link opens, the app first sends "Q|".
        assertEquals("Q|", launch("KralytschW05"));
        assertEquals(text(R.string.connectTo) + "KralytschW05", label(R.id.textStatus));
        assertTrue(shown(R.id.connIcon));
        assertFalse(shown(R.id.connBroken));

        // Closing the feeder ends the input stream. The reader then reports the link lost, which
        // sets notConnect and swaps the icons.
        shadowOf(machine).getInputStreamFeeder().close();
        Start.idleUntil(() -> label(R.id.textStatus).equals(text(R.string.notConnect)));
        assertEquals(text(R.string.notConnect), label(R.id.textStatus));
        assertFalse(shown(R.id.connIcon));
        assertTrue(shown(R.id.connBroken));
    }

    @Test
    public void aFailedConnectionShowsTheBrokenIcon() throws Exception {
        Start.machineNamed("KralytschW05");
        // A closed socket makes connect throw, so the failure callback runs instead of the
        // connected one.
        Start.socket(Start.MACHINE).close();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.idleUntil(() -> label(R.id.textStatus).length() > 0);
        assertEquals(text(R.string.connectFaile), label(R.id.textStatus));
        assertFalse(shown(R.id.connIcon));
        assertTrue(shown(R.id.connBroken));
        assertNull(activity.findViewById(R.id.connIcon).getAnimation());
    }

    @Test
    public void machineReportsSetTheControls() throws Exception {
        launch("KralytschW05");
        // One report sets several controls. The bar and label show one more than the number sent:
        // T5 gives top 6 and B3 gives bottom 4. D3 sets the frequency to 3, and Y turns the serve
        // switch on.
        report("D3|Y|T5|B3|", () -> label(R.id.bottom_speed_text).equals("4"));
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.freq_SeekBar)).getProgress());
        assertTrue(checked(R.id.switchButton));
        assertEquals(6, progress(R.id.topProgressBar));
        assertEquals("6", label(R.id.top_speed_text));
        assertEquals(4, progress(R.id.bottomProgressBar));

        report("N|", () -> !checked(R.id.switchButton));
        // An H report opens ResultActivity with the count as a string extra.
        report("H120|", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("120", result.getStringExtra("totalHit"));
    }

    @Test
    public void theServeSwitchStartsWithTheScreenSettingsAndStops() throws Exception {
        launch("KralytschW05");
        speeds(6, 4);
        // Turning on sends Y and then the current settings. The bars at 6 and 4 go out as T5 and
        // B3, one below what is shown.
        assertEquals("b|Y|D5|T5|B3|", click(R.id.switchButton));
        assertEquals("b|N|", click(R.id.switchButton));
    }

    @Test
    public void theModeSwitchTogglesManualAndProgramControls() throws Exception {
        launch("KralytschW05");
        // The first press switches to manual mode, sends M0,0 and relabels the button to offer
        // Program.
        assertEquals("b|M0,0|", click(R.id.btnSD));
        assertEquals(text(R.string.Program), label(R.id.btnSD));
        assertTrue(shown(R.id.UDAdjbtn) && shown(R.id.LRAdjbtn) && shown(R.id.UDSwingTB) && shown(R.id.LRSwingTB));
        assertTrue(shown(R.id.ballCenter));
        assertFalse(shown(R.id.btnSQ));
        // Turns both swings on so that the switch back can be seen to clear them.
        click(R.id.UDSwingTB);
        click(R.id.LRSwingTB);

        // Going back to program mode hides the manual controls and unchecks both swing toggles.
        assertEquals("b|M5,0|", click(R.id.btnSD));
        assertEquals(text(R.string.Manual), label(R.id.btnSD));
        assertTrue(shown(R.id.btnSQ) && shown(R.id.btnZDY) && shown(R.id.ballCenterUp));
        assertFalse(shown(R.id.UDSwingTB));
        assertFalse(checked(R.id.UDSwingTB));
        assertFalse(checked(R.id.LRSwingTB));
    }

    @Test
    public void swingTogglesSendAndShowTheirArrows() throws Exception {
        launch("TenniSmash06");
        // Each swing toggle sends one letter when turned on and another when turned off, and its
        // arrow follows the checked state.
        assertEquals("b|R|", click(R.id.LRSwingTB));
        assertTrue(shown(R.id.arrowLR));
        assertEquals("b|S|", click(R.id.LRSwingTB));
        assertFalse(shown(R.id.arrowLR));
        assertEquals("b|W|", click(R.id.UDSwingTB));
        assertTrue(shown(R.id.arrowUD));
        assertEquals("b|X|", click(R.id.UDSwingTB));
        assertFalse(shown(R.id.arrowUD));
    }

    @Test
    public void angleResetsTurnTheirSwingOff() throws Exception {
        launch("TenniSmash06");
        click(R.id.LRSwingTB);
        click(R.id.UDSwingTB);
        // Resetting an angle unchecks only that axis's swing and hides only its arrow; the other
        // axis keeps swinging.
        assertEquals("b|V|", click(R.id.LRAdjbtn));
        assertFalse(checked(R.id.LRSwingTB));
        assertFalse(shown(R.id.arrowLR));
        assertTrue(shown(R.id.arrowUD));
        assertEquals("b|U|", click(R.id.UDAdjbtn));
        assertFalse(checked(R.id.UDSwingTB));
        assertFalse(shown(R.id.arrowUD));
    }

    @Test
    public void frequencyIsSentWhenTheBarIsReleasedAndStepsWithTheButton() throws Exception {
        launch("KralytschW05");
        SeekBar bar = activity.findViewById(R.id.freq_SeekBar);
        // Moving the bar alone sends nothing. Only releasing it, through onStopTrackingTouch,
        // sends the value.
        bar.setProgress(8);
        assertEquals("", sent());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("b|D8|", sent());
        // The button steps up by one and wraps after 10: 8 goes to 9, then 10, then 0, and the bar
        // follows.
        assertEquals("b|D9|", click(R.id.freq_button));
        assertEquals("b|D10|", click(R.id.freq_button));
        assertEquals("b|D0|", click(R.id.freq_button));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void speedButtonsMoveBothWheelsTogetherWithinOneToThirteen() throws Exception {
        launch("KralytschW05");
        speeds(6, 4);
        // Both wheels go up by one, from 6 and 4 to 7 and 5, and are sent as T6 and B4.
        // Subtracting brings them back to 6 and 4, sent as T5 and B3.
        assertEquals("b|T6|B4|", click(R.id.speed_add_button));
        assertEquals("7", label(R.id.top_speed_text));
        assertEquals("5", label(R.id.bottom_speed_text));
        assertEquals("b|T5|B3|", click(R.id.speed_sub_button));

        // The range is 1 to 13. With the top at 13, adding does nothing and sends nothing. With
        // the bottom at 1, subtracting does the same.
        speeds(13, 9);
        assertEquals("", click(R.id.speed_add_button));
        assertEquals(9, progress(R.id.bottomProgressBar));
        speeds(5, 1);
        assertEquals("", click(R.id.speed_sub_button));
        assertEquals(5, progress(R.id.topProgressBar));
    }

    @Test
    public void spinMovesSpeedBetweenTheWheelsByTwoAtALimit() throws Exception {
        launch("KralytschW05");
        speeds(7, 7);
        // Spin moves one step from one wheel to the other: 7 and 7 become 8 and 6, sent as T7 and
        // B5. Spinning back gives 7 and 7, sent as T6 and B6.
        assertEquals("b|T7|B5|", click(R.id.spin_add_button));
        assertEquals("b|T6|B6|", click(R.id.spin_sub_button));

        // When the gaining wheel is at its limit, the other one loses two instead. 13 and 7 become
        // 13 and 5, sent as T12 and B4. Likewise, 7 and 1 become 9 and 1, sent as T8 and B0.
        speeds(13, 7);
        assertEquals("b|T12|B4|", click(R.id.spin_add_button));
        speeds(7, 13);
        assertEquals("b|T4|B12|", click(R.id.spin_sub_button));
        speeds(7, 1);
        assertEquals("b|T8|B0|", click(R.id.spin_add_button));
    }

    /** Taps a pattern button past its last step and checks each step's points, markers and label. */
    private void assertPattern(int button, int name, int firstStep, String... steps) throws IOException {
        // Taps one more time than there are steps, so the last tap shows the wrap to firstStep.
        // btnDD starts at index 5, so its first tap shows point 6 and its second shows point 1.
        for (int tap = 0; tap <= steps.length; tap++) {
            int step = (firstStep + tap) % steps.length;
            // Commas at both ends let contains match whole points. For example, ",1,2,3,2,"
            // matches ",2," but never ",6,".
            String points = "," + steps[step] + ",";
            // The command lists the step's points, ends with 0, and goes out on every tap.
            assertEquals("b|M" + steps[step] + ",0|", click(button));
            for (int point = 1; point <= 6; point++) {
                assertEquals(points + point, points.contains("," + point + ","), shown(COURT[point - 1]));
            }
            // For example, the second of three depth steps reads as the depth name followed by "
            // 2/3".
            assertEquals(text(name) + " " + (step + 1) + "/" + steps.length,
                    label(R.id.modeText));
        }
    }

    @Test
    public void programPatternsStepThroughTheirPoints() throws Exception {
        launch("KralytschW05");
        assertPattern(R.id.btnSQ, R.string.depth, 0, "1,4", "2,5", "3,6");
        assertPattern(R.id.btnXL, R.string.line, 0, "1,2", "2,3", "1,2,3,2", "4,5", "5,6", "4,5,6,5", "1,3", "4,6");
        assertPattern(R.id.btnDD, R.string.fixPoint, 5, "1", "2", "3", "4", "5", "6");
        assertPattern(R.id.btnJC, R.string.crossPoint, 0, "1,5", "2,4", "2,6", "3,5", "1,6", "3,4");
    }

    @Test
    public void randomSendsTwentyPointsWithNoTwoInARowEqual() throws Exception {
        launch("KralytschW05");
        char last = 0;
        for (int tap = 0; tap < 20; tap++) {
            String sent = click(R.id.btnSJ);
            // Exactly twenty points from 1 to 6, each followed by a comma, then the closing 0.
            assertTrue(sent, sent.matches("b\\|M([1-6],){20}0\\|"));
            // The points sit at indexes 3, 5, and so on up to 41, after "b|M". last carries across
            // taps, so a tap's first point must also differ from the previous tap's last. Its
            // starting value 0 never equals a digit.
            for (int i = 3; i < 3 + 2 * 20; i += 2) {
                assertNotEquals(sent, last, sent.charAt(i));
                last = sent.charAt(i);
            }
            for (int id : COURT) {
                assertTrue(shown(id));
            }
            assertEquals(text(R.string.random), label(R.id.modeText));
        }
    }

    @Test
    public void customProgramSendsTheWholeListOfTappedPoints() throws Exception {
        launch("KralytschW05");
        // Entering custom mode sends M5,0 and shows the hint. Each point tapped afterwards is
        // added to the list, and the whole list is sent again each time.
        assertEquals("b|M5,0|", click(R.id.btnZDY));
        assertEquals(text(R.string.customHint), ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.pointcus1, R.id.pointcus2, R.id.pointcus3, R.id.pointcus4, R.id.pointcus5,
                R.id.pointcus6, R.id.customText, R.id.customModeText}) {
            assertTrue(shown(id));
        }
        assertEquals("b|M1,0|", click(R.id.pointcus1));
        assertEquals("b|M1,6,0|", click(R.id.pointcus6));
        assertEquals("1 6 ", label(R.id.customModeText));

        // Pressing custom again empties the list, so the next point is sent alone.
        click(R.id.btnZDY);
        assertEquals("", label(R.id.customModeText));
        assertEquals("b|M3,0|", click(R.id.pointcus3));
    }

    @Test
    public void customProgramTakesAtMostTwentyPoints() throws Exception {
        launch("KralytschW05");
        click(R.id.btnZDY);
        for (int i = 0; i < 20; i++) {
            click(R.id.pointcus2);
        }
        // A twenty-first point is refused: nothing is sent, and a warning toast shows. Re-entering
        // custom mode resets the count.
        assertEquals("", click(R.id.pointcus4));
        assertEquals(text(R.string.customWarning), ShadowToast.getTextOfLatestToast());
        click(R.id.btnZDY);
        assertEquals("b|M4,0|", click(R.id.pointcus4));
    }

    /** Presses back, and tells whether the app then asked to end its process. */
    private boolean backExits() {
        // A manager whose checkExit throws turns a System.exit call into a SecurityException, so
        // the test JVM keeps running. Every other permission check passes, and the earlier manager
        // is restored in finally.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            return false;
        } catch (SecurityException exit) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void aSecondBackWithinTwoSecondsClosesTheApp() throws Exception {
        launch("KralytschW05");
        assertFalse(backExits());
        assertEquals(text(R.string.exitConfirm), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second press inside the window ends the process and finishes the activity.
        assertTrue(backExits());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBackPressAfterTwoSecondsOnlyAsksAgain() throws Exception {
        launch("KralytschW05");
        assertFalse(backExits());
        // Waiting just over two seconds puts the next press outside the window, so it only shows
        // the confirmation again, for two toasts in all.
        Thread.sleep(2001);
        assertFalse(backExits());
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingTheScreenStopsTheService() throws Exception {
        launch("KralytschW05");
        // Destroying the screen must stop the service and close the socket.
        controller.destroy();
        assertFalse(activity.bluetooth.isServiceAvailable());
        assertFalse(machine.isConnected());
    }
}
