/*
 * Empty final class; declares no fields, methods or constructors.
 */
package ai.dorvatia.actionfeed;

public final class ActionFeedApp_ComponentTreeDeps {
}
