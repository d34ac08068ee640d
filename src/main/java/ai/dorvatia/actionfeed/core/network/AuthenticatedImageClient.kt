/*
 * javax.inject qualifier that separates one binding from others of the same type; BINARY retention
 * keeps it in class files but hides it from runtime reflection.
 */
package ai.dorvatia.actionfeed.core.network

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class AuthenticatedImageClient
