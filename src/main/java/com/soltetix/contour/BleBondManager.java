/*
 * Creates or removes the Bluetooth bond to a device, given by address, on a worker thread, and
 * reports each outcome to the caller's manager object. createBondAsync and removeBondAsync each
 * start a thread that takes TaskLock, so a second task started while one runs is only logged.
 * onReceive runs on the broadcast side and turns bond-state and pairing-request intents into small
 * event numbers for eventWaiter; the worker blocks on eventWaiter with timeouts to learn what
 * happened. cancelPairing, cancelBonding and stopPairing push 8 or 9 to end any wait early.
 * initialize must run first, because eventWaiter and lock stay null until it does; bondMode, step
 * and result1..result5 are shared between the worker and onReceive.
 */
package com.soltetix.contour;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;

import app.eventlist.AppLog;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Vector;

public class BleBondManager implements BondingCallback{

	/**
	 * Static helpers that build log fragments; most of them end in ", " so fragments can be joined
	 * directly.
	 */
	static class LogFormatter {
		
		static String deviceAddress;
		
		static void setDeviceAddress(String address){
			deviceAddress = address;
		}
		
		/**
		 * Example: step 3 gives "attempt=3, ".
		 */
		static String attemptLabel(int step){
			return "attempt=" + step + ", ";
		}
		
		/**
		 * Any step of 1 or less gives "attempt_count=1"; step 3 gives "retry=( 3 )".
		 */
		static String retryLabel(int step){
			String out = "attempt_count=1";
			if(step > 1){
				out = "retry=( " + step + " )";
			}
			return out;
		}
		
		/**
		 * A null name gives "". replaceAll takes a regex, but this pattern has no special
		 * characters, so every literal occurrence is removed.
		 */
		static String withoutContour(final String devName){
			String out = devName;
			if(devName == null){
				return "";
			}
			if(out.contains("Contour")){
				out = out.replaceAll("Contour", "");
			}
			return out;
		}
		
		/**
		 * A negative reason, such as the -1 that onReceive uses when the extra is absent, drops
		 * the prefix: -1 gives "-1, " and 5 gives "reason=5, ".
		 */
		static String reasonLabel(int reason){
			String out = "reason=";
			if(reason < 0){
				out = "";
			}
			return out + reason + ", ";
		}
		
		/**
		 * -1 maps to FAILED and 0 to OK; any other value is echoed, so 4 gives "result=4-UNKNOWN".
		 */
		static String resultLabel(int result){
			String out;
			switch(result){
			case -1:
				out = "result=FAILED";
				break;
			case 0:
				out = "result=OK";
				break;
			default:
				out = "result=" + result + "-UNKNOWN";
				break;
			}
			return out;
		}
		
		static String bondStateChange(int oldState, int newState){
			return bondStateName(oldState) + "->" + bondStateName(newState) + ", ";
		}
		
		static String doneLabel(final String str){
			return str + " Done, ";
		}
		
		static String onLabel(final String str){
			return str + " On, ";
		}
		
		/**
		 * Gives "[pid:tid,osPriority,F=javaThreadId,javaPriority]". If any Process call throws a
		 * RuntimeException, the fallback text is kept.
		 */
		static String threadInfo(){
			String out = ", ( no info )";
			try {
				out = "[" + android.os.Process.myPid() + ":" + android.os.Process.myTid() 
								+ "," + android.os.Process.getThreadPriority(android.os.Process.myTid()) 
								+ ",F=" + Thread.currentThread().getId() + "," + Thread.currentThread().getPriority() + "]";
			} catch (RuntimeException e) {
			}
			return out;
		}
		
		/**
		 * Values outside the three BOND_* constants are echoed, so a missing extra (-1) gives
		 * "UNKNOWN_ST_-1".
		 */
		private static String bondStateName(int state){
			String out;
			switch(state){
			case BluetoothDevice.BOND_NONE:
				out = "BOND_NONE";
				break;
			case BluetoothDevice.BOND_BONDING:
				out = "BONDING";
				break;
			case BluetoothDevice.BOND_BONDED:
				out = "BONDED";
				break;
			default:
				out = "UNKNOWN_ST_" + state;
				break;
			}
			return out;
		}
		
	}
	
	/**
	 * A non-reentrant try-lock flag. All access goes through the synchronized transition, so the
	 * test-and-set in acquire is atomic across threads. acquire returns false at once when the
	 * flag is held and never waits.
	 */
	static class TaskLock{
		
		private final byte MODE_ACQUIRE = 1;
		
		private final byte MODE_RELEASE = 0;
		
		private final byte MODE_QUERY = 2;
		
		private boolean locked = false;
		
		private void lockState(){
			locked = true;
		}
		
		private void unlockState(){
			locked = false;
		}
		
		private boolean isLockedState(){
			return locked;
		}
		
		/**
		 * Returns true for acquire on success and for every release. For query it returns the
		 * flag. It returns false for a failed acquire or an unknown mode. release does not check
		 * which thread holds the flag.
		 */
		private synchronized boolean transition(byte mode){
			boolean result = true;
			if(mode == MODE_ACQUIRE){
				if(!isLockedState()){
					lockState();
				} else {
					result = false;
				}
			} else if (mode == MODE_RELEASE) {
				unlockState();
			} else if (mode == MODE_QUERY) {
				result = isLockedState();
			} else {
				result = false;
			}
			return result;
		}
		
		public boolean acquire(){
			return transition(MODE_ACQUIRE);
		}
		
		public boolean isLocked(){
			return transition(MODE_QUERY);
		}
		
		public boolean release(){
			return transition(MODE_RELEASE);
		}
		
	}
	
	private static boolean initialized;
	/** Caller's log object*/
	private Object logSink = null;
	/** Caller's manager object*/
	private Object manager = null;
	/** Object to controll task execution - acquire/release*/
	private TaskLock lock = null;
	/** The main part - event selector.
	 * Events: 1 bond none, 2 bonding, 3 bonded, 4 other, 5 pairing request, 8 cancel, 9 stop;
	 * -1 and -2 are returned when nothing matched in time.*/
	private BlockingResultMatcher eventWaiter = null;
	/**
	 * Never assigned in the code shown, so it stays null.
	 */
	private BluetoothGatt gatt = null;
	/** Counts the create bond attempts.*/
	private int step = 0;
	/** Address of bonded device. */
	private String bondedAddress = "";
	
	/**
	 * result1..result5 hold the BOND_NONE reason from create attempts 1..5, stored by
	 * storeStepResult. areStepsConsistent reads them to decide whether Bluetooth is restarted.
	 */
	private int result1 = 0;
	private int result2 = 0;
	private int result3 = 0;
	private int result4 = 0;
	private int result5 = 0;
	
	/**
	 * 0 means idle, 1 creating and 2 removing. It picks the log prefix and the onReceive message
	 * layout, and each worker task sets it back to 0 after it finishes.
	 */
	private int bondMode = 0;
	
	/**
	 * Event 9 ends whichever wait is active in waitForBondResult, in a removal wait, or in the
	 * retry pause of doCreateBond. It needs initialize to have run first.
	 */
	public boolean stopPairing(){
		eventWaiter.add(9);
		return true;
	}
	
	/**
	 * Each call looks up the device name from the address. If that lookup fails, lookupDeviceName
	 * writes its own error line before this line.
	 */
	private void logWithMode(String address, final String text){
		String mode = "BLE, ";
		String tmp = "";
		if(text.endsWith(", ")){
			tmp = text;
		} else {
			tmp = text + ", ";
		}
		if(bondMode == 0){
			mode = "BLE, ";
		} else if (bondMode == 1){
			mode = "CreateBond, ";
		} else if (bondMode == 2){
			mode = "RemoveBond, ";
		}
		final String devName = lookupDeviceName(address);
		AppLog.log(logSink, mode + devName + ", " 
				+ tmp + LogFormatter.threadInfo());
	}
	
	/**
	 * A null device is logged as "<meter>"; otherwise "Contour" is stripped from the device name.
	 */
	private void logDeviceEvent(BluetoothDevice device, final String text){
		String mode = "BLE, ";
		String tmp = "";
		String devName;
		if(text.endsWith(", ")){
			tmp = text;
		} else {
			tmp = text + ", ";
		}
		if(bondMode == 0){
			mode = "BLE, ";
		} else if(bondMode == 1){
			mode = "CreateBond, ";
		} else if (bondMode == 2){
			mode = "RemoveBond, ";
		}
		devName = getDeviceName(device);//Try to get device name
		if(device == null){
			devName = "<meter>";
		} else {
			devName = LogFormatter.withoutContour(devName);
		}
		AppLog.log(logSink, mode + devName + ", " 
				+ tmp + LogFormatter.threadInfo());
	}
	
	/**
	 * Returns the device's bond state, or 0 when the adapter, address or device cannot be
	 * obtained. 0 equals none of the BOND_* constants, so doCreateBond treats it as not bonded.
	 */
	private int queryBondState(String address){
		int result = 0;
		BluetoothDevice device = null;
		BluetoothAdapter adapter = null;
		try {
			adapter = BluetoothAdapter.getDefaultAdapter();
		} catch (RuntimeException e1) {
			logLine("getBondState(), getDefaultAdapter, RuntimeException");
		}
		if(adapter == null){
			return 0;
		}
		boolean vaddr = false;
		try {
			vaddr = BluetoothAdapter.checkBluetoothAddress(address);
		} catch (RuntimeException e) {
			logLine("getBondState(), checkBluetoothAddress, RuntimeException");
			return 0;
		}
		if(vaddr){
			try {
				device = adapter.getRemoteDevice(address);
			} catch (RuntimeException e) {
				logLine("getBondState(), checkBluetoothAddress, RuntimeException");
			}
		} else {
			logLine("getBondState(), Bad Address, dev=" + address);
		}
		if(device != null){
			result = device.getBondState();
		}
		return result;
	}
	
	/**
	 * Runs on the thread from createBondAsync. When the lock is already held it only logs, leaving
	 * bondMode and step untouched for the running task. bondMode is reset before the lock is
	 * released, so the next task starts from 0.
	 */
	private void startCreateBond(final String address) {
		if(Thread.currentThread().getPriority() != Thread.NORM_PRIORITY){
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}
		if(lock.acquire()){
			doCreateBond(address);
			bondMode = 0;
			lock.release();
		} else {
			logWithMode(address, "DEVBOND, Error, Task is already in progress: CreateBond");
		}
	}
	
	private void startRemoveBond(final String address) {
		if(Thread.currentThread().getPriority() != Thread.NORM_PRIORITY){
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}
		if(lock.acquire()){
			removeBondWithWait(address);
			bondMode = 0;
			lock.release();
		} else {
			logWithMode(address, "DEVBOND, Error, Task is already in progress: RemoveBond");
		}
	}
	
	/**
	 * Returns false when no manager was given.
	 */
	private boolean isManagerConnected(){
		return manager!=null ? ((AndroidBLEManager) manager).isDeviceConnected() : false;
	}
	
	/**
	 * Bluetooth is toggled only when all five attempts ended with the same reason of 1, 2 or 4.
	 */
	private void restartAdapterOnFailure(){
		if(areStepsConsistent() == false){
			return;
		}
		toggleBluetooth();
	}
	
	/**
	 * A step outside 1..5 stores nothing. That covers step 0 before any attempt;
	 * removeBondWithWait sets step to 1, so a removal stores into result1.
	 */
	private void storeStepResult(int result){
		if(step == 1){
			result1 = result;
		} else if (step == 2){
			result2 = result;
		} else if (step == 3){
			result3 = result;
		} else if (step == 4){
			result4 = result;
		} else if (step == 5){
			result5 = result;
		}
	}
	
	private void sendResultToActivity(int mode, int result, String devAddress, String devName){
		if (manager!=null){
			((AndroidBLEManager) manager).fromBond_SendResultsToMainActivity(mode, result, devAddress, devName);
		}
	}
	
	private void sleepQuietly(long tsleep) {
		try {
			Thread.sleep(tsleep);
		} catch (Exception ie) {
		}
	}
	
	/**
	 * Stops any scan, starts an LE scan, then pauses 500 ms before the caller continues.
	 */
	private void startScan(){
		if (manager!=null){
			((AndroidBLEManager) manager).EnableScan(false);
			((AndroidBLEManager) manager).startLeScanEx();
			sleepQuietly(500);
		}
	}
	
	private void stopSync(){
		if(manager!=null){
			((AndroidBLEManager) manager).fromBond_stopSyncIfActive();
		}
	}
	
	/**
	 * Does nothing when there is no adapter or it is off. Otherwise it disables the adapter, then
	 * enables it 500 ms later.
	 */
	private void toggleBluetooth(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter==null){
			return;
		}
		if(!adapter.isEnabled()){
			return;
		}
		adapter.disable();
		sleepQuietly(500);
		adapter.enable();
	}
	
	/** Returns 0 new bond created, 1 already bonded, 2 retry needed,
	 * 3 canceled or stopped, 4 device not available.*/
	private int waitForBondResult(String address, int step) {
		// The first wait, for any sign of pairing, lasts 35.1 s; the two later phases each last
		// 60.1 s.
		final int WAITTIME_BOND_CREATE_NEW_PIN = 35100;
		final int WAITTIME_BOND_CREATE_NEW = 60100;
		int foundEvent = -1;
		// Clearing first keeps events from an earlier attempt or removal from ending this
		// attempt's waits.
		eventWaiter.clear();
		int callReturn = createBondViaReflection(address);
		// Only a failed lookup of adapter, address or device gives 4. A createBond call that
		// returns false or throws gives -1, and the method still goes on to wait for events.
		if(callReturn == 4){
			//Function ends immediately. Bond failed.
			return 4;
		} else {
			//wait for pairing start
			foundEvent = waitForStates(WAITTIME_BOND_CREATE_NEW_PIN);
			// In phase one, BONDED means the device was already paired (1), and BOND_NONE asks for
			// a retry. BONDING (2) or PAIRING_REQUEST (5) falls through to phase two.
			if (foundEvent == -1 || foundEvent == -2){
				logWithMode(address, "WAIT_TIMEDOUT, attempt=" + step);
				return 2;
			} else if (foundEvent == 8){
				logWithMode(address, "WAIT_CANCELED, ( pairing was canceled ), attempt=" + step);
				return 3;
			} else if (foundEvent == 9){
				logWithMode(address, "WAIT_STOPED, ( pairing was stopped ), attempt=" + step);
				return 3;
			} else if(foundEvent == 3){
				logWithMode(address, "EVENT_BONDED, ( already paired! ), attempt=" + step);
				return 1;
			} else if(foundEvent == 1){
				return 2;
			}
			//wait for a while to see if bonding will finish
			foundEvent = waitForBondStates(WAITTIME_BOND_CREATE_NEW);
			// Phase two uses the same event set. A second 2 or 5 falls through to phase three,
			// while BONDED here counts as a new bond.
			if(foundEvent == -1 || foundEvent == -2){
				logWithMode(address, "WAIT_TIMEDOUT, attempt=" + step);
				return 2;
			} else if (foundEvent == 8){
				logWithMode(address, "WAIT_CANCELED, ( pairing was canceled ), attempt=" + step);
				return 3;
			} else if (foundEvent == 9){
				logWithMode(address, "WAIT_STOPED, ( pairing was stopped ), attempt=" + step);
				return 3;
			} else if(foundEvent == 1){
				return 2;
			} else if(foundEvent == 3){
				//new bond created, finish function
				return 0;
			}
			//wait for possible bond created
			foundEvent = waitForBondOrPin(WAITTIME_BOND_CREATE_NEW);
			// Phase three does not wait for BONDING. BOND_NONE here returns 3, so the caller stops
			// instead of retrying. Example: 2, then 5, then 3 across the three phases returns 0.
			if(foundEvent == -1 || foundEvent == -2){
				logWithMode(address, "WAIT_TIMEDOUT, attempt=" + step);
				return 2;
			} else if(foundEvent == 8){
				logWithMode(address, "WAIT_CANCELED, ( pairing was canceled ), attempt=" + step);
				return 3;
			} else if (foundEvent == 9){
				logWithMode(address, "WAIT_STOPED, ( pairing was stopped ), attempt=" + step);
				return 3;
			} else if(foundEvent == 1){
				return 3;
			} else if(foundEvent == 3){
				//bond created
				return 0;
			}
			// Reached when phase three ends on PAIRING_REQUEST (5), which then counts as a retry.
			return 2;
		}
	}
	
	/**
	 * The worker for removeBondAsync. When the removeBond call fails, it logs and returns with
	 * nothing sent to the activity. Otherwise it waits up to 10.1 s: BOND_NONE gives result 0, and
	 * cancel, stop or timeout give -1. The result goes to the activity with mode 0, and the method
	 * always returns 0.
	 */
	private int removeBondWithWait(String address){
		int timeWait = 10100;
		int foundEvent;
		stopSync();
		LogFormatter.setDeviceAddress(address);
		bondMode = 2;
		// After the increment, step is 1, so onReceive labels the event "attempt=1" and stores its
		// reason into result1.
		step = 0;
		eventWaiter.clear();
		step++;
		String devName = lookupDeviceName(address);
		int rval = removeBondViaReflection(address);
		logLine(LogFormatter.onLabel("RemoveBond,") + "Dev=" + address);		
		if(rval != 0) {
			logLine(LogFormatter.doneLabel("RemoveBond,") + "Dev=" + address 
					+ ", call to ble_method_removeBond failed, " + LogFormatter.resultLabel(rval) + ", " 
					+ LogFormatter.retryLabel(1));
			return 0;
		}	
		Vector<Integer> preselect = new Vector<Integer>();
		preselect.add(1);
		preselect.add(8);
		preselect.add(9);
		foundEvent = eventWaiter.match(preselect, timeWait);		
		if(foundEvent == 1){
			foundEvent = 0;
		} else {
			foundEvent = -1;
		}
		sleepQuietly(50);
		logLine(LogFormatter.doneLabel("RemoveBond,") + "Dev=" + address + ", " 
				+ LogFormatter.resultLabel(foundEvent) 
				+ ", " + (foundEvent == 0 ? "( bond removed! ), " : "( remove failed ), ")
				+ LogFormatter.retryLabel(1));
		sendResultToActivity(0, foundEvent, address, devName);
		return 0;
	}
	
	/**
	 * Used by doCreateBond to clear an old bond. It returns -1 only when the removeBond call
	 * itself fails. A timeout, cancel or stop after a successful call still returns 0, so creation
	 * goes ahead.
	 */
	private int removeBondQuick(String address){
		int timeWait = 10100;
		int foundEvent;
		eventWaiter.clear();
		int rval = removeBondViaReflection(address);
		logLine(LogFormatter.onLabel("RemoveBond,") + "Dev=" + address);
		if(rval != 0) {
			logLine(LogFormatter.doneLabel("RemoveBond,") + "Dev=" + address 
					+ ", call to removeBond failed, " + LogFormatter.resultLabel(rval) + ", " 
					+ LogFormatter.retryLabel(1));
			return -1;
		}
		Vector<Integer> preselect = new Vector<Integer>();
		preselect.add(1);
		preselect.add(8);
		preselect.add(9);
		foundEvent = eventWaiter.match(preselect, timeWait);
		if(foundEvent == 1){
			foundEvent = 0;
			// Gives the stack 500 ms after the bond is removed, before a new bond is requested.
			sleepQuietly(500);
		} else {
			foundEvent = -1;
		}
		logLine(LogFormatter.doneLabel("RemoveBond,") + "Dev=" + address + ", " 
				+ LogFormatter.resultLabel(foundEvent) 
				+ ", " + (foundEvent == 0 ? "( bond removed! ), " : "( remove failed ), ")
				+ LogFormatter.retryLabel(1));
		return 0;
	}
	
	/**
	 * Waits for any bond state, a pairing request, cancel or stop. A timeout gives -1 or -2.
	 */
	private int waitForStates(int timeWait){
		int foundEvent;
		Vector<Integer> preselect = new Vector<Integer>();
		preselect.add(1);
		preselect.add(2);
		preselect.add(3);
		preselect.add(5);
		preselect.add(8);
		preselect.add(9);
		foundEvent = eventWaiter.match(preselect, timeWait);
		return foundEvent;
	}
	
	/**
	 * Uses the same event set as waitForStates; it is kept apart for the second phase of
	 * waitForBondResult.
	 */
	private int waitForBondStates(int timeWait){
		int foundEvent = 0;
		Vector<Integer> preselect = new Vector<Integer>();
		preselect.add(1);
		preselect.add(2);
		preselect.add(3);
		preselect.add(5);
		preselect.add(8);
		preselect.add(9);
		foundEvent = eventWaiter.match(preselect, timeWait);
		return foundEvent;
	}
	
	/**
	 * Leaves out BONDING (2), so a repeated BONDING event cannot end the final wait.
	 */
	private int waitForBondOrPin(int timeWait){
		int foundEvent = 0;
		Vector<Integer> preselect = new Vector<Integer>();
		preselect.add(1);
		preselect.add(3);
		preselect.add(5);
		preselect.add(8);
		preselect.add(9);
		foundEvent = eventWaiter.match(preselect, timeWait);
		return foundEvent;
	}
	
	/**
	 * Only cancel (8) or stop (9) ends this wait. Any other event is ignored, so the full time
	 * passes and -1 or -2 comes back.
	 */
	private int waitForCancelOrStop(int timeWait){
		int foundEvent = 0;
		Vector<Integer> preselect = new Vector<Integer>();
		preselect.add(8);
		preselect.add(9);
		foundEvent = eventWaiter.match(preselect, timeWait);
		return foundEvent;
	}
	
	private void logLine(final String text){
		// Adds ", " when the text does not already end with it, then appends the thread info.
		AppLog.log(logSink, (text.endsWith(", ") ? text : (text + ", ")) + LogFormatter.threadInfo());
	}
	
	/**
	 * Returns "" for a null device, a null name, or a RuntimeException from getName.
	 */
	private String getDeviceName(BluetoothDevice device){
		String rval = "";
		if(device != null){
			try {
				String dbgName = device.getName();
				if(dbgName != null){
					rval = dbgName;
				}
			} catch (RuntimeException e) {
				//quiet
			}			
		}
		return rval;
	}
	
	/**
	 * Returns 0 when createBond is invoked and returns true. It returns -1 when the call returns
	 * false, throws, or yields null, since unboxing null throws and is caught below. It returns 4
	 * when the adapter, address or device cannot be obtained; that error is logged once at the
	 * end.
	 */
	private int createBondViaReflection(final String address) {
		String errorMessage;
		Method localMethod = null; 
		BluetoothAdapter adapter = null;
		try {
			adapter = BluetoothAdapter.getDefaultAdapter(); 
		} catch (RuntimeException e) {
			//quiet
		}
		if(adapter == null){
			errorMessage = "BLE, ERROR, createBond(), Get default adapter failed";
		} else {
			boolean vaddr = false;
			try {
				vaddr = BluetoothAdapter.checkBluetoothAddress(address); 
			} catch (RuntimeException e) {
				//quiet
			}
			if(vaddr == false){
				errorMessage = "BLE, ERROR, createBond() Verify address failed";
			} else {
				BluetoothDevice device = null;
				try {
					device = adapter.getRemoteDevice(address);
				} catch (RuntimeException e) {
					//quiet
				}
				if(device != null){
					int rval = 0;
					try{
						// getMethod throws NoSuchMethodException when the method is absent, and
						// the catch below turns that into -1.
						localMethod = device.getClass().getMethod("createBond"); 
						if(localMethod == null){
							logWithMode(address, "BLE, ERROR, createBond(), Method object is NULL");
							rval = -1;
						} else {							
							boolean succeded = (Boolean) localMethod.invoke(device);
							if(!succeded){
								rval = -1;
							}
						}
					} catch (Exception e) {
						logWithMode(address, "BLE, ERROR, createBond(), Invoke Exception");
						rval = -1;
					}					 
					return rval;
				} else {
					errorMessage = "BLE, ERROR, createBond(), Get remote device failed";
				}
			}
		}
		logWithMode(address, errorMessage);
		return 4;
	}
	
	/** Returns device name*/
	private String lookupDeviceName(final String address){
		String devName = "";
		String errorMessage;
		BluetoothAdapter adapter = null;
		try {
			adapter = BluetoothAdapter.getDefaultAdapter(); 
		} catch (RuntimeException e) {
			//quiet
		}
		if(adapter == null){
			errorMessage = "BLE, ERROR, getDeviceName(), getDefaultAdapter() failed";
		} else {
			boolean vaddr = false;
			try {
				vaddr = BluetoothAdapter.checkBluetoothAddress(address); 
			} catch (RuntimeException e) {
				//quiet
			}
			if(vaddr == false){
				errorMessage = "BLE, ERROR, getDeviceName(), Verify address failed";
			} else {
				BluetoothDevice device = null;
				try {
					device = adapter.getRemoteDevice(address);
				} catch (RuntimeException e) {
					//quiet
				}
				if(device != null){
					devName = getDeviceName(device);
					return devName;
				} else {
					errorMessage = "BLE, ERROR, getDeviceName(), getRemoteDevice() failed";
				}
			}
		}
		// logWithMode looks up the name again, so it must not be used here
		logLine(errorMessage);
		return devName;
	}
	
	/**
	 * Uses the same return codes as createBondViaReflection: 0 on success, -1 on a failed or
	 * throwing call, and 4 when the device cannot be obtained.
	 */
	private int removeBondViaReflection(final String address){
		String errorMessage;
		Method localMethod = null; 
		BluetoothAdapter adapter = null;
		try {
			adapter = BluetoothAdapter.getDefaultAdapter(); 
		} catch (RuntimeException e) {
			//quiet
		}
		if(adapter == null){
			errorMessage = "BLE, ERROR, removeBond(), Get default adapter failed";
		} else {
			boolean vaddr = false;
			try {
				vaddr = BluetoothAdapter.checkBluetoothAddress(address); 
			} catch (RuntimeException e) {
				//quiet
			}
			if(vaddr == false){
				errorMessage = "BLE, ERROR, removeBond() Verify address failed";
			} else {
				BluetoothDevice device = null;
				try {
					device = adapter.getRemoteDevice(address);
				} catch (RuntimeException e) {
					//quiet
				}
				if(device != null){
					int rval = 0;
					try {
						localMethod = device.getClass().getMethod("removeBond"); 
						if(localMethod == null){
							logWithMode(address, "BLE, ERROR, removeBond(), Method object is NULL");
							rval = -1;							
						} else {
							boolean succeded = (Boolean) localMethod.invoke(device);
							if(!succeded){
								rval = -1;
							}
						}
					} catch (Exception e) {
						logWithMode(address, "BLE, ERROR, removeBond(), Exception");
						rval = -1;
					}					
					return rval;			
				} else {
					errorMessage = "BLE, ERROR, removeBond(), Get remote device failed";
				}				
			}
		}
		logWithMode(address, errorMessage);
		return 4;
	}
	
	/**
	 * The full create sequence: it stops sync, disconnects, scans, removes an existing bond, then
	 * runs up to five attempts. It always returns 0; the real outcome goes to the activity with
	 * mode 1 as 0 or -1.
	 */
	private int doCreateBond(final String address){
		final int MAX_READ_RETRIES = 5;
		final int RETRY_SLEEP_INCREMENT = 1000;
		long timeStart = 0;
		long timeBondCreateNewStarted = 0;
		boolean operationSucceded = false;
		long timeStartLoop = 0;
		int foundEvent = 0;
		bondMode = 1;
		step = 0;
		//Start sequence
		boolean connected = isManagerConnected();
		stopSync();
		disconnectDevice();
		if(connected){
			logLine("CreateBond, Dev=" + address 
					+ ", PAIRING_STOPPED, ( App is closing active connection )");
			return 0;
		}
		startScan();
		resetStepCounters();
		LogFormatter.setDeviceAddress(address);
		timeStart = System.currentTimeMillis();
		logLine(LogFormatter.onLabel("CreateBond,") + "Dev=" + address);
		int bondState = queryBondState(address);
		// When the device is already bonded, the old bond is removed first. If the removeBond call
		// fails, the existing bond is reported as success (0) and kept.
		if(bondState == BluetoothDevice.BOND_BONDED){
			bondMode = 2;
			foundEvent = removeBondQuick(address);
			if(foundEvent != 0){
				logLine(LogFormatter.doneLabel("CreateBond,") + "Dev=" + address + ", " 
						+ LogFormatter.resultLabel(-1) + ", " 
						+ "( bond failed ), "
						+ LogFormatter.retryLabel(step) + ", " + formatDuration(System.currentTimeMillis() - timeStart));
				logLine("CreateBond, Remove old bond failed, App will try to use this bond to sync with meter");
				sleepQuietly(500);
				sendResultToActivity(1, 0, address, "");
				return 0;
			}
		}
		timeBondCreateNewStarted = System.currentTimeMillis();
		bondMode = 1;
		int retryCount = 0;
		int completedRetries = 0;
		foundEvent = 0;
		// MAX_READ_RETRIES * 1 gives five attempts. step and retryCount advance together, so
		// attempt n stores its reason into result n.
		while(retryCount < (MAX_READ_RETRIES * 1)){
			retryCount++;
			step++;
			foundEvent = waitForBondResult(address, retryCount);
			// bond created, already bonded, or canceled/stopped
			if(foundEvent == 0 || foundEvent == 1 || foundEvent == 3){
				break;
			}
			// The time limit counts from the first attempt. After attempt 2, more than 40 s ends
			// the loop; after attempt 3 or later, more than 52 s does. Example: attempt 1 times
			// out at 35.1 s, then after a 2 s pause attempt 2 fails at 45 s, so the loop stops.
			if(retryCount > 1){
				timeStartLoop = System.currentTimeMillis() - timeBondCreateNewStarted;
				if(retryCount == 2 & timeStartLoop > 40000L){
					break;
				}					
				if(retryCount > 2 && timeStartLoop > 52000L){
					break;
				}				
			}				
			// The pause is 1000 ms times the attempt, floored at 2000. Attempts 1 and 2 pause 2 s,
			// and attempts 3, 4 and 5 pause 3, 4 and 5 s.
			int retryWait = RETRY_SLEEP_INCREMENT * retryCount;
			if(retryWait < 2000){
				retryWait = 2000;
			}
			// Only a cancel (8) or a stop (9) during the pause ends the loop here. Every other
			// result lets the next attempt start.
			int cancelStopEvent = waitForCancelOrStop(retryWait);
			if(cancelStopEvent == 8){
				logLine("CreateBond, Dev=" + address 
						+ ", PAIRING_CANCELED, ( pairing was canceled )");
				break;
			}
			if(cancelStopEvent == 9){
				logLine("CreateBond, Dev=" + address + ", PAIRING_STOPPED, ( pairing was stopped )");
				break;
			}
			// Counts pauses that passed without cancel or stop. It reaches 5 only when all five
			// attempts failed and each was followed by a full pause.
			completedRetries++;
			continue;
		}
		if(foundEvent == 0 || foundEvent == 1){
			operationSucceded = true;
		} else {
			operationSucceded = false;
		}
		// Bluetooth is restarted only after five full failed rounds whose stored reasons all
		// match.
		if(operationSucceded == false && completedRetries == MAX_READ_RETRIES){
			restartAdapterOnFailure();
		}
		int result = operationSucceded ? 0 : -1;
		long timeFinish = System.currentTimeMillis();
		logLine(LogFormatter.doneLabel("CreateBond,") + "Dev=" + address + ", " 
				+ LogFormatter.resultLabel(result) + ", " 
				+ (operationSucceded ? "( bond created! ), " : "( bond failed ), ")
				+ LogFormatter.retryLabel(step) + ", " + formatDuration(timeFinish - timeStart));
		// On success it waits 1 s before recording bondedAddress. On failure it turns scanning
		// back on.
		if(result == 0){
			sleepQuietly(1000);
			bondedAddress = address;			
		}
		if(result == -1){
			setScanEnabled(true);
		}
		sendResultToActivity(1, result, address, "");
		return 0;
	}
	
	/**
	 * True only when the five stored reasons are all 1, all 2 or all 4. For example, 2,2,2,2,2
	 * gives true and 2,2,2,2,0 gives false. An attempt that never saw BOND_NONE keeps 0 and makes
	 * the result false.
	 */
	private boolean areStepsConsistent(){
		if(result1 == 1){
			if(result2 == 1
				&& result3 == 1
				&& result4 == 1
				&& result5 == 1){
				return true;
			}
		} else if (result1 == 2){
			if(result2 == 2
				&& result3 == 2
				&& result4 == 2
				&& result5 == 2){
				return true; 
			}
		} else if (result1 == 4){
			if(result2 == 4
				&& result3 == 4
				&& result4 == 4
				&& result5 == 4){
				return true;
			}
		}
		return false;
	}
	
	private void resetStepCounters(){
		result1 = 0;
		result2 = 0;
		result3 = 0;
		result4 = 0;
		result5 = 0;
	}
	
	private void disconnectDevice(){
		if(manager!=null){
			((AndroidBLEManager) manager).disconnectLeDevice();
		}
	}
	
	
	/**
	 * Formats the milliseconds as whole minutes and seconds: 75250 gives "1min,15.250sec", and the
	 * minute part is left out when it is 0.
	 */
	private String formatDuration(long duration){
		String outp = "err";
		try{
			String arg1Min = Long.toString(duration / 60000);
			String arg1Sec = String.format(Locale.US, "%d.%03d", duration / 1000 % 60, duration % 1000);
			outp = "duration=(" + (arg1Min.equalsIgnoreCase("0") ? "" : arg1Min + "min,") + arg1Sec + "sec), ";
		} catch (RuntimeException e){
			//not interesting
		}
		return outp;
	}
	
	private void setScanEnabled(boolean status){
		if(manager!=null){
			((AndroidBLEManager) manager).EnableScan(status);
		}
	}	
	
	/**
	 * Must run before any other public method, since it creates the event matcher and the lock.
	 * With both created it returns true, and it sets the static initialized to false.
	 */
	boolean initialize(Object manager, Object logSink) {
		boolean rval = true;
		this.logSink = logSink;
		this.manager = manager;
		this.eventWaiter = new BlockingResultMatcher();
		this.lock = new TaskLock();
		initialized = false;
		if (this.eventWaiter == null) 
		{
			logLine("DeviceBonding, ERROR, EventSelector object create failed, ");
			rval = false;
		}
		if (this.lock == null)
		{
			logLine("DeviceBonding, ERROR, Locker object create failed, ");
			rval = false;
		}
		return rval;
	}
	
	/**
	 * Returns true at once; the result arrives later through the manager. Each call starts a new
	 * thread, and a second thread started while a task runs is turned away by the lock.
	 */
	public boolean createBondAsync(final String address) {
		Thread startupThread = new Thread(new Runnable() {
			@Override
			public void run() {
				startCreateBond(address);
			}
		});
		startupThread.start();
		return true; 
	}
	
	/**
	 * Event 8 ends any active wait as a cancel; cancelBonding does the same.
	 */
	public void cancelPairing() {
		eventWaiter.add(8);		
	}
	
	public boolean removeBondAsync(final String address){
		Thread startupThread = new Thread(new Runnable() {
			@Override
			public void run() {
				startRemoveBond(address);
			}
		});
		startupThread.start();
		return true; 		
	}
	
	/**
	 * Maps broadcasts to events: BOND_NONE gives 1, BONDING 2, BONDED 3 and PAIRING_REQUEST 5.
	 * Each of these returns early. A null intent, a null action, an unknown action or an unknown
	 * bond state falls through to event 4.
	 */
	public void onReceive(Context context, Intent intent) {		
		BluetoothDevice device = null;
		String action = null;
		int state = 0;
		int oldstate = 0;
		int reason = 0;
		int flags = 0;
		if (intent == null) {
			logDeviceEvent(device, "BLE, ERROR, Event Intent object is NULL"); 
		} 
		else {
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			action = intent.getAction();
			if (action == null) 
			{
				logDeviceEvent(device, "BLE, ERROR, Event action string is NULL");
			} 
			else {
				flags = intent.getFlags();
				// Each missing extra reads as -1, which the log helpers print as unknown.
				int pinVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
				reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", -1);
				state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				oldstate = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
				if (action
					.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
						String tmp = "";
						if (state == BluetoothDevice.BOND_BONDED) {
							tmp = LogFormatter.attemptLabel(step) 
								+ LogFormatter.bondStateChange(oldstate, state) 
								+ (oldstate == BluetoothDevice.BOND_BONDING ? "OK, " : "") + LogFormatter.reasonLabel(reason);
							logDeviceEvent(device, tmp);
						} else if (state == BluetoothDevice.BOND_BONDING) {
							// BONDING is logged only when no bonding task holds the lock.
							if(!lock.isLocked()){
								tmp = LogFormatter.attemptLabel(step) + LogFormatter.bondStateChange(oldstate, state) 
									+ " Warning, Wrong event order";
								logDeviceEvent(device, tmp);
							}
						} else if (state == BluetoothDevice.BOND_NONE) {
							if (oldstate == BluetoothDevice.BOND_BONDING){
								tmp = (bondMode == 0 ? "" : LogFormatter.attemptLabel(step)) 
									+ LogFormatter.bondStateChange(oldstate, state) 
									+ (bondMode == 0 ? "" : "Failed, ") + LogFormatter.reasonLabel(reason);
							} else if (bondMode == 0 && oldstate == BluetoothDevice.BOND_BONDED) {
								tmp = LogFormatter.bondStateChange(oldstate, state) + "Device bond was removed, pv=" + pinVariant 
									+ ", f=" + flags + ", " + LogFormatter.reasonLabel(reason);
							} else {
								tmp = (bondMode == 0 ? "" : LogFormatter.attemptLabel(step)) 
									+ LogFormatter.bondStateChange(oldstate, state) + LogFormatter.reasonLabel(reason);
							}
							logDeviceEvent(device, tmp);
						} else {
							tmp = LogFormatter.attemptLabel(step) + LogFormatter.bondStateChange(oldstate, state);
							logDeviceEvent(device, tmp);
						}
						// The reason is stored under the current step before event 1 is posted, so
						// it is in place by the time the worker returns from its wait.
						if(state == BluetoothDevice.BOND_NONE){
							storeStepResult(reason);
							eventWaiter.add(1);
							return;
						}
						if (state == BluetoothDevice.BOND_BONDING) {
							eventWaiter.add(2);
							return;
						} else if (state == BluetoothDevice.BOND_BONDED) {
							eventWaiter.add(3);
							return;
						}
					} else if (action
						.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
							logDeviceEvent(device, LogFormatter.attemptLabel(step) + "BONDING->PAIRING_REQUEST, ( pin entry )");
							eventWaiter.add(5);
							return;
						} else {
							logDeviceEvent(device, 
								LogFormatter.attemptLabel(step) + "UNKNOWN_ACTION, newstate=" + state 
									+ ", oldstate=" + oldstate + ", reason=" + reason);
						}
				}
			}
			// No wait in this class lists event 4.
			eventWaiter.add(4);
		}
	
	/**
	 * Posts the same event 8 as cancelPairing and always returns true.
	 */
	public boolean cancelBonding() {
		eventWaiter.add(8);
		return true;
	}
		
}
