/*
 * Stand-in for the Statik-Relax sensor hardware, which can't be had here. It offers the
 * sensor's serial port service on BlueCove's emulated Bluetooth stack (device SR-0001, named
 * in bluecove.emulator.properties) and speaks the protocol as BluetoothClient writes and reads it.
 * main() is the start: the emulated Bluetooth, this sensor, and MicroEmulator running StatikRelax.
 *
 * Settings, system properties read whenever the phone asks (numbers as 2 or 0x10):
 *   sr.deviceType       device type, 2 = Musterfirma's                               (2)
 *   sr.firmware         firmware configuration, 0x10 = module Mobile, 0x04 = demo    (0x10)
 *   sr.config           configuration code: 0x30 site, 0xC0 sensibility, 0x03 storage (0x10)
 *   sr.status           status byte, 3 = a measurement is running                    (0)
 *   sr.serial           the serial number's three parts, hex                         (12,34,56)
 *   sr.calibration      answer after calibrating: 0x20 calibrated, 0x21 no signal    (0x20)
 *   sr.calibrationTime  how long calibrating takes, in ms                            (2000)
 *   sr.readings         signal/angle pairs sent every 200 ms while measuring, cycled (5/45,15/50,30/70,15/20)
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class StatikRelaxSensor implements Runnable {
   // day, month<<4|year-2008, hour, minute, measureMode of the last clock frame received
   public static final byte[] clockFrame=new byte[5];
   private static StreamConnectionNotifier service;
   private OutputStream link;
   private volatile boolean measuring;

   public static void main(String[] args) throws Exception {
      start();
      org.microemu.app.Main.main(new String[] {"--appclassloader", "system", "StatikRelax"});
   }

   // emulated Bluetooth with this sensor as device 1; device 0 is the phone's, for every thread of the MIDlet
   public static synchronized void start() throws Exception {
      if (service!=null)
         return;
      EmulatorTestsHelper.startInProcessServer();
      Thread sensor=new Thread(new StatikRelaxSensor(), "Statik-Relax");
      sensor.setDaemon(true);
      sensor.start();
      while (service==null)
         StatikRelaxSensor.class.wait();
      EmulatorTestsHelper.useThreadLocalEmulator("0", null);
      BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
   }

   public final void run() {
      try {
         EmulatorTestsHelper.useThreadLocalEmulator("1", null);
         StreamConnectionNotifier notifier=(StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:1101;name=Statik-Relax");
         synchronized (StatikRelaxSensor.class) {
            service=notifier;
            StatikRelaxSensor.class.notifyAll();
         }
         Thread readings=new Thread() {
            public void run() {
               sendReadings();
            }
         };
         readings.setDaemon(true);
         readings.start();
         while (true) {
            StreamConnection connection=notifier.acceptAndOpen();
            DataInputStream input=connection.openDataInputStream();
            synchronized (this) {
               link=connection.openOutputStream();
            }
            try {
               while (true)
                  command(input);
            } catch (IOException e) {
               // the phone closed the link
            }
            synchronized (this) {
               link=null;
            }
            connection.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // one command frame 0x55 0xFE 0xAB cmd ~cmd, and its answer
   private void command(DataInputStream input) throws IOException, InterruptedException {
      if (input.readUnsignedByte()!=0x55 || input.readUnsignedByte()!=0xfe || input.readUnsignedByte()!=0xab)
         return;
      int cmd=input.readUnsignedByte();
      if (input.readUnsignedByte()!=(~cmd&0xff))
         return;
      byte[] answer=new byte[17];
      switch (cmd) {
      case 0x25: // status request
         answer[0]=0x1f;
         putShifted(answer, 1, setting("sr.config", 0x10));
         answer[3]=(byte) setting("sr.status", 0);
         putShifted(answer, 4, setting("sr.firmware", 0x10));
         String[] serial=System.getProperty("sr.serial", "12,34,56").split(",");
         for (int i=0; i<3; i++)
            putShifted(answer, 8+2*i, Integer.parseInt(serial[i].trim(), 16));
         answer[14]=(byte) setting("sr.deviceType", 2);
         send(0x5a, answer, 15);
         break;
      case 0x28: // clock and start: acknowledge, calibrate, tell the outcome
         input.readFully(clockFrame);
         measuring=false;
         answer[0]=0x0a;
         send(0x5a, answer, 15);
         Thread.sleep(setting("sr.calibrationTime", 2000));
         answer[0]=(byte) setting("sr.calibration", 0x20);
         measuring=answer[0]==0x20;
         send(0x5a, answer, 15);
         break;
      case 0x2a: // ping
         answer[0]=0x14;
         send(0x5a, answer, 15);
         break;
      }
   }

   // readings thread: while measuring, one reading 0xFE 0xA6 every 200 ms on the open link
   private void sendReadings() {
      for (int i=0; true; ) {
         try {
            Thread.sleep(200);
            if (measuring || setting("sr.status", 0)==3) {
               String[] pairs=System.getProperty("sr.readings", "5/45,15/50,30/70,15/20").split(",");
               String[] pair=pairs[i++%pairs.length].split("/");
               byte[] reading=new byte[12];
               reading[0]=3;
               putShifted(reading, 3, Integer.parseInt(pair[0].trim()));
               reading[5]=(byte) Integer.parseInt(pair[1].trim());
               send(0xa6, reading, 10);
            }
         } catch (Exception e) {
            // no link open, or it closed while sending
         }
      }
   }

   // frame 0xFE head body, with body[sum] the checksum of the bytes before it and 0xFF after it
   private synchronized void send(int head, byte[] body, int sum) throws IOException {
      body[sum]=0;
      for (int i=0; i<sum; i++)
         body[sum]=(byte) ((body[sum]+(body[i]&0xff))&0x7f);
      body[sum+1]=(byte) 0xff;
      link.write(0xfe);
      link.write(head);
      link.write(body);
      link.flush();
   }

   private static void putShifted(byte[] data, int at, int value) {
      data[at]=(byte) (value<<2>>8);
      data[at+1]=(byte) (value<<2);
   }

   private static int setting(String name, int standard) {
      return Integer.decode(System.getProperty(name, String.valueOf(standard))).intValue();
   }
}
