/*
 * Runs a Bluetooth serial-port link (UUID 0x1101) to a measuring device for a StatikRelax owner.
 * The worker thread only fetches the discovery agent. After that, callers use discoverDevices and
 * connectToDevice, then the command exchanges: connectWithRetry, ping, syncClock, pollReadings and
 * monitorConnection. Each command writes a 0x55 0xFE 0xAB header and two code bytes, waits on this
 * object's monitor, then scans the input for a framed reply whose 7-bit running checksum matches.
 * The blocking discovery waits are woken by the DiscoveryListener callbacks or by shutdown.
 * Results flow back through the owner's fields receivedData, signalLevel, angleLevel and
 * dataReceived, and the owner's flags cancelled, powerSaveOn and stopRequested stop the loops.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothClient implements Runnable,DiscoveryListener {
   private DiscoveryAgent agent;
   private StatikRelax owner;
   private Thread worker;
   /**
    * Current phase for cancelOperation: 0 idle, 1 device inquiry, 2 service search, 3
    * connectWithRetry handshake.
    */
   private int state=0;
   public Vector devices=new Vector();
   /**
    * Discovery type code handed to inquiryCompleted, read by discoverDevices after its wait
    * returns.
    */
   private int inquiryResult;
   /**
    * Set only by shutdown, so that discoverDevices can tell a shutdown wake-up from a finished
    * inquiry.
    */
   private boolean cancelled;
   private int[] serviceHandles;
   private UUID[] uuids;
   /**
    * Static and filled by servicesDiscovered; openConnection always dials whatever URL is stored
    * here.
    */
   private static String connectionUrl=null;
   private StreamConnection connection;
   private OutputStream output;
   private DataInputStream input;
   /**
    * True only between a fully successful openConnection and the next closeConnection; the read
    * loops skip reading while it is false.
    */
   public boolean connected;

   /**
    * Registers itself on the owner before the worker starts, so the owner's startDeviceSearch
    * callback can already reach this link.
    */
   public BluetoothClient(StatikRelax statikRelax) {
      owner=statikRelax;
      owner.bluetoothLink=this;
      worker=new Thread(this);
      worker.start();
   }
   
   /**
    * Sets up the single-element UUID filter used by service searches, then reports to the owner
    * whether an agent could be obtained; the thread ends right after.
    */
   public final void run() {
      boolean bluetoothInitialized=false;
      uuids=new UUID[1];
      uuids[0]=new UUID(0x1101L);
      try {
         agent=LocalDevice.getLocalDevice().getDiscoveryAgent();
         bluetoothInitialized=true;
      } catch (Exception e) {
         System.err.println("Kann Bluetooth nicht initialisieren: "+e);
      }
      owner.startDeviceSearch(bluetoothInitialized);
      if (!bluetoothInitialized)
         return;
   }
   
   /**
    * Returns 2 if sending fails or no acknowledgment arrives in 4 sends, 3 if the device reports
    * type 0x21, 0 on type 0x20, and 4 if neither arrives within 20 one-second waits.
    */
   public final byte syncClock() {
      boolean clocksynced=false;
      boolean acknowledged=false;
      boolean isErrorFlag=false;
      Calendar calendar=Calendar.getInstance(TimeZone.getDefault());
      int year=calendar.get(Calendar.YEAR);
      int month=calendar.get(Calendar.MONTH)+1;
      int date=calendar.get(Calendar.DATE);
      int hour=calendar.get(Calendar.HOUR_OF_DAY);
      int minute=calendar.get(Calendar.MINUTE);
      byte clockDay=(byte)(date&0xff);
      // Month goes in the high nibble and the year offset from 2008 in the low nibble; month 3
      // with offset 2 gives 0x30 | 0x02 = 0x32.
      byte clockYear=(byte)((month&0xf)<<4|year-2008&15);
      byte clockHour=(byte)(hour&0xff);
      byte clockMinute=(byte)(minute&0xff);
      byte startTries=0;
      do {
         try {
            // Drops stale bytes so that any frame parsed afterwards answers this command.
            input.skipBytes(input.available());
            output.write(0x55);
            output.write(0xfe);
            output.write(0xab);
            output.write(0x28);
            output.write(0xd7);
            output.write(clockDay);
            output.write(clockYear);
            output.write(clockHour);
            output.write(clockMinute);
            // OutputStream.write(int) sends only the low 8 bits of the measure mode.
            output.write(owner.measureMode);
            output.flush();
         } catch (IOException e) {
            owner.showErrorAlert("Senden fehlgeschlagen!");
            return 2;
         }
         try {
            synchronized (this) {
               // Waits on the monitor purely as a one-second pause for the reply; a notify on this
               // object ends it early.
               wait(1000L);
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         try {
            // A reply is 19 bytes: sync bytes 0xFE 0x5A, then 17 bytes with the type at [0], the
            // checksum at [15] and 0xFF at [16].
            for (; input.available()>18; ) {
               // Short-circuiting consumes one byte on a wrong first sync byte and two on a wrong
               // second one, so the scan re-aligns byte by byte.
               if ((input.readByte()&0xff)!=0xfe || (input.readByte()&0xff)!=0x5a)
                  continue;
               int i=input.read(owner.receivedData,0,17);
               if (i!=17 || (owner.receivedData[0]&0xff)!=10 || (owner.receivedData[16]&0xff)!=0xff)
                  continue;
               int checksum = 0;
               // The checksum adds the first 15 bytes, keeping 7 bits after each step; for example
               // 0x7F then 0x02 gives (0x7F + 0x02) & 0x7F = 0x01.
               for (int k = 0; k < 15; k++)
                  checksum = checksum + (owner.receivedData[k] & 0xff) & 0x7f;
               if (checksum != (owner.receivedData[15] & 0xff))
                  continue;
               acknowledged = true;
               break;
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      } while(++startTries<4 && !acknowledged);
      if(!acknowledged)
         return 2;
      // The second phase does not resend; it only waits for the device's own result report.
      startTries=0;
      do {
         try {
            synchronized (this) {
                wait(1000L);
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         try {
            for(; input.available()>18;) {
               if ((input.readByte()&0xff)!=0xfe || (input.readByte()&0xff)!=0x5a)
                  continue;
               int i=input.read(owner.receivedData,0,17);
               // Because && binds tighter than ||, a frame passes the type test when its type is
               // either 0x20 or 0x21.
               if(i!=17 || (owner.receivedData[0]&0xff)!=0x20&&(owner.receivedData[0]&0xff)!=0x21 || (owner.receivedData[16]&0xff)!=0xff)
                  continue;
               int checksum=0;
               for(int j1=0; j1<15; j1++)
                  checksum=checksum+(owner.receivedData[j1]&0xff)&0x7f;
               if(checksum!=(owner.receivedData[15]&0xff))
                  continue;
               if((owner.receivedData[0]&0xff)==0x20) {
                  clocksynced=true;
               } else {
                  isErrorFlag=true;
               }
               break;
            }
         } catch (IOException e) {
            e.printStackTrace();
         } 
      } while(++startTries<20 && !clocksynced && !isErrorFlag);
      if(isErrorFlag) {
         return 3;
      } else if(clocksynced) {
         return 0;
      }
      return 4;
   }
   
   /**
    * Sends the query up to 4 times and returns true once a valid type-20 frame arrives;
    * cancellation through owner.cancelled stops both the resends and the scan.
    */
   public final boolean ping() {
      boolean answered=false;
      byte startTries=0;
      do {
         try {
            input.skipBytes(input.available());
            output.write(0x55);
            output.write(0xfe);
            output.write(0xab);
            output.write(42);
            output.write(0xd5);
            output.flush();
         } catch (IOException e) {
            owner.showErrorAlert("Senden fehlgeschlagen!");
            return false;
         }
         try {
            synchronized (this) {
               wait(1000L);
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         try {
            // A continue in this do-while jumps to the cancellation test, so each rejected
            // candidate re-checks owner.cancelled.
            do {
               if (input.available() <= 18)
                  break;
               if ((input.readByte()&0xff)!=0xfe || (input.readByte()&0xff)!=0x5a)
                  continue;
               int i=input.read(owner.receivedData,0,17);
               if(i!=17 || (owner.receivedData[0]&0xff)!=20 || (owner.receivedData[16]&0xff)!=0xff)
                  continue;
               int checksum=0;
               for(int j1=0; j1<15; j1++)
                  checksum=checksum+(owner.receivedData[j1]&0xff)&0x7f;
               if (checksum != (owner.receivedData[15] & 0xff))
                  continue;
               answered = true;
               break;
            } while (!owner.cancelled);
         } catch (IOException e) {
            e.printStackTrace();
         } 
      } while (++startTries < 4 && !answered && !owner.cancelled);
      if(answered)
         return true;
      else
         return false;
   }

   /**
    * Reads data frames every 200 ms until power saving or a stop is requested, updating signal and
    * angle readings. After 25 empty cycles, about 5 seconds, it repaints and reconnects.
    */
   public final void pollReadings() {
      int counter=0;
      byte smoothCount=0;
      // smoothAngle is array containing the last three reported angleLevel values
      // and is used to create an average of these values using smoothCount as index
      int[] smoothAngle=new int[3]; 
      // Seeding every slot with 45 makes the average start at 45 until three real readings have
      // arrived.
      for(int j=0; j<3; j++)
         smoothAngle[j]=45;
      // dataReceived is cleared before reading so the canvas can show that no data is present.
      owner.dataReceived=false;
      try {
         input.skip(input.available());
      } catch (IOException e) {
         e.printStackTrace();
      }
      do {
         try {
            synchronized(this) {
               wait(200L);
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         counter++;
         boolean frameReceived=false;
         owner.dataReceived=false;
         try {
            if (connected)
               while (input.available()>=14) {
                  if ((input.readByte()&0xff)==0xfe && (input.readByte()&0xff)==0xa6) {
                     int i=input.read(owner.receivedData, 0, 12);
                     if(i==12 && (owner.receivedData[11]&0xff)==0xff) {
                        int checksum=0;
                        for(int k = 0;k<10;k++)
                           checksum=checksum+(owner.receivedData[k]&0xff)&0x7f;
                        if(checksum==(owner.receivedData[10]&0x7f)) {
                           frameReceived=true;
                           owner.dataReceived=true;
                           counter=0;
                           // Only one frame is taken per cycle; later buffered frames wait for the
                           // next 200 ms pass.
                           break;
                        }
                     }
                  }
                  // Checked after each rejected candidate, so a long backlog cannot hold off a
                  // stop.
                  if (owner.powerSaveOn || owner.stopRequested)
                     break;
               }
         } catch (IOException e) {
            e.printStackTrace();
         }
         if(counter>=25 && !owner.dataReceived) {
            counter=0;
            owner.SRCanvas.repaint();
            owner.SRCanvas.serviceRepaints();
            reconnect();
         }
         // Readings are used only when both low bits of the status byte are set.
         if (frameReceived && (owner.receivedData[0]&3)==3) {
            // + binds tighter than >>, so the two bytes form a 16-bit value divided by 4; 0x01
            // 0x00 gives 256 >> 2 = 64.
            owner.signalLevel=((owner.receivedData[3]&0xff)<<8)+(owner.receivedData[4]&0xff)>>2;
            smoothAngle[smoothCount]=owner.receivedData[5]&0xff;
            if(smoothCount==2)
               smoothCount=0;
            else
               smoothCount++;
            // Integer mean of the last three angles; 45, 45 and 60 give 50.
            owner.angleLevel=(smoothAngle[0]+smoothAngle[1]+smoothAngle[2])/3;
            owner.SRCanvas.repaint();
            owner.SRCanvas.serviceRepaints();
         }
      } while(!owner.powerSaveOn && !owner.stopRequested);
   }

   /**
    * Runs up to 3 rounds. The first round opens the link once if it is not already open, and later
    * rounds try up to 10 times. Each round then repeats the handshake, expecting type 0x1F, up to
    * 999 times. It returns true on the first valid reply; state 3 lets cancelOperation abort it.
    */
   public final boolean connectWithRetry() {
      boolean initOK=false;
      boolean retry=false;
      state=3;
      byte startTries=0;
      do {
         int openTries;
         if (retry)
            openTries=10;
         else
            openTries=1;
         retry=false;
         byte openAttempts=0;
         // Starting as true makes an already open link count as opened, with no new open attempt.
         boolean opened=true;
         int loopCounter=0;
         do {
            if (!connected) {
               try {
                 synchronized (this) {
                    wait(200L);
                 }
               } catch (InterruptedException e) {
                    e.printStackTrace();
               }
               opened=openConnection();
            }
         } while(++openAttempts<openTries && !opened);
         if (!opened) {
            state=0;
            return false;
         }
         do {
            try {
               input.skipBytes(input.available());
               output.write(0x55);
               output.write(0xfe);
               output.write(0xab);
               output.write(0x25);
               output.write(0xda);
               output.flush();
            } catch (IOException e) {
               owner.showErrorAlert("Senden fehlgeschlagen!");
               state=0;
               return false;
            }
            try {
               synchronized(this) {
                  wait(1000L);
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
            try {
               do {
                  if (input.available()<=18)
                     break;
                  if ((input.readByte()&0xff)!=0xfe || (input.readByte()&0xff)!=0x5a)
                     continue;
                  int i=input.read(owner.receivedData,0,17);
                  if(i!=17 || (owner.receivedData[0]&0xff)!=0x1f || (owner.receivedData[16]&0xff)!=0xff)
                     continue;
                  int checksum=0;
                  for(int l1=0; l1<15; l1++)
                     checksum=checksum+(owner.receivedData[l1]&0xff)&0x7f;
                  if(checksum!=(owner.receivedData[15]&0xff))
                     continue;
                  initOK=true;
                  break;
               } while (!owner.cancelled);
            } catch (IOException e) {
               e.printStackTrace();
            }
         } while(++loopCounter<999 && !initOK && !owner.cancelled);
         if(initOK) {
            state=0;
            return true;
         }
         // After a failed round, sends the 0x42 command and closes the link, so the next round
         // reopens it with up to 10 attempts.
         try {
             retry=true;
             output.write(0x55);
             output.write(0xfe);
             output.write(0xab);
             output.write(0x42);
             output.write(0xbd);
             output.flush();
         } catch (IOException e) {
             e.printStackTrace();
         }
         closeConnection();
      } while(++startTries<3 && !owner.cancelled);
      state=0;
      return false;
   }

   /**
    * While power saving is on, closes the link and ticks once per second. After more than 600
    * ticks it opens the link, waits 3 seconds and looks for one data frame. A valid reading resets
    * the timer, and a level above 25 alerts the user.
    */
   public final void monitorConnection() {
      int monitorTimer=0;
      int monitorFailCounter=0;
      closeConnection();
      do {
         try {
              synchronized(this) {
                 wait(1000L);
              }
         } catch (InterruptedException e) {
              e.printStackTrace();
         }
         // The timer resets only on success or after more than 10 failures, so a failed check is
         // retried on the next tick, about every 4 seconds.
         if(++monitorTimer>600) {
            boolean isConnectionOk=openConnection();
            if(isConnectionOk) {
               boolean receivedConnState = false;
               try {
                  synchronized(this) {
                     wait(3000L);
                  }
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
               try {
                  if(connected)   
                     while(input.available()>=14) { 
                        if ((input.readByte()&0xff)==0xfe && (input.readByte()&0xff)==0xa6) {
                           int i=input.read(owner.receivedData,0,12);
                           if(i==12 && (owner.receivedData[11]&0xff)==0xff) {
                              int checksum=0;
                              for(int j1=0; j1<10; j1++)
                                 checksum=checksum+(owner.receivedData[j1]&0xff)&0x7f;
                              if(checksum==(owner.receivedData[10]&0x7f)) {
                                 receivedConnState = true;
                                 owner.dataReceived=true;
                                 break;
                              }
                           }
                        }
                        // The scan keeps going only while power saving is still on and no stop is
                        // requested; otherwise it gives up after one candidate.
                        if (owner.powerSaveOn && !owner.stopRequested)
                           continue;
                        break;
                     }
               } catch (IOException e) {
                  e.printStackTrace();
               }
               if(receivedConnState) {
                 // A valid frame whose low status bits are not both set neither resets the timer
                 // nor counts as a failure.
                 if((owner.receivedData[0]&3)==3) {
                  owner.signalLevel=((owner.receivedData[3]&0xff)<<8)+(owner.receivedData[4]&0xff)>>2;
                  owner.SRCanvas.repaint();
                  owner.SRCanvas.serviceRepaints();
                  monitorTimer=0;
                  monitorFailCounter=0;
                  if(owner.signalLevel > 25)
                     owner.alertUser();
                 }
               } else {
                 monitorFailCounter++;
                 try {
                   output.write(0x55);
                   output.write(0xfe);
                   output.write(0xab);
                   output.write(0x42);
                   output.write(0xbd);
                   output.flush();
                 }  catch(IOException e) {
                   e.printStackTrace();
                 }
               }
            } else {
               monitorFailCounter++;
            }
            closeConnection();
            // After 11 failures, marks that no data is present, repaints and restarts the 600-tick
            // wait.
            if(monitorFailCounter>10) {
               owner.dataReceived=false;
               owner.SRCanvas.repaint();
               owner.SRCanvas.serviceRepaints();
               monitorTimer=0;
               monitorFailCounter=0;
            }
         }
      } while(owner.powerSaveOn && !owner.stopRequested);
   }
   
   /**
    * Holds the monitor while it dispatches on the current phase; a phase-3 cancel works only
    * through the owner's flag and the owner's timer tasks.
    */
   public final void cancelOperation() {
      synchronized(this) {
         switch(state)   {
         case 1: 
            agent.cancelInquiry(this);
            break;
         case 2:
            for(int i = 0; i < serviceHandles.length; i++)           
               agent.cancelServiceSearch(serviceHandles[i]);
            break;
         case 3:
            owner.cancelled=true;
            owner.timer.cancel();
            owner.actionTask.cancel();
            break;            
         }
      }
   }

   /**
    * Clears earlier results and starts a general inquiry, then blocks until inquiryCompleted or
    * shutdown notifies. It returns true only on a completed inquiry; a terminated inquiry also
    * empties the device list.
    */
   public final boolean discoverDevices() {
     state=1;
     devices.removeAllElements();
     // The list was just emptied, so this leaves an empty handle array.
     serviceHandles=new int[devices.size()];
     // start suche; daten werden an deviceDiscovered() übergeben.
     try {
        agent.startInquiry(DiscoveryAgent.GIAC, this);
     } catch (BluetoothStateException e1) {
        System.err.println("Kann Suche nicht starten: "+e1);
        owner.showErrorAlert("Kann die Ger\u00e4tesuche nicht starten!");
        return false;
     }
     // pendingStart is true only while this method is blocked waiting for the inquiry.
     owner.pendingStart=true;
     try {
        synchronized(this) {
           wait();
        }
     } catch (InterruptedException e) {
        System.err.println("Unerwartete Unterbrechung: "+e);
        owner.pendingStart=false;
        return false;
     }
     owner.pendingStart=false;
     if(cancelled)
        return false;
     switch(inquiryResult) {

     case DiscoveryListener.INQUIRY_COMPLETED:
         return true;
     case DiscoveryListener.INQUIRY_TERMINATED:
         devices.removeAllElements();
         return false;
     case DiscoveryListener.INQUIRY_ERROR:
         return false;
     }
     return false;
   }

   /**
    * Maps the chosen index through owner.deviceIndexes to a discovered device. It then repeats
    * service search, open and a 0x24 command until one write succeeds, for up to 999 rounds or
    * until cancelled. Failure shows an alert; success shows the device info.
    */
   public final boolean connectToDevice(int choiceIndex) { 
      boolean success=false;
      state=2;
      // Verbindung zum ausgewähtlen Gerät herstellen
      RemoteDevice remoteDevice=(RemoteDevice) devices.elementAt(owner.deviceIndexes[choiceIndex]);
      // Cleared so a URL left from an earlier device cannot be used if this search finds nothing.
      connectionUrl=null;
      int discoveryCounter=0;
      boolean isReady=false;
      do {
         try {
            // A null attribute set asks only for the default attributes; the UUID array limits
            // matches to serial-port services.
            serviceHandles=new int[] {agent.searchServices(null,uuids,remoteDevice,this)};
         } catch (BluetoothStateException e5) {
            break;
         }
         owner.pendingStop=true;
         try {
            synchronized (this) {
               // servicesDiscovered and serviceSearchCompleted both notify, so this wait can end
               // as soon as the first records arrive.
               wait();
            }
         } catch (InterruptedException e) {
            System.err.println("Unerwartete Unterbrechung: "+e.toString());
            owner.pendingStop=false;
         }
         owner.pendingStop=false;
         if(connectionUrl!=null) {
           success=openConnection();
           if(success) {
              try {
                 output.write(0x55);
                 output.write(0xfe);
                 output.write(0xab);
                 output.write(0x24);
                 output.write(0xdb);
                 output.flush();
                 isReady=true;
              } catch (IOException e3) {}
           } else {
              closeConnection();
           }
         }
      } while (++discoveryCounter<999 && !isReady && !owner.cancelled);
      if(isReady) {
         success=true;
      } else {
         owner.showErrorAlert("Verbindungsversuch mit ausgew\u00e4hltem BlueTooth- Ger\u00e4t fehlgeschlagen");
         success=false;
      }
      if(success) {
         owner.showDeviceInfo();
         return true;
      }
      else
         return false;
   }


   // application is shutting down: close the connection, wake waiting callers and wait for the worker thread, unless it is the caller
   public final void shutdown() {
      closeConnection();
      synchronized(this) {
         cancelled=true;
         notify();
      }
      try {
         // A thread joining itself would wait forever, so the join is skipped when the worker
         // calls this.
         if (worker!=Thread.currentThread())
            worker.join();
      } catch (InterruptedException e) {}
   }

   // - wird aufgerufen, wenn agent ein device gefunden hat.
   // - wenn ein device gefunden wurde, das noch nicht in vector-Liste 
   //   devices enthalten ist, wird es zu devices hinzugefügt.

   public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
      if (!devices.contains(remoteDevice))
         devices.addElement(remoteDevice);
   }

   /**
    * Keeps the URL of the first record only, requesting neither authentication nor encryption, and
    * notifies even when no records came so the waiting search can go on.
    */
   public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
      if (serviceRecords!=null && serviceRecords.length>0)
          connectionUrl=serviceRecords[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,false);
      synchronized(this) {
         notify();
      }
   }

   /**
    * Wakes the waiting searcher whatever the response code; a failed search simply leaves
    * connectionUrl as it was.
    */
   public final void serviceSearchCompleted(int transID, int respCode) {
      synchronized(this) {
         notify();
      }
   }

   public final void inquiryCompleted(int discType) {
      // Stored before the notify so discoverDevices reads the matching result once it wakes.
      inquiryResult=discType;
      synchronized(this) {
         notify();
      }
   }

   /**
    * connected is set only after the connection and both streams open; any caught failure returns
    * false and leaves it as it was.
    */
   public final boolean openConnection() {
      try {
         connection=(StreamConnection) Connector.open(connectionUrl);
         output=connection.openOutputStream();
         input=connection.openDataInputStream();
         connected=true;
      } catch (IOException ioException) {
         return false;
      } catch (IllegalArgumentException illegalArgumentException) {
         return false;
      } catch (SecurityException securityException) {
         return false;
      }
      return true;
   }

   // closes connection to remote device if established
   public final void closeConnection() {
      // Each close has its own try, so a failure on one resource still lets the others close and
      // connected be cleared.
      if (connected) {
         try {
            output.close();
         } catch (IOException e2) {
            e2.printStackTrace();
         }
         try {
            input.close();
         } catch (IOException e3) {
            e3.printStackTrace();
         }
         try {
            connection.close();
         } catch (IOException e4) {
            e4.printStackTrace();
         }
         connected=false;
      }
   }

   // reconnects by closing and then reopening connection
   public final void reconnect() {
      closeConnection();
      // The result is dropped; callers see success only through the connected field.
      openConnection();
   }

}
