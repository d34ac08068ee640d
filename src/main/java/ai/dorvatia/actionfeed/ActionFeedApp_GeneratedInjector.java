/*
 * SingletonC implements this, so the singleton graph can inject ActionFeedApp.
 */
package ai.dorvatia.actionfeed;

public interface ActionFeedApp_GeneratedInjector {
  void injectActionFeedApp(ActionFeedApp actionFeedApp);
}
