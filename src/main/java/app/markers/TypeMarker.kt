/*
 * Declares a marker annotation for type usages that is kept in compiled output but cannot be seen
 * through reflection.
 */
package app.markers

import kotlin.annotation.AnnotationRetention.BINARY
import kotlin.annotation.AnnotationTarget.TYPE

@Target(TYPE)
@Retention(BINARY)
annotation class TypeMarker
