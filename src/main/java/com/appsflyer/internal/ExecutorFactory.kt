/*
 * Builds executors: one pool shared through a lazily created value, plus factories that return a
 * new pool or scheduler on each call.
 */
package com.appsflyer.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

// Shared executor, created on first access
private val monetizationNetworkExecutor = lazy { newConfigurableThreadPool() }

fun newConfigurableThreadPool(): ExecutorService = ConfigurableThreadPool(
    1,
    4,
    30L,
    TimeUnit.SECONDS,
    SynchronousQueue()
).apply { allowCoreThreadTimeOut(true) }

/**
 * Every read returns the same pool, because the default synchronized lazy creates it once, on the
 * first read from any thread.
 */
val sharedExecutorService: ExecutorService get() = monetizationNetworkExecutor.value

fun newSingleThreadScheduler(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

fun newScheduledPool(): ScheduledExecutorService = Executors.newScheduledThreadPool(1)
