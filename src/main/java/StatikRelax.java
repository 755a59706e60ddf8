/*
 * A Java ME MIDlet that drives a phone client for a Statik-Relax device over Bluetooth: a welcome
 * form, a device search, a connection check, a configuration and measurement choice, calibration
 * error screens, and a live canvas. Button presses arrive in commandAction, which either switches
 * forms at once or puts an action code in pendingAction and schedules a fresh StatePollTask on a
 * new Timer, so the Bluetooth work runs on the timer's thread and not in the UI callback.
 * BluetoothClient calls back into the public methods (startDeviceSearch, showDeviceInfo,
 * onStatusChanged, handleMeasurementStart, showErrorAlert) and reads or writes the public fields.
 * The canvas paints signalLevel and angleLevel as a coloured face with a mouth and a needle.
 */
import java.io.IOException;
import java.util.Timer;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class StatikRelax extends MIDlet implements CommandListener {
    /**
     * Builds every form and attaches its commands and this listener once, then derives the canvas
     * scale from the real screen size. deviceChoice and measureChoice are created here and reused,
     * and later code clears and refills them.
     */
    public StatikRelax() {
        display = Display.getDisplay(this);
        welcomeForm = new Form ("Statik-Relax V"+appVersion);
        welcomeForm.addCommand(exitCommand);
        welcomeForm.addCommand(startCommand);
        welcomeForm.setCommandListener(this);
        welcomeForm.append("Herzlich Willkommen beim Handy-Programm des Statik-Relax.");
        welcomeForm.append("Das Programm versucht nun, eine BlueTooth-Verbindung mit einem Statik-Relax herzustellen. Achten Sie darauf, dass die BlueTooth-Funktion Ihres Handys angeschalten ist!");
        deviceListForm = new Form ("Statik-Relax V"+appVersion);
        deviceListForm.addCommand(connectCommand);
        deviceListForm.addCommand(backFromDeviceListCommand);
        deviceListForm.addCommand(searchCommand);
        deviceListForm.setCommandListener(this);
        errorForm = new Form ("Statik-Relax V"+appVersion);
        errorForm.addCommand(cancelCommand);
        errorForm.setCommandListener(this);
        configForm = new Form ("Statik-Relax V"+appVersion);
        configForm.addCommand(measureCommand);
        configForm.addCommand(backFromConfigCommand);
        configForm.setCommandListener(this);
        calibrationErrorForm = new Form ("Statik-Relax V"+appVersion);
        calibrationErrorForm.addCommand(calibrationCommand);
        calibrationErrorForm.setCommandListener(this);
        SearchingForm = new Form ("Statik-Relax V"+appVersion);
        SearchingForm.addCommand(cancelCommand);
        SearchingForm.setCommandListener(this);
        SRCanvas.setTitle("Statik-Relax V"+appVersion);
        SRCanvas.addCommand(powerSaveCommand);
        SRCanvas.addCommand(backFromCanvasCommand);
        SRCanvas.setCommandListener(this);
        canvasHeight = SRCanvas.getHeight();
        canvasWidth = SRCanvas.getWidth();

        // The scale is the smaller of the two ratios, so the whole 240x165 design fits on screen.
        // Example: a 176x208 canvas gives 176/240 = 0.733 and 208/165 = 1.26, so scale = 0.733.
        if ( ((double)canvasWidth / designWidth) >= ((double)canvasHeight / designHeight)) {
            scale = (double)canvasHeight / designHeight;
        } else {
            scale = (double)canvasWidth  / designWidth;
        }

        // Needle size is scaled once, here; the fields start as design values. With scale 0.733,
        // radius 50 becomes floor(36.67) = 36 and thickness 10 becomes 7. A second run would
        // shrink them again.
        radiusLength = (int) Math.floor(radiusLength * scale);
        thickness = (int) Math.floor(thickness * scale);
        // EXCLUSIVE means only one entry can be selected; measureCommand reads index 0 as new
        // measurement and index 1 as resume.
        deviceChoice = new ChoiceGroup ("Bluetooth Geräte", Choice.EXCLUSIVE);
        measureChoice = new ChoiceGroup("Sie können nun eine Messung ", Choice.EXCLUSIVE);
        measureChoice.append("starten.", null);
        measureChoice.append("weiterführen.", null);
    }

    /**
     * startApp runs again after every resume, so firstStart makes the welcome form appear only on
     * the first start.
     */
    public final void startApp() {
        if (firstStart) {
            firstStart = false;
            display.setCurrent(welcomeForm);
        } else if (resumeAfterPause) {
            // resumeAfterPause is only set true when bluetoothLink was non-null and connected, so
            // this only reopens a link that pauseApp closed.
            bluetoothLink.openConnection();
        }
    }

    /**
     * Drops an open connection while paused and records whether startApp must reopen it.
     */
    public final void pauseApp() {
        if (bluetoothLink != null && bluetoothLink.connected) {
            bluetoothLink.closeConnection();
            resumeAfterPause = true;
        } else {
            resumeAfterPause = false;
        }
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Dispatches on command identity, not label; several commands share the labels "Weiter" or
     * "Zurück", so they are told apart only by object reference.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == exitCommand) {
            // Exit command of the welcome form:
            destroyApp(true);
            notifyDestroyed();
        } else if (c == duplicateExitCommand) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == startCommand) {
            // Start application:
            bluetoothLink = new BluetoothClient(this);
        } else if (c == connectCommand) {
            // cancelled is cleared before a new connect attempt so that an earlier cancel does not
            // abort this one.
            cancelled = false;
            // With no discovered devices this command does nothing and the device list stays on
            // screen.
            if (bluetoothLink.devices.size() > 0) {
                // Slect device to connect to:
                showSearchWarning = false;
                showSearching("Suche Statik-Relax...", true);
                // Deferred action pattern used throughout: a new StatePollTask bound to this
                // MIDlet, an action code in pendingAction, a new Timer, and a 100 ms delay.
                actionTask = new StatePollTask(this);
                pendingAction = 1; // connect to device
                timer = new Timer();
                timer.schedule(actionTask, 100);
            }
        } else if (c == calibrationCommand) {
            // Continue with configuration:
            switch (statusCode) {
                // statusCode holds the last value passed to onStatusChanged; codes 1, 2 and 4 drop
                // the link and go back to the start, code 3 returns to the configuration form so
                // calibration can be tried again.
                case 0:
                    // Do nothing...
                    break;
                case 1:
                    // Initialize Statik-Relax:
                    bluetoothLink.shutdown();
                    display.setCurrent(welcomeForm);
                    break;
                case 2:
                    // Send "Start calibration":
                    bluetoothLink.shutdown();
                    display.setCurrent(welcomeForm);
                    break;
                case 3:
                    // Signal not strong enough:
                    display.setCurrent(configForm);
                    break;
                case 4:
                    // Send "Stop calibration":
                    bluetoothLink.shutdown();
                    display.setCurrent(welcomeForm);
                    break;
            }
        } else if (c == measureCommand) {
            // Continue with configuration:
            if (measureChoice.getSelectedIndex() == 0) {
                // New measurement:
                showSearchWarning = false;
                showSearching("starte Messung...", false);
                // measureMode records which way the measurement was entered: 0 for new (action 5),
                // 1 for resume (action 6).
                measureMode = 0;
                actionTask = new StatePollTask(this);
                pendingAction = 5; // start measurement
                timer = new Timer();
                timer.schedule(actionTask, 100);
            } else {
                // Resume measurement:
                showSearchWarning = false;
                showSearching("Führe Messung fort...", false);
                measureMode = 1;
                actionTask = new StatePollTask(this);
                pendingAction = 6; // resume measurement
                timer = new Timer();
                timer.schedule(actionTask, 100);
            }
        } else if (c == searchCommand) {
            // Restart device search:
            actionTask = new StatePollTask(this);
            pendingAction = 3; // discover devices
            timer = new Timer();
            timer.schedule(actionTask, 100);
        } else if (c == backFromDeviceListCommand) {
            // Back to welcome screen:
            bluetoothLink.cancelOperation();
            bluetoothLink.shutdown();
            display.setCurrent(welcomeForm);
        } else if (c == backToWelcomeCommand) {
            // Back to welcome screen:
            bluetoothLink.cancelOperation();
            bluetoothLink.shutdown();
            display.setCurrent(welcomeForm);
        } else if (c == backFromCanvasCommand) {
            // Shutdown connection:
            stopRequested = true;
            bluetoothLink.shutdown();
            display.setCurrent(welcomeForm);
        } else if (c == backFromConfigCommand) {
            // Abort configuration, shutdown connection:
            bluetoothLink.shutdown();
            display.setCurrent(welcomeForm);
        } else if (c == powerSaveCommand) {
            // repaint plus serviceRepaints redraws the canvas at once with the new powerSaveOn
            // state before the device action is scheduled. Leaving power save waits 250 ms instead
            // of 100.
            if (powerSaveOn) {
                powerSaveOn = false;
                SRCanvas.repaint();
                SRCanvas.serviceRepaints();
                actionTask = new StatePollTask(this);
                pendingAction = 2; // power save off
                timer = new Timer();
                timer.schedule(actionTask, 250);
            } else {
                // With powerSaveOn set, drawScene stops after the face and shows the power save
                // text instead of the needle.
                powerSaveOn = true;
                // suppress the "no data reception"-message:
                dataReceived = true;
                SRCanvas.repaint();
                SRCanvas.serviceRepaints();
                actionTask = new StatePollTask(this);
                pendingAction = 4; // power save on
                timer = new Timer();
                timer.schedule(actionTask, 100);
            }
        } else if (c == cancelCommand) {
            // Cancel ongoing search:
            cancelled = true;
            // The ongoing operation is cancelled before shutdown, then the user is sent back to
            // the welcome form.
            bluetoothLink.cancelOperation();
            bluetoothLink.shutdown();
            display.setCurrent(welcomeForm);
        }
    }

    /**
     * On success this schedules action 5 with the same searching form as a new measurement; on
     * failure the calibration error form is shown and its button is handled by the current
     * statusCode.
     */
    public final void handleMeasurementStart(boolean success) {
        if (success) {
            // New measurement:
            showSearchWarning = false;
            showSearching("starte Messung...", false);
            actionTask = new StatePollTask(this);
            pendingAction = 5; // start measurement
            timer = new Timer();
            timer.schedule(actionTask, 100);
        } else {
            showCalibrationError("Die Messung konnte nicht weitergeführt werden! - Verbindungsverlust zum Statik-Relax!");
        }
    }

    public final void onStatusChanged(byte statusCode) {
        // do something on status changes:
        this.statusCode=statusCode;
        // The code is stored first so a later calibrationCommand can choose its response from it.
        // Code 0 opens the canvas with power save off; codes 1 to 4 show a different message on
        // the calibration error form.
        switch (this.statusCode) {
            case 0:
                // Initialization successful:
                display.setCurrent(SRCanvas);
                powerSaveOn = false;
                stopRequested = false;
                actionTask = new StatePollTask(this);
                pendingAction = 2; // power save off
                timer = new Timer();
                timer.schedule(actionTask, 100);
                break;
            case 1:
                // Abort calibration - data reception failed:
                showCalibrationError("Die Kalibrierung konnte nicht gestartet werden! - Verbindungsverlust zum Statik-Relax!");
                break;
            case 2:
                // Abort calibration - data reception failed:
                showCalibrationError("Der Start der Kalibrierung konnte nicht empfangen werden! - Verbindungsverlust zum Statik-Relax!");
                break;
            case 3:
                // Abort calibration - no calibratable signal:
                showCalibrationError("Das Statik-Relax hat während der Kalibrierung kein geeignetes Messsignal detektiert. Bitte überprüfen Sie bitte Ihre Hautvorbereitung, die Positionierung des Gerätes (siehe auch Handbuch) und die Einhaltung der Kalibrierhaltung während der gesamten Kalibrierdauer! \n Wiederholen Sie danach die Kalibrierung.");
                break;
            case 4:
                // Abort calibration - calibration-end failed:
                showCalibrationError("Das Ende der Kalibrierung konnte nicht empfangen werden! - Verbindungsverlust zum Statik-Relax!");
                break;
        }
    }

    public final void showDeviceInfo() {
        // After a successful connect, byte 14 must equal expectedDeviceType; the & 0xFF reads the
        // signed byte as 0 to 255. A mismatch shows a warning and stops here.
        if (bluetoothLink.connectWithRetry()) {
            // A Statik-Relax was found - check device type:
            if ((receivedData[14] & 0xFF) != expectedDeviceType) {
                showWarning("ACHTUNG ACHTUNG \n" +
                    "Das verbundene Statik-Relax stammt nicht von " + vendorName + ".\n" +
                    "Die " + productName + "-Software arbeitet nur mit " + productName + "-Geräten zusammen. Benutzen Sie bitte die Software des" +
                    " Herstellers Ihres Gerätes, wenn Sie das verbundene" +
                    " Gerät verwenden möchten.");
                return;
            }
            // check for software-module:
            int firmwareConfigCode = (((receivedData[4]&0xFF) << 8) + (receivedData[5]&0xFF)) >> 2;
            // The two bytes form a 16-bit value shifted right by 2. Example: bytes 0x00 and 0x50
            // give 0x50 >> 2 = 0x14, which has bit 0x10 (module present) and bit 0x4 (demo mode)
            // set.
            if ((firmwareConfigCode & 0x10) != 0x10) {
                showWarning("ACHTUNG ACHTUNG \n" +
                        "Das verbundene Statik-Relax enthält nicht das Software-Modul: Mobile. Eine Verbindung mit diesem Programm ist nicht möglich!");
                return;
            }
            if ((firmwareConfigCode & 0x4) == 0x4) {
                demoMode = true;
            } else {
                demoMode = false;
            }
            // Each serial part is a byte pair shifted right by 2, with only the low 8 bits kept,
            // written in lowercase hex. Example: 0x01 and 0x28 give 0x128 >> 2 = 0x4A, shown as
            // "4a".
            String serialStr1 = Integer.toHexString((((receivedData[8]&0xFF) << 8) + (receivedData[9]&0xFF)) >> 2 & 0xFF);
            String serialStr2 = Integer.toHexString((((receivedData[10]&0xFF) << 8) + (receivedData[11]&0xFF)) >> 2 & 0xFF);
            String serialStr3 = Integer.toHexString((((receivedData[12]&0xFF) << 8) + (receivedData[13]&0xFF)) >> 2 & 0xFF);
            // toHexString drops leading zeros, so one-digit parts are padded to keep each part two
            // characters wide.
            if (serialStr1.length() == 1) {
                serialStr1= "0"+serialStr1;
            }
            if (serialStr2.length() == 1) {
                serialStr2= "0"+serialStr2;
            }
            if (serialStr3.length() == 1) {
                serialStr3= "0"+serialStr3;
            }
            // Result has the form "4ax0c7f": first part, the letter x, then the second and third
            // parts joined.
            deviceName = serialStr1 + "x" + serialStr2 + serialStr3;
            // A status byte of 3 skips the configuration form and goes straight to the canvas with
            // power save off, as onStatusChanged does for code 0.
            if ((receivedData[3]&0xFF) == 3) {
                // Status byte 3: show the measurement canvas directly:
                display.setCurrent(SRCanvas);
                powerSaveOn = false;
                stopRequested = false;
                actionTask = new StatePollTask(this);
                pendingAction = 2; // power save off
                timer = new Timer();
                timer.schedule(actionTask, 100);
            } else {
                // configCode is built like the firmware code from bytes 1 and 2. Bits 4-5 give the
                // application area, bits 6-7 the sensitivity, bits 0-1 data storage; values not
                // listed in a switch add no line.
                int configCode = (((receivedData[1] & 0xFF) << 8) + (receivedData[2] & 0xFF)) >> 2;
                // Display device configuration:
                configForm.deleteAll();
                configForm.append("Das verbundene Statik-Relax "+deviceName+" enthält folgende"+
                        " Konfiguration: \n");
                switch ((configCode & 0x30) >> 4 & 0xFF ) {
                    case 1:
                        // Upper Back
                        configForm.append("Anwendung an der Schultermuskulatur (Verspannung) \n");
                        break;
                    case 2:
                        // Wrist
                        configForm.append("Anwendung am Unterarm (RSI-Syndrom) \n");
                        break;
                }
                switch ((configCode & 0xC0) >> 6 & 0xFF ) {
                    case 0:
                        // Normal Sensibility Mode
                        configForm.append("ohne bestehende Beschwerden (normale Sensibilität) \n");
                        break;
                    case 1:
                        // Increased Sensibility Mode
                        configForm.append("mit bestehenden Beschwerden (erhöhte Sensibilität) \n");
                        break;
                }
                switch (configCode & 0x3 & 0xFF ) {
                    case 0:
                        // DataStorageDisabled
                        configForm.append("ohne Datenspeicherung \n");
                        break;
                    case 1:
                        // DataStorageEnabled
                        configForm.append("mit Datenspeicherung \n");
                        break;
                }
                configForm.append(measureChoice);
                // Show configuration form:
                display.setCurrent(configForm);
            }
        } else {
            // connectWithRetry returned false, so the plain error form is shown with only the
            // cancel command.
            errorForm.deleteAll();
            errorForm.append("Ein Statik-Relax konnte nicht gefunden werden!");
            display.setCurrent(errorForm);
        }
    }

    /**
     * Both calls return at once; flashing and vibration run for 2.5 s and 0.5 s while the program
     * continues.
     */
    public final void alertUser() {
        // Flash backlight for 2,5secs and vibrate for 0,5secs:
        display.flashBacklight(2500);
        display.vibrate(500);
    }

    /**
     * Reuses errorForm, whose only command is cancel, so the user leaves the warning through
     * cancelCommand.
     */
    private void showWarning(String message) {
        errorForm.deleteAll();
        errorForm.append(message);
        display.setCurrent(errorForm);
    }

    /**
     * The single "Weiter" button on this form is handled by calibrationCommand, which looks at
     * statusCode.
     */
    private void showCalibrationError(String message) {
        calibrationErrorForm.deleteAll();
        calibrationErrorForm.append(message);
        display.setCurrent(calibrationErrorForm);
    }

    /**
     * Called with the result of Bluetooth setup. On success the searching form with the
     * crowded-area warning is shown before discoverDevices runs, then the device list is rebuilt.
     */
    public final void startDeviceSearch(boolean bluetoothInitialized) {
        if (bluetoothInitialized) {
            showSearchWarning = true;
            showSearching("Suche BT-Geräte...", true);
            // Discover devices:
            bluetoothReady = bluetoothLink.discoverDevices();
            // Show devices:
            deviceListForm.removeCommand(connectCommand);
            // connectCommand is removed above and only added back below when at least one matching
            // device is listed, so "Weiter" never appears on an empty list.
            deviceListForm.deleteAll();
            if (bluetoothReady && bluetoothLink.devices.size() > 0) {
                RemoteDevice remoteDevice;
                // deviceIndexes maps each position in deviceChoice to the device's index in
                // bluetoothLink.devices. It is sized for all devices but only the first counter
                // entries are filled.
                deviceIndexes = new byte[bluetoothLink.devices.size()];
                int counter = 0;
                deviceChoice.deleteAll();
                for (byte i = 0; i < bluetoothLink.devices.size(); i++) {
                    try {
                        remoteDevice = ((RemoteDevice) bluetoothLink.devices.elementAt(i));
                        // Only devices whose friendly name starts with "SR" are offered.
                        // getFriendlyName(true) asks the remote device; one that throws
                        // IOException is left out silently.
                        if (remoteDevice.getFriendlyName(true).startsWith("SR")) {
                            deviceChoice.append(remoteDevice.getFriendlyName(true), null);
                            deviceIndexes[counter] = i;
                            counter++;
                        }
                    } catch (IOException e) {

                    }

                }
                // Devices found but none named "SR..." give the same message as finding no
                // devices.
                if (deviceChoice.size() == 0) {
                    deviceListForm.append("keine BlueTooth-Geräte in Reichweite");
                } else {
                    deviceListForm.append(deviceChoice);
                    deviceListForm.addCommand(connectCommand);
                }
            } else {
                deviceListForm.append("keine BlueTooth-Geräte in Reichweite");
            }
            display.setCurrent(deviceListForm);
        } else {
            // Bluetooth setup failed: the alert shows for 2 s, then the welcome form returns.
            Alert deviceAlert = new Alert("Error","Kann Bluetooth nicht initialisieren!",null,AlertType.ERROR);
            deviceAlert.setTimeout(2000);
            display.setCurrent(deviceAlert, welcomeForm);
        }
    }

    /**
     * The link is shut down before the alert, and afterwards the display goes to the welcome form
     * rather than back to the screen that was showing.
     */
    public final void showErrorAlert(String errorString) {
        Alert alert = new Alert("Error",errorString,null,AlertType.ERROR);
        alert.setTimeout(2000);
        bluetoothLink.shutdown();
        display.setCurrent(alert, welcomeForm);
    }

    /**
     * Rebuilt on each call so the gauge label, the warning and the cancel command match the
     * current step; showSearchWarning must be set before the call.
     */
    private void showSearching(String message, boolean showCancel) {
        SearchingForm.deleteAll();
        // An INDEFINITE, CONTINUOUS_RUNNING gauge shows activity without a known end.
        SearchingForm.append(new Gauge(message,false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING));
        if (showSearchWarning) {
            SearchingForm.append("Achtung! Sollten sich viele BlueTooth-Geräte in Reichweite befinden, kann die Suche sehr lange dauern!");
        }
        if (showCancel) {
            SearchingForm.addCommand(cancelCommand);
        } else {
            SearchingForm.removeCommand(cancelCommand);
        }
        display.setCurrent(SearchingForm);
    }

    /**
     * Anonymous canvas, created when the field initialisers run before the constructor body, so
     * the constructor can already set its title and commands.
     */
    public Canvas SRCanvas = new Canvas()
    {

        public final void paint(Graphics g)
        {
            // Passes the current field values; drawScene's parameters shadow the fields, so the
            // clamp of angleLevel inside it changes only the local copy.
            drawScene(g, signalLevel, angleLevel);
        }

        // Draws, in this order: white background, header, then either the no-data text or the face
        // (colour, mouth, eyes, nose), then either the power save text or the needle. Offsets 4
        // and 16 shift every shape right of the margin and below the header.
        private void drawScene(Graphics g, int signalLevel, int angleLevel)
        {
            g.setColor(255,255,255);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            // In demo mode the header is red and has " Demo" appended to deviceName.
            if (demoMode) {
                g.setColor(255, 0, 0);
                g.drawString(deviceName+" Demo", 2, 0, Graphics.TOP|Graphics.LEFT);
            } else {
                g.setColor(0,0,0);
                g.drawString(deviceName, 2, 0, Graphics.TOP|Graphics.LEFT);
            }
            // Without received data only the header and the message are drawn; powerSaveCommand
            // sets dataReceived to true so this text does not show in power save.
            if (!dataReceived) {
                g.setColor(0, 0, 0);
                g.drawString("kein Datenempfang",(int)Math.floor((canvasWidth / 2.0) - (g.getFont().stringWidth("Stromsparmodus AN") / 2)),(int)Math.floor(canvasHeight / 2.0),Graphics.TOP|Graphics.LEFT);
                return;
            }
            // With signalRange 50, green stays 255 up to 25, then falls as a square root to 0 at
            // 40. signalFactor makes the root's top value map to 255. Example: signalLevel 30
            // gives sqrt(10) * 65.84 = 208.
            if (signalLevel <= 0.5*signalRange) {
                greenLevel = 255;
            } else if (signalLevel <= 0.8*signalRange) {
                greenLevel = (int)Math.floor( Math.sqrt( (0.3*signalRange) - (signalLevel-0.5*signalRange) ) * signalFactor + 0.5);
            } else {
                greenLevel = 0;
            }
            // Red is 0 up to 10, rises as a square root to 255 at 25 and stays there. Example:
            // signalLevel 14 gives sqrt(4) * 65.84 + 0.5 = 132. So low signals are green, middle
            // ones yellow, high ones red.
            if (signalLevel <= 0.2*signalRange) {
                redLevel = 0;
            } else if (signalLevel <= 0.5*signalRange) {
                redLevel = (int)Math.floor( Math.sqrt( signalLevel-(0.2*signalRange) ) * signalFactor + 0.5);
            } else {
                redLevel = 255;
            }
            g.setColor(redLevel, greenLevel, 0);
            // Face circle: at scale 1 a 100x100 disc with its top-left corner at (14, 26).
            g.fillArc(4 + (int)Math.floor((10 * scale)),
                      16 + (int)Math.floor((10 * scale)),
                      (int)Math.floor((100 * scale)),
                      (int)Math.floor((100 * scale)),
                      0,
                      360);
            g.setColor(0,0,0);
            // Up to 25 the mouth is the lower half of an ellipse whose height shrinks with the
            // signal: at scale 1, level 0 gives top 60 and bottom 110, a 50-pixel smile; level 25
            // gives top 95 and bottom 93.
            if (signalLevel <= 25) {
                arcTopY = Math.floor((16.0 + ((44.0+(signalLevel*1.4)) * scale)) + 0.5);
                arcBottomY = Math.floor((16.0 + ((94.0-(signalLevel*0.7)) * scale)) + 0.5);
                // When the bottom is not below the top, as at level 25, the height is forced to 1
                // so drawArc gets a positive height and the mouth shows as a flat line.
                if (arcBottomY <= arcTopY) {
                    // avoid drawing errors:
                    arcBottomY = arcTopY + 1;
                }
                g.drawArc((int)Math.floor(4.0 + (30 * scale)),
                          (int)arcTopY,
                          (int)Math.floor(60 * scale),
                          (int)(arcBottomY-arcTopY),
                          180,
                          180);
            } else {
                // Above 25 the mouth is the upper half of an ellipse that grows downward with the
                // signal, a frown: at scale 1, level 50 gives top 95 and bottom 105.
                arcTopY = Math.floor((16.0 + (79 * scale)) + 0.5);
                arcBottomY = Math.floor((16.0 + ((79.0+(signalLevel*0.2)) * scale)) + 0.5);
                // Forces a height of at least 1 pixel when rounding makes top and bottom equal.
                if (arcTopY == arcBottomY) {
                    arcBottomY = arcBottomY+1;
                }
                g.drawArc((int)Math.floor(4.0 + (30 * scale)),
                          (int)arcTopY,
                          (int)Math.floor(60 * scale),
                          (int)(arcBottomY-arcTopY),
                          0,
                          180);
            }
            // Two filled 10x10 eyes at design x 35 and 75, and below them an outlined nose at
            // design x 55, y 55.
            g.fillArc((int)Math.floor(4.0 + (35 * scale)),
                      (int)Math.floor(16.0 + (35 * scale)),
                      (int)Math.floor(10 * scale),
                      (int)Math.floor(10 * scale),
                      0,
                      360);
            g.fillArc((int)Math.floor(4.0 + (75 * scale)),
                      (int)Math.floor(16.0 + (35 * scale)),
                      (int)Math.floor(10 * scale),
                      (int)Math.floor(10 * scale),
                      0,
                      360);
            g.drawArc((int)Math.floor(4.0 + (55 * scale)),
                      (int)Math.floor(16.0 + (55 * scale)),
                      (int)Math.floor(10 * scale),
                      (int)Math.floor(10 * scale),
                      0,
                      360);
            // In power save the face is drawn but the needle is not, and the text goes at the
            // bottom edge.
            if (powerSaveOn) {
                g.setColor(0, 0, 0);
                g.drawString("Stromsparmodus",(int)Math.floor((canvasWidth / 2.0) - (g.getFont().stringWidth("Stromsparmodus AN") / 2)),(canvasHeight - g.getFont().getHeight()),Graphics.TOP|Graphics.LEFT);
                return;
            }
            // Only the top is clamped: levels above 90 draw as 90.
            if (angleLevel > 90) {
                angleLevel = 90;
            }
            // 6.28/360 is about one degree in radians, so this turns 2 * (angleLevel - 45) degrees
            // into radians: 45 gives 0, 90 about 1.57, 0 about -1.57.
            angle = (6.28*((angleLevel-45)*2))/360.0;
            // Needle pivot at design (175, 60), to the right of the face.
            centerX = 4 + (int)Math.floor((175 * scale));
            centerY = 16 + (int)Math.floor((60 * scale));
            // The base corners sit one radius behind the pivot, spread by thickness at right
            // angles to the needle; with baseAngle about pi/2, cos(baseAngle - angle) is
            // sin(angle) and sin(baseAngle - angle) is cos(angle).
            pointX1 = (int)Math.floor(centerX - ((radiusLength*Math.cos(angle)))-(thickness*Math.cos(baseAngle-angle)));
            pointY1 = (int)Math.floor(centerY + ((radiusLength*Math.sin(angle)))-(thickness*Math.sin(baseAngle-angle)));
            pointX2 = (int)Math.floor(centerX - ((radiusLength*Math.cos(angle)))+(thickness*Math.cos(baseAngle-angle)));
            pointY2 = (int)Math.floor(centerY + ((radiusLength*Math.sin(angle)))+(thickness*Math.sin(baseAngle-angle)));
            // The tip sits one radius ahead of the pivot; screen y grows downward, so sin is
            // subtracted. angleLevel 45 points right, 90 up, 0 down.
            pointX3 = (int)Math.floor(centerX + ((radiusLength*Math.cos(angle))));
            pointY3 = (int)Math.floor(centerY - ((radiusLength*Math.sin(angle))));
            // The needle starts from the face colour and shifts with the angle. All terms are int,
            // so greenLevel / 45 and (255 - redLevel) / 5 drop the remainder. Example at 60 with
            // green 255 and red 0: green = 255 - 5 * 15 = 180, red = 51 * 15 = 765, capped at 255.
            // Each result is then kept within 0 to 255.
            if (angleLevel >= 45) {
                //reduce green:
                colorValue = greenLevel - ((greenLevel / 45) * (angleLevel - 45));
                if (colorValue < 0) {
                    colorValue = 0;
                }
                if (colorValue > 255) {
                    colorValue = 255;
                }
                greenLevel = (int) Math.floor(colorValue + 0.5);
                //raise red:
                colorValue = redLevel + ((255-redLevel) / 5) * (angleLevel-45);
                if (colorValue < 0) {
                    colorValue = 0;
                }
                if (colorValue > 255) {
                    colorValue = 255;
                }
                redLevel = (int) Math.floor(colorValue + 0.5);
            } else {
                //raise green:
                colorValue = greenLevel + ((255-greenLevel) / 5) * (45-angleLevel);
                if (colorValue < 0) {
                    colorValue = 0;
                }
                if (colorValue > 255) {
                    colorValue = 255;
                }
                greenLevel = (int) Math.floor(colorValue + 0.5);
                //reduce red:
                colorValue = redLevel - (redLevel / 45) * (45-angleLevel);
                if (colorValue < 0) {
                    colorValue = 0;
                }
                if (colorValue > 255) {
                    colorValue = 255;
                }
                redLevel = (int) Math.floor(colorValue + 0.5);
            }
            // greenLevel and redLevel are fields overwritten on each paint, so this change does
            // not carry over to the next frame.
            g.setColor(redLevel, greenLevel, 0);
            g.fillTriangle(pointX1,
                           pointY1,
                           pointX2,
                           pointY2,
                           pointX3,
                           pointY3);
        }

    };

    /**
     * Compared with byte 14 in showDeviceInfo; taken from the static default of 2.
     */
    private byte expectedDeviceType = defaultDeviceType;
    /**
     * Read in showDeviceInfo at indexes 1 to 14: config code, status, firmware code, serial number
     * and device type.
     */
    public byte[] receivedData = new byte[17];
    private boolean firstStart=true;
    private boolean resumeAfterPause;
    private boolean showSearchWarning;
    private byte statusCode;
    private double arcTopY;
    private double arcBottomY;
    private double angle;
    /**
     * About pi/2, a quarter turn, used to set the needle base at right angles to its axis.
     */
    private double baseAngle = 1.57;
    private double colorValue;
    private double signalRange = 50.0;
    /**
     * Chosen so that sqrt(0.3 * signalRange) * signalFactor = 255: the square root ramps peak at
     * full colour.
     */
    private double signalFactor = 255.0 / Math.sqrt(0.3 * signalRange);
    private double scale;
    private int redLevel;
    private int greenLevel;
    /**
     * Design-size values, replaced by scaled sizes in the constructor.
     */
    private int radiusLength = 50;
    private int thickness = 10;
    private int centerX;
    private int centerY;
    private int pointX1;
    private int pointY1;
    private int pointX2;
    private int pointY2;
    private int pointX3;
    private int pointY3;
    private int canvasHeight;
    private int canvasWidth;
    private static String vendorName = "Musterfirma";
    private static String productName = "Musterfirma";
    private static byte defaultDeviceType = 2;
    private static String appVersion = "1.0";
    /**
     * Reference layout size in pixels that all design coordinates in drawScene use before scaling.
     */
    private static int designWidth = 240;
    private static int designHeight = 165;

    // Commands:
    private final Command exitCommand = new Command("Exit",Command.EXIT,2);
    private final Command duplicateExitCommand = new Command("Exit",Command.EXIT,2);
    private final Command startCommand = new Command("Weiter",Command.OK,1);
    private final Command connectCommand = new Command("Weiter",Command.BACK,1);
    private final Command measureCommand = new Command("Weiter",Command.BACK,1);
    private final Command calibrationCommand = new Command("Weiter",Command.OK,1);
    private final Command backFromDeviceListCommand = new Command("Zurück",Command.SCREEN,2);
    private final Command backToWelcomeCommand = new Command("Zurück",Command.SCREEN,2);
    private final Command backFromConfigCommand = new Command("Zurück",Command.SCREEN,2);
    private final Command backFromCanvasCommand = new Command("Zurück",Command.BACK,2);
    private final Command powerSaveCommand = new Command("StromSp",Command.SCREEN,1);
    private final Command cancelCommand = new Command("Abbruch",Command.SCREEN,2);
    private final Command searchCommand = new Command("Suche",Command.SCREEN,2);

    // Forms:
    private Form welcomeForm;
    private Form deviceListForm;
    private Form errorForm;
    private Form configForm;
    public Form SearchingForm;
    private Form calibrationErrorForm;

    private Display display;
    /**
     * Created by startCommand; commands that use it before then would see null.
     */
    public BluetoothClient bluetoothLink;
    public boolean bluetoothReady;
    public boolean demoMode;
    public ChoiceGroup deviceChoice;
    public ChoiceGroup measureChoice;
    /**
     * Indexed by the position selected in deviceChoice; each entry is an index into
     * bluetoothLink.devices.
     */
    public byte[] deviceIndexes;
    public boolean cancelled;
    public boolean stopRequested;
    public boolean pendingStop;
    public boolean pendingStart;
    /**
     * When false, the canvas shows only the header and the "kein Datenempfang" text.
     */
    public boolean dataReceived;
    public Timer timer;
    public StatePollTask actionTask;
    /**
     * The two values drawn by paint: signalLevel drives face colour and mouth (about 0 to 50),
     * angleLevel the needle (clamped to 90 when drawn).
     */
    public int signalLevel;
    public int angleLevel;
    public byte measureMode;
    /**
     * Action code for the next StatePollTask: 1 connect, 2 power save off, 3 search devices, 4
     * power save on, 5 start measurement, 6 resume measurement.
     */
    public byte pendingAction;
    /**
     * Switched by powerSaveCommand and reset to false each time the canvas is opened.
     */
    public boolean powerSaveOn;
    public String deviceName;
}
