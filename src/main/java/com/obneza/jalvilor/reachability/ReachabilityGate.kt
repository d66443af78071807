package com.obneza.jalvilor.reachability

import java.net.NetworkInterface
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/*
  Does the host see a network software interface that is up
  and has an IP address other than loopback.
*/
class ReachabilityGate() {

    // Return up/down
    fun hasInternet() = anyInterfaceUp()

    // Return a Flow of Boolean events to signal up/down
    // connectivity event
    fun changes(): Flow<Boolean> = callbackFlow {
        // The current state is sent first, so a collector learns the status without waiting for a
        // change.
        var last = anyInterfaceUp()
        trySend(last)
        val thread = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // Polls every five seconds, so a change may be reported up to that late.
                    Thread.sleep(5000)
                    val now = anyInterfaceUp()
                    // Only transitions are sent, never repeats of the same state.
                    if (now != last) {
                        last = now
                        trySend(now)
                    }
                }
            } catch (_: InterruptedException) { }
        }.apply { isDaemon = true; start() }
        // Cancelling the collector interrupts the poller, which wakes it from sleep and ends the
        // loop; without this the daemon thread keeps polling.
        awaitClose { thread.interrupt() }
    }

    // Return up/down, reporting false if the interfaces cannot be read
    private fun anyInterfaceUp() = try {
        // A null enumeration or a read error is caught below and counts as down.
        NetworkInterface.getNetworkInterfaces().asSequence().any { iface ->
            iface.isUp && !iface.isLoopback &&
                    iface.inetAddresses.asSequence().any { !it.isLoopbackAddress }
        }
    } catch (_: Exception) { false }
}
