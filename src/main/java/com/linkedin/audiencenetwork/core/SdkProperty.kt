/*
 * Qualifier that tells apart SDK settings sharing a type, such as Strings.
 */
package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SdkProperty(val value: String)
