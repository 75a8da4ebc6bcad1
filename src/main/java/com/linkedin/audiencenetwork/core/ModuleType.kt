/*
 * Qualifier that tells apart per-module bindings, such as the core Logger.
 */
package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleType(val value: String)
