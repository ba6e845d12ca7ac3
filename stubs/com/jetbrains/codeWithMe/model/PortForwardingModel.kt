// Stand-in for the client protocol's port-forwarding model: one for each protocol, with the signal
// that asks the client to open a URL in its browser.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Signal

class PortForwardingModel {
  val openUrlInBrowser = Signal<String>()
}

private val models = HashMap<Protocol, PortForwardingModel>()

fun getPortForwardingModel(protocol: Protocol): PortForwardingModel = models.getOrPut(protocol) { PortForwardingModel() }
