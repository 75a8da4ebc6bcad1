/*
 * By that order, a WARN logger passes ERROR and WARN but drops INFO and DEBUG.
 */
package com.linkedin.audiencenetwork.core.logging

/**
 * Logcat levels from the most severe on: a logger passes a message whose level is declared at or
 * before its own, so the order of declaration matters.
 */
enum class LogcatLoggingLevel {
    DISABLED,
    ERROR,
    WARN,
    INFO,
    DEBUG
}
