// Stand-in for the HMS SDK's tasks: complete when handed out, a task calls its listeners at once.
package com.huawei.hmf.tasks

class Task<T>(private val result: Result<T>) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>) = apply { result.onSuccess(listener::onSuccess) }

    fun addOnFailureListener(listener: OnFailureListener) = apply { result.onFailure { listener.onFailure(it as Exception) } }
}

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }
