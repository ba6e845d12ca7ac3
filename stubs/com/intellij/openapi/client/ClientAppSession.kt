// Stand-in for the IDE host's client session: whether the client controls the host, and the protocol to it.
package com.intellij.openapi.client

import com.jetbrains.rd.framework.Protocol

class ClientAppSession(val isController: Boolean, val protocol: Protocol)
