/*
 * ActivityC implements this, so activity components can inject MainActivity.
 */
package ai.dorvatia.actionfeed;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
