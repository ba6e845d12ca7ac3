// Stand-in for the reactive framework's protocol: the connection to one client, known by name.
package com.jetbrains.rd.framework

class Protocol(val name: String)
