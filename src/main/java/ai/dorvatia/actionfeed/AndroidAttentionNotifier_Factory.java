/*
 * Creates AndroidAttentionNotifier instances from a provided Android Context, either through get
 * or directly through newInstance.
 */
package ai.dorvatia.actionfeed;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidAttentionNotifier_Factory implements Factory<AndroidAttentionNotifier> {
  private final Provider<Context> contextProvider;

  public AndroidAttentionNotifier_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidAttentionNotifier get() {
    // Reads the context provider on every call and returns a new notifier each time; nothing is
    // cached here.
    return newInstance(contextProvider.get());
  }

  public static AndroidAttentionNotifier_Factory create(Provider<Context> contextProvider) {
    return new AndroidAttentionNotifier_Factory(contextProvider);
  }

  public static AndroidAttentionNotifier newInstance(Context context) {
    return new AndroidAttentionNotifier(context);
  }
}
