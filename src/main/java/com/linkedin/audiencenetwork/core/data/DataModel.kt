package com.linkedin.audiencenetwork.core.data

/**
 * A model that the key-value store keeps as JSON.
 */
interface DataModel
