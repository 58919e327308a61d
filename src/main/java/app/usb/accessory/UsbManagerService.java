/*
 * Binder-style interface (it extends IInterface) for a USB manager. It covers opening a device by
 * name or an accessory as a ParcelFileDescriptor; checking, granting and requesting device and
 * accessory permissions, with a PendingIntent for the request result; binding default packages;
 * switching USB functions; and applying a configuration Bundle.
 */
package app.usb.accessory;

import android.app.PendingIntent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;

public interface UsbManagerService extends IInterface {

   ParcelFileDescriptor openDevice(String deviceName);
   ParcelFileDescriptor openAccessory(UsbAccessory accessory);
   void setDevicePackage(UsbDevice device, String packageName);
   void setAccessoryPackage(UsbAccessory accessory, String packageName);
   void grantAccessoryPermission(UsbAccessory accessory, int uid);
   boolean hasAccessoryPermission(UsbAccessory accessory);
   void requestAccessoryPermission(UsbAccessory accessory, String packageName, PendingIntent pendingIntent);
   void grantDevicePermission(UsbDevice device, int userId);
   boolean hasDevicePermission(UsbDevice device);
   void requestDevicePermission(UsbDevice device, String packageName, PendingIntent pendingIntent);
   void setCurrentFunction(String function, boolean enable);
   void setMassStorageBackingFile(String path);
   UsbAccessory getCurrentAccessory();

   void clearDefaults(String packageName);

   /**
    * Overload of the UsbDevice form above, keyed by the same device-name string that openDevice
    * takes.
    */
   boolean hasDevicePermission(String deviceName);

   void applyConfig(Bundle configBundle);
}
