/*
 * Lazily creates one process-wide CobraAppLib bound to the application context and, in init_,
 * copies that context into the static CobraAppLib.context so font and asset loading work.
 */
package com.tordefen.mobile.appframework;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CobraAppLib_
  extends CobraAppLib
{

  private Context context_;
  private Object rootFragment_;
  private static CobraAppLib_ instance_;

  private CobraAppLib_(Context context) {
    context_ = context;
  }

  private CobraAppLib_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
  }

  /**
   * Only the first caller's context is used; later calls return the same instance whatever context
   * they pass.
   */
  public static CobraAppLib_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new CobraAppLib_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    CobraAppLib.context = context_;
  }

}
