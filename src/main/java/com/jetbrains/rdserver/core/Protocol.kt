package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.Protocol

/** The protocol to the client of this session. */
fun ClientAppSession.getProtocol(): Protocol = protocol
