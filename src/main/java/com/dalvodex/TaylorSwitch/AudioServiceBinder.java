/*
 * Wraps any object in a Binder that holds it by weak reference; clients in the same process cast
 * the binder back and call get() on serviceReference.
 */
package com.dalvodex.TaylorSwitch;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a client bound in the same process the service itself. The reference is weak, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class AudioServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public AudioServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
