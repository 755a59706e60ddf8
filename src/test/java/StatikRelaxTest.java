/*
 * Drives the StatikRelax MIDlet headlessly in MicroEmulator against the sensor that
 * StatikRelaxSensor serves as emulated Bluetooth device 1, pressing commands by label and waiting
 * for texts on screen. startBluetooth runs once to bring up the emulator, the sensor and an extra
 * device; startMidlet then clears the sensor settings and opens a fresh MIDlet on its welcome
 * form, and closeLink frees the sensor's one link after each test. Tests pick the sensor's answers
 * through sr.* system properties, which it reads on each request, and check both screen text and
 * MIDlet fields. All waiting goes through waitUntil, which polls for up to 30 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

// The MIDlet in MicroEmulator, on the emulated Bluetooth with the stand-in sensor, pressed as a user would.
public class StatikRelaxTest {
    private StatikRelax midlet;
    private DisplayAccess display;

    @BeforeClass
    public static void startBluetooth() throws Exception {
        // StatikRelaxSensor.start returns at once if its service is already open, and it makes
        // emulated device 0 the default stack for every thread, so the MIDlet's threads all act as
        // the phone.
        StatikRelaxSensor.start();
        // a second device in range, whose name does not start with "SR"
        Thread other = new Thread() {
            public void run() {
                try {
                    // This thread only registers device 2 with the emulator; join makes sure it
                    // exists before any MIDlet inquiry runs.
                    EmulatorTestsHelper.useThreadLocalEmulator("2", null);
                    LocalDevice.getLocalDevice();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        other.start();
        other.join();
    }

    @Before
    public void startMidlet() {
        // The sensor reads these properties on every request, so values set by an earlier test
        // would otherwise carry over; clearing them restores the sensor's defaults.
        for (String name : new String[] {"sr.deviceType", "sr.firmware", "sr.config", "sr.status", "sr.serial", "sr.calibration", "sr.readings"}) {
            System.clearProperty(name);
        }
        // With 0 the sensor sends its calibration answer at once instead of after its default 2000
        // ms.
        System.setProperty("sr.calibrationTime", "0");
        Headless.main(new String[] {"--appclassloader", "system", "StatikRelax"});
        midlet = (StatikRelax) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitForText("Herzlich Willkommen");
    }

    // the sensor serves one link at a time: close this MIDlet's, as Zurück from the live display does
    @After
    public void closeLink() {
        midlet.stopRequested = true;
        if (midlet.bluetoothLink != null) {
            midlet.bluetoothLink.shutdown();
        }
    }

    @Test
    public void searchListsOnlyStatikRelaxDevices() throws Exception {
        // paused and resumed on the welcome form, as by a call
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        press("Weiter");
        waitForText("SR-0001");
        // Both found devices stay in the link's vector, while the choice shown to the user holds
        // only SR-0001.
        assertEquals(2, midlet.bluetoothLink.devices.size());
        assertEquals(1, midlet.deviceChoice.size());
        // Suche must first show the search text and then list SR-0001 again.
        press("Suche");
        waitForText("Suche BT-Geräte");
        waitForText("SR-0001");
    }

    @Test
    public void connectShowsConfigurationAndSerialNumber() {
        System.setProperty("sr.config", "0x61");
        // The sensor parses each comma-separated part as hex.
        System.setProperty("sr.serial", "a,1b,2c");
        connect();
        String config = screen();
        assertTrue(config, config.contains("Statik-Relax 0ax1b2c enthält"));
        assertTrue(config, config.contains("Anwendung am Unterarm"));
        assertTrue(config, config.contains("erhöhte Sensibilität"));
        assertTrue(config, config.contains("mit Datenspeicherung"));
        assertFalse(midlet.demoMode);
    }

    @Test
    public void startMeasurementShowsReadings() {
        System.setProperty("sr.readings", "10/20,10/40,10/90");
        connect();
        startMeasurement(0);
        // Index 0 of the clock frame the sensor received is the day, and index 4 the measure mode,
        // which here matches the index chosen in measureChoice.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), StatikRelaxSensor.clockFrame[0]);
        assertEquals(0, StatikRelaxSensor.clockFrame[4]);
        // the angle shown is the average of the last three readings
        waitUntil(() -> midlet.angleLevel == 50 && midlet.signalLevel == 10);
    }

    @Test
    public void resumeMeasurement() {
        connect();
        startMeasurement(1);
        assertEquals(1, StatikRelaxSensor.clockFrame[4]);
    }

    @Test
    public void powerSaveStopsAndRestartsReading() throws Exception {
        connect();
        startMeasurement(0);
        press("StromSp");
        waitUntil(() -> !midlet.bluetoothLink.connected);
        // Setting -1 by hand means the next check passes only once a new reading has arrived after
        // the restart.
        midlet.signalLevel = -1;
        press("StromSp");
        waitUntil(() -> midlet.signalLevel >= 0);
        // after Zurück in power-save mode the monitor, which wakes each second, leaves the link closed: connecting again works
        press("StromSp");
        waitUntil(() -> !midlet.bluetoothLink.connected);
        backToWelcome("Zurück");
        // Two seconds give the monitor, which wakes each second, time to act before connecting
        // again.
        Thread.sleep(2000);
        connect();
    }

    @Test
    public void backAndCancelLeadToWelcome() {
        press("Weiter");
        waitForText("SR-0001");
        backToWelcome("Zurück");
        connect();
        backToWelcome("Zurück");
        connect();
        startMeasurement(0);
        backToWelcome("Zurück");
        press("Weiter");
        waitForText("Suche BT-Geräte");
        backToWelcome("Abbruch");
    }

    @Test
    public void cancelWhileConnectingStopsTheServiceSearch() throws Exception {
        // a second Statik-Relax in range, without the serial port service: connecting to it searches again and again
        CountDownLatch on = new CountDownLatch(1);
        CountDownLatch off = new CountDownLatch(1);
        Thread second = new Thread() {
            public void run() {
                try {
                    EmulatorTestsHelper.useThreadLocalEmulator("3", null);
                    LocalDevice.getLocalDevice();
                    on.countDown();
                    off.await();
                    BlueCoveImpl.shutdownThreadBluetoothStack();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        second.start();
        try {
            on.await();
            press("Weiter");
            waitForText("SR-0003");
            // Discovery order decides where SR-0003 sits in the choice, so it is found by its
            // label.
            for (int i = 0; i < midlet.deviceChoice.size(); i++) {
                if (midlet.deviceChoice.getString(i).equals("SR-0003")) {
                    midlet.deviceChoice.setSelectedIndex(i, true);
                }
            }
            press("Weiter");
            waitForText("Suche Statik-Relax");
            press("Abbruch");
            waitForText("Verbindungsversuch mit ausgewähltem BlueTooth- Gerät fehlgeschlagen");
            waitForText("Herzlich Willkommen");
        } finally {
            // In finally so the thread is released, and joined, even when the test fails.
            off.countDown();
            second.join();
        }
    }

    @Test
    public void busyBluetoothEndsConnectAndSearch() throws Exception {
        // other programs' inquiry and service searches, held until the end, keep the phone's Bluetooth busy
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch inquiryEnded = new CountDownLatch(1);
        // Every callback that reports a result blocks on busy, so each search or inquiry started
        // with this listener stays open until busy is counted down.
        DiscoveryListener holding = new DiscoveryListener() {
            public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
                hold();
            }

            public void servicesDiscovered(int transaction, ServiceRecord[] records) {
                hold();
            }

            public void serviceSearchCompleted(int transaction, int response) {
            }

            public void inquiryCompleted(int type) {
                inquiryEnded.countDown();
            }

            private void hold() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        try {
            press("Weiter");
            waitForText("SR-0001");
            // deviceIndexes[0] gives the vector index of the device behind the first choice entry,
            // here SR-0001.
            RemoteDevice sensor = (RemoteDevice) midlet.bluetoothLink.devices.elementAt(midlet.deviceIndexes[0]);
            // Starts as many service searches as bluetooth.sd.trans.max allows, so none is left
            // for the MIDlet's own search for the serial port service (UUID 0x1101).
            for (int i = 0; i < Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max")); i++) {
                agent.searchServices(null, new UUID[] {new UUID(0x1101L)}, sensor, holding);
            }
            press("Weiter");
            waitForText("Verbindungsversuch mit ausgewähltem BlueTooth- Gerät fehlgeschlagen");
            waitForText("Herzlich Willkommen");
            // An inquiry that stays open makes the MIDlet's next device search end with the
            // no-devices text.
            agent.startInquiry(DiscoveryAgent.GIAC, holding);
            press("Weiter");
            waitForText("keine BlueTooth-Geräte in Reichweite");
        } finally {
            busy.countDown();
        }
        // the next test's search needs the phone's Bluetooth free
        inquiryEnded.await();
    }

    @Test
    public void sensorChecksOnConnect() {
        // Device type 3 is not the 2 the sensor reports by default.
        System.setProperty("sr.deviceType", "3");
        connect("stammt nicht von Musterfirma");
        backToWelcome("Abbruch");
        System.setProperty("sr.deviceType", "2");
        System.setProperty("sr.firmware", "0x04");
        connect("nicht das Software-Modul: Mobile");
        backToWelcome("Abbruch");
        System.setProperty("sr.firmware", "0x14");
        // With firmware 0x14 connecting reaches the configuration form, and the MIDlet sets
        // demoMode.
        connect();
        assertTrue(midlet.demoMode);
        backToWelcome("Zurück");
        // Status 3 makes the sensor send readings without a start command, so connecting leads
        // straight to the live canvas.
        System.setProperty("sr.status", "3");
        press("Weiter");
        waitForText("SR-0001");
        press("Weiter");
        waitUntil(() -> display.getCurrent() == midlet.SRCanvas && midlet.signalLevel > 0);
    }

    @Test
    public void calibrationErrorReturnsToConfiguration() {
        // With 0x21 the calibration answer reports no signal and the sensor does not start sending
        // readings.
        System.setProperty("sr.calibration", "0x21");
        connect();
        midlet.measureChoice.setSelectedIndex(0, true);
        press("Weiter");
        waitForText("kein geeignetes Messsignal");
        press("Weiter");
        waitForText("Sie können nun eine Messung");
    }

    private void backToWelcome(String label) {
        press(label);
        waitForText("Herzlich Willkommen");
    }

    private void connect() {
        connect("Sie können nun eine Messung");
    }

    /**
     * The first Weiter starts the device search; the second connects to the selected entry, by
     * default SR-0001.
     */
    private void connect(String expected) {
        press("Weiter");
        waitForText("SR-0001");
        press("Weiter");
        waitForText(expected);
    }

    private void startMeasurement(int choice) {
        // The index chosen here reaches the sensor as the last byte of its clock frame.
        midlet.measureChoice.setSelectedIndex(choice, true);
        press("Weiter");
        // A positive signalLevel shows at least one reading has been shown on the canvas.
        waitUntil(() -> display.getCurrent() == midlet.SRCanvas && midlet.signalLevel > 0);
    }

    // the current screen's items and command labels as text
    private String screen() {
        Displayable current = display.getCurrent();
        StringBuilder text = new StringBuilder();
        if (current instanceof Form) {
            Form form = (Form) current;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                // getLabel may be null, which appends the text null; substring checks are not
                // affected unless they look for that word.
                text.append(item.getLabel()).append('\n');
                if (item instanceof StringItem) {
                    text.append(((StringItem) item).getText()).append('\n');
                } else if (item instanceof ChoiceGroup) {
                    for (int j = 0; j < ((ChoiceGroup) item).size(); j++) {
                        text.append(((ChoiceGroup) item).getString(j)).append('\n');
                    }
                }
            }
        }
        if (current instanceof Alert) {
            text.append(((Alert) current).getString()).append('\n');
        }
        if (current != null) {
            Vector commands = display.getCurrentUI().getCommandsUI();
            for (int i = 0; i < commands.size(); i++) {
                text.append(((CommandUI) commands.elementAt(i)).getCommand().getLabel()).append('\n');
            }
        }
        return text.toString();
    }

    private void press(String label) {
        // Waiting for the label first gives the screen time to change before its commands are
        // read.
        waitForText(label);
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            CommandUI command = (CommandUI) commands.elementAt(i);
            if (command.getCommand().getLabel().equals(label)) {
                // Calls the command handler as MicroEmulator would for a key press, with the first
                // command whose label matches.
                display.commandAction(command.getCommand(), display.getCurrent());
                return;
            }
        }
        fail("no command " + label + " on\n" + screen());
    }

    private void waitForText(String text) {
        waitUntil(() -> screen().contains(text));
    }

    private void waitUntil(BooleanSupplier condition) {
        // Polls every 50 ms for up to 30 s, then fails with the current screen so a stuck test
        // shows where it stopped.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; screen:\n" + screen());
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
