/*
 * Holds the connection status as observable LiveData, starting at DISCONNECTED.
 */
package com.bellelor.supercats.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainViewModel: ViewModel() {
    val status: MutableLiveData<Status> = MutableLiveData(Status.DISCONNECTED)
}
