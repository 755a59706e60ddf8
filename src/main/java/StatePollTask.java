/*
 * A timer task that runs the Bluetooth action selected by owner.pendingAction (codes 1 to 6) and
 * hands results to the owner; any other code does nothing.
 */
import java.util.TimerTask;

public final class StatePollTask extends TimerTask {
   private StatikRelax owner;

   public StatePollTask(StatikRelax statikRelax) {
      owner=statikRelax;
   }

   public final void run() {
      switch(owner.pendingAction) {
      case 1:
         owner.bluetoothLink.connectToDevice(owner.deviceChoice.getSelectedIndex());
         break;
      case 2:
         owner.bluetoothLink.pollReadings();
         break;
      case 3:
         owner.startDeviceSearch(true);
         break;
      case 4:
         owner.bluetoothLink.monitorConnection();
         // Reopens the link after power-save monitoring unless cancelled or stopped.
         if(!owner.cancelled && !owner.stopRequested) {
            owner.bluetoothLink.reconnect();
         }
         break;
      case 5:
         owner.onStatusChanged(owner.bluetoothLink.syncClock());
         break;
      case 6:
         owner.handleMeasurementStart(owner.bluetoothLink.ping());
         break;
     }
   }
}
