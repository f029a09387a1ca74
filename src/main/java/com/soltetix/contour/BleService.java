/*
 * A bound, sticky Android service that takes BLE scanner commands from a client over a Messenger
 * and sends status and device data back. onCreate builds the chain HandlerThread, Looper,
 * BleMessageHandler and serviceMessenger, and onBind hands out that messenger's binder. Command
 * 100 stores the sender's replyTo as clientMessenger. sendToApp uses it for every reply, so
 * nothing reaches the client until 100 has arrived, and nothing after 200 clears it.
 * sendDeviceToApp lets the scanner push device fields through the same path. Most helpers wrap one
 * platform call in a try/catch and report failures through logService instead of throwing.
 */
package com.soltetix.contour;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import app.eventlist.AppLog;
import app.eventlist.BleScanner;

public class BleService extends Service
{
    private final String      logTag = "BleService";
    /**
     * Upper limit on key/value pairs per message: fillBundle refuses larger arrays, so sendToApp
     * fails without sending anything.
     */
    private       int         maxBundleEntries = 100;
    private       Looper      handlerLooper    = null;
    private       Context     appContext       = null;
    private       BleScanner  bleScanner   = null;
    /**
     * Created at the end of onCreate. It stays null if any earlier setup step fails, and onBind
     * then returns a null binder.
     */
    private       Messenger   serviceMessenger = null;
    /**
     * Reply channel to the bound client: set by command 100, cleared by command 200, and read by
     * sendToApp and sendToClient; null means replies are dropped and logged.
     */
    private       Messenger   clientMessenger  = null;

    /**
     * Bundle keys for the three device fields sent by sendDeviceToApp as message 12.
     */
    final private String keyDevName    = "SVC_DATA_DEVNAME";
    final private String keyDevAddress = "SVC_DATA_DEVADDRESS";
    final private String keyDevAdvert  = "SVC_DATA_DEVADVERT";

    /**
     * Static, so it is shared by all service instances. It counts every sendToApp attempt, failed
     * ones included, and appears as c= in failure logs.
     */
    static private int    sendCount    = 0;

    /* *********************************************************************************************
     * Service
     **********************************************************************************************/

    public BleService()
    {
        super ();
        // The scanner is built in the constructor, so it already exists when onCreate calls
        // setContext on it.
        bleScanner = new BleScanner();
    }

    /**
     * Returns null instead of throwing; onCreate logs a null result but carries on with setup.
     */
    private Context getAppContext()
    {
        Context context = null;

        try
        {
            context = getApplicationContext();
        }
        catch (RuntimeException e)
        {
            logService("SVC, getApplicationContext, Exception, e=" + e.getMessage());
        }

        return context;
    }

    /**
     * Gives an empty string when the intent or its data is null. If the call throws, it returns
     * the error text instead, so the log line still shows why.
     */
    private String readDataString(Intent intent)
    {
        String data = "";

        try
        {
            if (intent != null)
            {
                String s = intent.getDataString();
                if (s != null)
                {
                    data = s;
                }
            }
        }
        catch (RuntimeException e)
        {
            data = "SVC, intent.getDataString() Failed, e=" + e.getMessage();
        }

        return data;
    }

    /**
     * HandlerThread.getLooper waits until the started thread has prepared its looper and returns
     * null if the thread is not alive; an exception also yields null.
     */
    private Looper getLooperSafe(HandlerThread thread)
    {
        Looper looper = null;

        try
        {
            looper = thread.getLooper();
        }
        catch (RuntimeException e)
        {
            logService("SVC, getLooper, Exception, e=" + e.getMessage());
        }

        return looper;
    }

    /**
     * The decimal identity hash tags log lines with this service instance, so STARTED, BOUNDED and
     * STOPPED entries of different instances can be told apart; null gives "".
     */
    private String identityHashString(Object object)
    {
        String text = "";

        try
        {
            if (object != null)
            {
                text = "" + System.identityHashCode(object);

                if (text == null)
                {
                    text = "";
                }
            }
        }
        catch (RuntimeException e)
        {
            text = "SVC, identityHashCode() Failed, e=" + e.getMessage();
        }

        return text;
    }

    private String readIntentType(Intent intent)
    {
        String type = "";

        try
        {
            if (intent != null)
            {
                String s = intent.getType();
                if (s != null)
                {
                    type = s;
                }
            }
        }
        catch (RuntimeException e)
        {
            type = "SVC, intent.getType() Failed, e=" + e.getMessage();
        }

        return type;
    }

    /**
     * The message has no target handler because it is delivered through the client's Messenger
     * rather than a local Handler.
     */
    private Message obtainMessageSafe(int what)
    {
        Message message = null;

        try
        {
            message = Message.obtain(null, what);
        }
        catch (RuntimeException e)
        {
            logService("SVC, obtainMessageObj, Exception, e=" + e.getMessage());
        }

        return message;
    }

    /**
     * Copies clientMessenger once, so a clear by command 200 between the check and the send cannot
     * take effect mid-call. Returns false when there is no client or send throws RemoteException.
     */
    private boolean sendToClient(Message message)
    {
        boolean result = true;
        Messenger messenger = clientMessenger;

        if (messenger == null)
        {
            result = false;
        }
        else
        {
            try
            {
                messenger.send(message);
            }
            catch (RemoteException e)
            {
                logService("SVC, sendData, Exception, e=" + e.getMessage());
                result = false;
            }
        }

        return result;
    }

    /**
     * Refuses a null bundle, arrays of different lengths, or more than maxBundleEntries pairs;
     * keys and data must both be non-null. Example: keys {"SVC_DATA_STATUS"} and data {"Scan-ON"}
     * give one putString and true.
     */
    private boolean fillBundle(Bundle bundle, String[] keys, String[] data)
    {
        boolean result = true;

        if (bundle == null)
        {
            result = false;
        }
        else
        if (data.length != keys.length)
        {
            result = false;
        }
        else
        if (keys.length > maxBundleEntries)
        {
            result = false;
        }
        else
        {
            try
            {
                for (int i = 0; i < data.length; i++)
                {
                    bundle.putString(keys[i], data[i]);
                }
            }
            catch (RuntimeException e)
            {
                logService("SVC, setBundleData, Exception, e=" + e.getMessage());
                result = false;
            }
        }

        return result;
    }

    private boolean attachBundle(Message message, Bundle data)
    {
        boolean result = true;

        try
        {
            message.setData(data);
        }
        catch (RuntimeException e)
        {
            logService("SVC, setData, Exception, e=" + e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * A HandlerThread can be started only once; a second start throws a RuntimeException, which is
     * caught here and reported as false.
     */
    private boolean startThreadSafe(HandlerThread thread)
    {
        boolean result = true;

        try
        {
            thread.start();
        }
        catch (RuntimeException e)
        {
            logService("SVC, startHandlerThread, Exception, e=" + e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Every log line gets the process and thread details from processInfo appended.
     */
    private void logService(String text)
    {
        AppLog.write(this, text + processInfo());
    }

    /**
     * The format is ", [pid:tid,linuxPriority,F=javaThreadId,javaPriority]", for example ",
     * [4120:4133,-8,F=2,5]". If any query throws, the text is ", ( no info )".
     */
    private String processInfo()
    {
        String text = ", ( no info )";

        try
        {
            int pid = android.os.Process.myPid ();
            int tid = android.os.Process.myTid ();
            int tpr = android.os.Process.getThreadPriority(tid);

            long tF = Thread.currentThread().getId();
            int  tI = Thread.currentThread().getPriority();

            text = ", [" + pid + ":" + tid + "," + tpr +  ",F=" + tF + "," + tI + "]";
        }
        catch (RuntimeException e)
        {
            // Just return default info
        }

        return text;
    }

    /**
     * Gives "manufacturer.model, release-sdk" for the first log line of onCreate, or "<>" if
     * reading Build throws.
     */
    String deviceInfo()
    {
        String info = "<>";

        try
        {
            info = Build.MANUFACTURER + "." + Build.MODEL + ", " + Build.VERSION.RELEASE + "-" + Build.VERSION.SDK_INT;
        }
        catch (RuntimeException e)
        {
            // Just return default info
        }

        return info;
    }

    /* *********************************************************************************************
     * Messaging
     **********************************************************************************************/

    // Messages received from the application
    class BleMessageHandler extends Handler
    {
        /**
         * Bound to the service's own looper, so all client commands run one at a time, in arrival
         * order, on that thread.
         */
        public BleMessageHandler(Looper looper)
        {
            super (looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            synchronized (this)
            {
                // Commands 100, 200, 1 and 3 reply with 101, 201, 2 and 4. Commands 5, 7 and 9 act
                // on the scanner without replying. Any other code is only logged.
                switch (msg.what)
                {
                    case 100:   // Switch Service ON
                    {
                        // The client must set replyTo on message 100. Every later sendToApp goes
                        // there; if it is null, the 101 reply fails and is logged.
                        clientMessenger = msg.replyTo;
                        // The scanner is given the context and this service again each time a
                        // client switches the service on.
                        bleScanner.setContext(appContext, BleService.this);

                        String  status = "Service-ON";
                        String[] data = {status};
                        String[] keys = {"SVC_DATA_STATUS"};
                        sendToApp(101, keys, data);
                    }
                    break;

                    case 200:   // Switch Service OFF
                    {
                        String  status = "Service-OFF";
                        String[] data = {status};
                        String[] keys = {"SVC_DATA_STATUS"};
                        // The OFF reply is sent before clientMessenger is cleared, so the client
                        // still receives its confirmation.
                        sendToApp(201, keys, data);

                        clientMessenger = null;
                    }
                    break;

                    case 1:     // Switch Scan ON
                    {
                        if (bleScanner != null)
                        {
                            bleScanner.startScan();
                        }

                        String  status = "Scan-ON";
                        String[] data = {status};
                        String[] keys = {"SVC_DATA_SCAN_STATUS"};
                        // The Scan-ON status is sent whether or not a scanner was present to
                        // start.
                        sendToApp(2, keys, data);
                    }
                    break;

                    case 3:     // Switch Scan OFF
                    {
                        if (bleScanner != null)
                        {
                            bleScanner.stopScan();
                        }

                        String  status = "Scan-OFF";
                        String[] data = {status};
                        String[] keys = {"SVC_DATA_SCAN_STATUS"};
                        sendToApp(4, keys, data);
                    }
                    break;

                    case 5:     // ReScan List
                    {
                        logService("SVC, Rescan OK");
                        if (bleScanner != null)
                        {
                            bleScanner.resetScan(true);
                        }
                    }
                    break;

                    case 7:
                    {
                        if (bleScanner != null)
                        {
                            bleScanner.resetScan(false);
                        }
                    }
                    break;

                    case 9:
                    {
                        if (bleScanner != null)
                        {
                            bleScanner.startBle();
                        }
                    }
                    break;

                    default:
                    {
                        // Handler's own handleMessage does nothing here; the unknown code is
                        // logged with m=.
                        super.handleMessage(msg);
                        logService("SVC, handleMessage Failed, Unknown message, m=" + msg.what);
                    }
                }
            }
        }
    }

    /**
     * Returns null when onCreate stopped before creating serviceMessenger, and a client cannot
     * send commands then.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        logService ("SVC, Service BOUNDED, o=" + identityHashString(this));

        IBinder binder = null;
        if (serviceMessenger != null)
        {
            binder = serviceMessenger.getBinder();
        }

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after all have unbound.
        logService ("SVC, Service UNBOUND, o=" + identityHashString(this));

        return true;
    }

    @Override
    public void onRebind(Intent rootIntent)
    {
        String text;

        if (rootIntent != null)
        {
            text = "SVC, onRebind, t=" + readIntentType(rootIntent) + ", d=" + readDataString(rootIntent);
        }
        else
        {
            text = "SVC, onRebind, rootIntent=NULL";
        }

        logService(text);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        String text;

        if (rootIntent != null)
        {
            text = "SVC, onTaskRemoved, t=" + readIntentType(rootIntent) + ", d=" + readDataString(rootIntent);
        }
        else
        {
            text = "SVC, onTaskRemoved, rootIntent=NULL";
        }

        logService(text);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        String text;

        if (newConfig != null)
        {
            text = "SVC, onConfigurationChanged, m=" + newConfig.uiMode
                    + ",o=" + newConfig.orientation
                    + ", s=" + newConfig.screenWidthDp
                    + "x" + newConfig.screenHeightDp;
        }
        else
        {
            text = "SVC, onConfigurationChanged, newConfig=NULL";
        }

        logService (text);
    }

    @Override
    public void onLowMemory()
    {
        logService ("SVC, onLowMemory");
    }

    @Override
    public void onTrimMemory(int level)
    {
        logService ("SVC, onTrimMemory lvl=" + level);
    }

    /**
     * Setup runs in a fixed order: context, scanner context, thread, start, looper, messenger.
     * Each step needs the one before it, so any failure logs and returns early and leaves
     * serviceMessenger null.
     */
    @Override
    public void onCreate()
    {
        String text;

        logService ("SVC, Init, " + deviceInfo ());

        // Remember the application context
        appContext = getAppContext();
        if (appContext == null)
        {
            logService ("SVC, getApplicationContext, Failed, Context is NULL");
        }

        // Setup the scanner

        if (bleScanner == null)
        {
            logService ("SVC, onCreate, BleScanner is NULL");
            return;
        }
        // A failed setContext is only logged; thread and messenger setup still go ahead.
        if (bleScanner.setContext(appContext, this) == false)
        {
            logService ("SVC, onCreate, SetContext Failed");
        }

        // Create our handler
        HandlerThread myThread = null;

        try
        {
            // The message thread runs at URGENT_DISPLAY priority, so commands are handled ahead of
            // normal background work.
            myThread = new HandlerThread ("SvcThread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        }
        catch (RuntimeException e)
        {
            text = "SVC, Create HandlerThread, Exception, e=" + e.getMessage();
            logService(text);
            return;
        }

        if (startThreadSafe(myThread) == false)
        {
            logService("SVC, onCreate, Failed, startHandlerThread() failed");
            return;
        }

        // Get a looper to service messages
        handlerLooper = getLooperSafe(myThread);
        if (handlerLooper == null)
        {
            logService("SVC, onCreate, Failed, getLooper() failed");
            return;
        }

        // Setup the handler
        try
        {
            serviceMessenger = new Messenger(new BleMessageHandler(handlerLooper));
        }
        catch (RuntimeException e)
        {
            text = "SVC, Create Messenger, Exception, e=" + e.getMessage();
            logService(text);
            return;
        }

        text = "SVC, Service STARTED, o=" + identityHashString(this);
        logService(text);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        logService ("SVC, onStartCommand, o=" + identityHashString(this) + ", f=" + flags + ", sid=" + startId);

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // may then be called with a null intent, which is only logged here.
        return START_STICKY;    // START_STICKY, START_NOT_STICKY, START_REDELIVER_INTENT
    }

    @Override
    public void onDestroy()
    {
        // the scan and the handler thread end with the service
        if (bleScanner != null)
        {
            // The scan is stopped before the looper quits; quit discards any commands still
            // queued.
            bleScanner.stopScan();
        }
        if (handlerLooper != null)
        {
            handlerLooper.quit();
        }
        logService ("SVC, Service STOPPED, o=" + identityHashString(this));
    }

    /**
     * Each element is followed by a comma: {"a","b"} gives "a,b,". A runtime exception, such as a
     * null array, gives "format failed".
     */
    String joinArray(String[] data)
    {
        String text = "";

        try
        {
            int i;
            for (i = 0; i < data.length; i++)
            {
                text += data[i] + ",";
            }
        }
        catch (RuntimeException e)
        {
            text = "format failed";
        }

        return text;
    }

    /**
     * Public entry point for device data: the three values go out as message 12 under the
     * SVC_DATA_DEV* keys.
     */
    public void sendDeviceToApp(String name, String address, String advert)
    {
        String[] data = { name, address, advert };
        String[] keys = {keyDevName, keyDevAddress, keyDevAdvert};
        sendToApp(12, keys, data);
    }


    /**
     * Builds and sends one message. It stops at the first failing step (no client, no message, no
     * bundle, fill, attach or send) and returns false, and each failure is logged with count and
     * message id. Only a failed send also logs the keys and data.
     */
    public boolean sendToApp(int msgID, String[] keys,  String[] data)
    {
        boolean     result  = true;
        // Incremented before any check, so the count includes attempts made when no client is
        // bound.
        sendCount++;

        if (clientMessenger == null)
        {
            logService("SVC, sendToApp Failed, messenger is NULL, c=" + sendCount + ", m=" + msgID);
            result = false;
        }
        else
        {
            Message message = obtainMessageSafe(msgID);

            if (message == null)
            {
                logService("SVC, sendToApp Failed, obtainMessageObj() Failed, c=" + sendCount + ", m=" + msgID);
                result = false;
            }
            else
            {
                Bundle bundle = null;

                try
                {
                    bundle = new Bundle();
                }
                catch (RuntimeException e)
                {
                    String text = "SVC, sendToApp, Bundle Exception, e=" + e.getMessage();
                    logService(text);
                    return false;
                }

                if (fillBundle(bundle, keys, data) == false)
                {
                    logService ("SVC, sendToApp Failed, setBundleData() Failed, c=" + sendCount + ", m=" + msgID);
                    result = false;
                }
                else
                {
                    if (attachBundle(message, bundle) == false)
                    {
                        logService("SVC, sendToApp Failed, setData() Failed, c=" + sendCount + ", m=" + msgID);
                        result = false;
                    }
                    else
                    {
                        if (sendToClient(message) == false)
                        {
                            String text = "SVC, sendToApp Failed, sendData() Failed, c=" + sendCount + ", m=" + msgID
                                    + "\r\nf=" + joinArray(keys) + " d=" + joinArray(data);
                            logService(text);
                            result = false;
                        }
                    }
                }
            }
        }

        return result;
    }
}
