/*
 * Runs started services for Robolectric tests. start records intents through the application, and
 * runUntilQuiet repeatedly does four things until a whole pass finds nothing to do: it feeds each
 * recorded intent to its service's onStartCommand, idles the worker loopers, drains AsyncTask's
 * serial executor and idles the main looper. Each service class has one controller, created by get
 * on first use, and bind and runUntilQuiet both go through get. destroy ends the services in
 * creation order and keeps running whatever their teardown starts.
 */
package com.norrevan.lila;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the part of Android that runs the app's own services, which Robolectric does not:
 * it only records startService and startForegroundService. Each recorded intent is run by its
 * service (one instance a service class, created on first use, onStartCommand for each intent),
 * with the main looper, the services' worker threads and AsyncTask's executor run until the app
 * is quiet. destroy ends the services as Android would, and runs what they start meanwhile.
 */
public class ServiceHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order is creation order, which destroy follows.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> controllers = new LinkedHashMap<>();
    /**
     * Shared by all services, so start ids run 1, 2, 3 across the whole host.
     */
    private int startId;

    /**
     * Starts the intents as the app would and runs until the app is quiet.
     */
    public void start(Intent... intents)
    {
        for (Intent intent : intents) app.startService(intent);
        runUntilQuiet();
    }

    /**
     * The running instance of the service class, created on first use.
     */
    public <T extends Service> T get(Class<T> serviceClass)
    {
        // create runs onCreate, so each instance is created before its first onStartCommand.
        if (!controllers.containsKey(serviceClass)) controllers.put(serviceClass, Robolectric.buildService(serviceClass).create());
        return serviceClass.cast(controllers.get(serviceClass).get());
    }

    /**
     * What a caller that binds to the service gets.
     */
    public IBinder bind(Class<? extends Service> serviceClass)
    {
        return get(serviceClass).onBind(new Intent(app, serviceClass));
    }

    public void runUntilQuiet()
    {
        boolean busy = true;
        while (busy)
        {
            busy = false;
            Intent intent;
            // Intents started while one is handled are queued and drained in this same loop, and
            // each must name a component class.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                try
                {
                    get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                }
                catch (ClassNotFoundException e)
                {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                // The main looper is left until after the tasks, so what they post there runs in
                // this same pass.
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            CountDownLatch tasks = new CountDownLatch(1);
            // The serial executor runs one task at a time in order, so the marker counts down only
            // after every task queued before it has run.
            AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            try
            {
                tasks.await();
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle())
            {
                // Idling can start services or tasks, so another pass is needed.
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }

    public void destroy()
    {
        while (!controllers.isEmpty())
        {
            List<ServiceController<? extends Service>> running = new ArrayList<>(controllers.values());
            // Clearing first gives services started during teardown fresh controllers, which the
            // next round ends, and the loop stops when a round starts none.
            controllers.clear();
            for (ServiceController<? extends Service> controller : running) controller.destroy();
            runUntilQuiet();
        }
    }
}
