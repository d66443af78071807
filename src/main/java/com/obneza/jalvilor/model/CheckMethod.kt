package com.obneza.jalvilor.model

/** A network call may be performed with the HEAD or GET verb. */
enum class CheckMethod { HEAD, GET }
