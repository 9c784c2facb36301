/*
 * Extends SplashActivity with AndroidAnnotations view notification. onCreate injects the
 * CobraAppLib_ instance and registers this activity as a listener, then sets the splash layout.
 * Each setContentView override notifies the listener, and onViewChanged then runs startApp.
 * IntentBuilder_ builds intents that start this class from a Context or a support Fragment.
 */
package com.tordefen.mobile.appframework.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SplashActivity_	extends SplashActivity
	implements HasViews, OnViewChangedListener
{

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This activity's notifier becomes the current one, so the registration in init_ goes to
		// it. The previous notifier is put back once super.onCreate returns.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// The layout is set after the previous notifier is restored, yet the overrides still
		// notify onViewChangedNotifier_ directly. So startApp runs here, after appLib was injected
		// in init_.
		setContentView(R.layout.activity_splash);
	}

	private void init_(Bundle savedInstanceState)
	{
		// appLib must be set before startApp runs, because startApp reads it.
		appLib = CobraAppLib_.getInstance_(this);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static SplashActivity_.IntentBuilder_ intent(Context context)
	{
		return new SplashActivity_.IntentBuilder_(context);
	}

	public static SplashActivity_.IntentBuilder_ intent(Fragment fragment)
	{
		return new SplashActivity_.IntentBuilder_(fragment);
	}

	@Override
	public <T extends View> T internalFindViewById(int id)
	{
		return findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews hasViews)
	{
		// Runs on every setContentView call; onCreate makes exactly one, with the splash layout.
		startApp();
	}

	public static class IntentBuilder_
		extends ActivityIntentBuilder<IntentBuilder_>
	{

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context)
		{
			super(context, SplashActivity_.class);
		}

		public IntentBuilder_(Fragment fragment)
		{
			// The fragment's activity serves as the context, and the fragment is kept so that it
			// receives the result itself.
			super(fragment.getActivity(), SplashActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode)
		{
			// A fragment gets the result first. Otherwise an Activity starts for a result with any
			// options set. A plain Context can't receive a result, so the request code is dropped.
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				if ((context instanceof Activity)) {
					ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
					context.startActivity(intent);
                }
			}
            return new PostActivityStarter(context);
		}
	}

}
