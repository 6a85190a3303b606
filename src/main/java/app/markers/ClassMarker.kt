/*
 * Declares a marker annotation for classes that is kept in compiled output but cannot be seen
 * through reflection.
 */
package app.markers

import kotlin.annotation.AnnotationRetention.BINARY
import kotlin.annotation.AnnotationTarget.CLASS

@Target(CLASS)
@Retention(BINARY)
annotation class ClassMarker
