/*
 * Abstract parent that gives services LifecycleService's lifecycle-owner support.
 */
package com.bellelor.supercats.services

import androidx.lifecycle.LifecycleService

abstract class BaseService: LifecycleService()
