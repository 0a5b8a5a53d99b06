package com.dalvodex.TaylorSwitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part in running the app's services, for the tests and the start: Robolectric only
 * records the services that the app starts. Each started intent goes to its service, created on
 * first use, and a service made bindable answers a bind with its own binder.
 */
final class ServiceHost
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services =
		new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	/** Creates the service now, so that a bind to it connects with its binder. */
	<T extends Service> T bindable(Class<T> type)
	{
		T service = type.cast(controller(new Intent(app, type)).get());
		ComponentName name = new ComponentName(app, type);
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, type)));
		return service;
	}

	/** The running service of that type, or null. */
	<T extends Service> T get(Class<T> type)
	{
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : type.cast(controller.get());
	}

	/** Delivers the intents started so far, idling the main looper, until none is left. */
	void run()
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			controller(intent).withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the services and the main looper until the condition holds; fails after 10 seconds. */
	void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		for (run(); !condition.getAsBoolean(); run())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for the services");
			}
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	private ServiceController<? extends Service> controller(Intent intent)
	{
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null)
		{
			try
			{
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e)
			{
				throw new IllegalArgumentException("no service " + name, e);
			}
			services.put(name, controller);
		}
		return controller;
	}
}
