package ai.dorvatia.actionfeed.core.network

import javax.inject.Qualifier

/** Binding key for the ActionFeed backend origin. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ActionFeedOrigin
