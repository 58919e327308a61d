/*
 * Keeps the most recent USB error as an Event and notifies listeners when it changes. setInfo
 * replaces the stored event and fires an "error" property change with the old and new events. Each
 * EventListener posts the change to the main thread and unpacks it into the three-argument
 * onUsbErrorEvent that subclasses override. PropertyChangeSupport sends nothing when the old and
 * new values are equal and non-null, and Pair compares by its parts, so reporting the same type,
 * device and message twice notifies only once.
 */
package com.alnolix.pclutilities;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class UsbError {
	private static final String TAG = "PCLUTIL_2.24.03-UsbError";

	public enum Type {
		USB_NO_ERROR,
		USB_HAS_NOT_PERMISSION,
		USB_CAN_NOT_READ,
		USB_NO_RESPONSE,
		USB_RESPONSE_TOO_LONG,
	}

	private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport( this );
	/**
	 * Starting with USB_NO_ERROR means getInfo has an event to return before any error is
	 * reported.
	 */
	private Event mEvent = new Event( Type.USB_NO_ERROR, null, null );

	void addEventListener( @NonNull EventListener errorPclEventListener ) {
		mPropertyChangeSupport.addPropertyChangeListener( errorPclEventListener );
	}

	void removeEventListener( @NonNull EventListener errorPclEventListener ) {
		mPropertyChangeSupport.removePropertyChangeListener( errorPclEventListener );
	}

	void setInfo( @NonNull Type type, @Nullable UsbDevice device, @Nullable String message ) {
		Event event = new Event( type, device, message );
		// Every report is logged at warning level, USB_NO_ERROR included.
		Log.w( TAG, event.toString() );
		setInfo( event );
	}

	void setInfo( @NonNull Event event ) {
		Event oldEvent = mEvent;
		mEvent = event;
		mPropertyChangeSupport.firePropertyChange( "error", oldEvent, event );
	}

	/**
	 * Returns the last reported USB error.
	 */
	public @NonNull Event getInfo() {
		return mEvent;
	}

	/**
	 * The type is the outer first value, and the device and message are nested in the outer second
	 * value.
	 */
	public static class Event extends Pair< Type, Pair< UsbDevice, String > > {
		public Event( @NonNull Type type, @Nullable UsbDevice device, @Nullable String message ) {
			super( type, new Pair<>( device, message ) );
		}

		public Type getType() {
			return first;
		}

		public UsbDevice getDevice() {
			return second.first;
		}

		@Nullable
		public String getMessage() {
			return second.second;
		}

	}

	public static abstract class EventListener implements PropertyChangeListener {
		/**
		 * The Handler is bound to the main looper, so callbacks run on the UI thread whichever
		 * thread called setInfo.
		 */
		final private Handler mHandler = new Handler( Looper.getMainLooper() );

		@Override
		public final void propertyChange( final PropertyChangeEvent evt ) {
			mHandler.post( new Runnable() {
				@Override
				public void run() {
					// The cast holds because setInfo only ever fires Event values.
					onUsbErrorEvent( (Event) evt.getNewValue() );
				}
			} );
		}

		/**
		 * Perform a call to user method overloading on the UI thread.
		 *
		 * @param error information about error
		 */
		protected void onUsbErrorEvent( @NonNull Event error ) {
			onUsbErrorEvent( error.getType(), error.getDevice(), error.getMessage() );
		}

		/**
		 * Override this method to listen to error.
		 *
		 * @param error type of error
		 * @param device device concerned
		 * @param errorMessage error message
		 **/
		protected void onUsbErrorEvent( @NonNull Type error, @Nullable UsbDevice device, @Nullable String errorMessage ) {

		}
	}
}
