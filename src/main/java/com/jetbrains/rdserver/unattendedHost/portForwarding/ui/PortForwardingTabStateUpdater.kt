/*
 * Keeps a port forwarding tab's row lists in step with per-client port listener callbacks. Each
 * callback first drops ports that ForwardedPortUtil treats as non-user TCP ports. It then finds
 * the matching row through findForwardedPortUiDataForPort and writes the new value into that row's
 * properties. Added ports become rows built by ForwardPortUiDataFactory and bound to the updater's
 * lifetime. Log texts come from a companion table of masked strings that are decoded on first use
 * and cached.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData

import javax.swing.Icon

/**
 * Update [PortForwardingTabState] when [ForwardedPort]s are changed.
 */
class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState,
) : PerClientPortListener {
  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    // Add events that arrive while state.isSaving is set are dropped, so those ports get no row
    // from this listener.
    if (state.isSaving) {
      return
    }

    // A row matching by target port number means this event is a repeat, and returning here keeps
    // the list free of duplicate rows.
    findForwardedPortUiDataForPort(port)?.let {
      // Do nothing if the port is already added
      return
    }

    val newUiData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
    state.addForwardedPort(newUiData)
  }

  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val data = findForwardedPortUiDataForPort(port)
    // Removing a port with no matching row only logs and leaves the state unchanged.
    if (data == null) {
      logger.info(decodeString(-635515654, 635512689, 41660547253166L.toInt()))
      return
    }

    state.removeForwardedPort(data)
  }

  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val data = findForwardedPortUiDataForPort(port) ?: return
    // A null name is stored as an empty string, so the property never holds null; the same applies
    // to the description and tooltip handlers.
    data.nameProperty.set(newName.orEmpty())
  }

  override fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val data = findForwardedPortUiDataForPort(port) ?: return
    data.descriptionProperty.set(newDescription.orEmpty())
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    // A null new icon leaves the current icon in place instead of clearing it.
    if (newIcon == null) return
    val data = findForwardedPortUiDataForPort(port) ?: return
    data.statusProperty.icon.set(newIcon)
  }

  override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val data = findForwardedPortUiDataForPort(port) ?: return
    data.tooltipProperty.set(newTooltip.orEmpty())
  }

  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val data = findForwardedPortUiDataForPort(port)
    if (data == null) {
      logger.info(decodeString(-398368920, -398368070, 112751083081789L.toInt()))
      return
    }

    // The row is marked read-only, and its tooltip is replaced by the reason, or by an empty
    // string when no reason is given.
    data.isReadOnlyProperty.set(true)
    data.tooltipProperty.set(reason.orEmpty())
  }

  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val data = findForwardedPortUiDataForPort(port) ?: return
    // The exposed URL is shown in the row's local port value.
    data.localPortValueProperty.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val data = findForwardedPortUiDataForPort(port) ?: return
    // The row itself derives all state-dependent fields from the new socket state.
    data.updateStateDependentData(newState)
  }

  // Looks up the row data in the list that matches the kind of the port.
  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    // The reverse check runs first, so a configuration that passes both checks is looked up in
    // reverseForwardPorts.
    val uiData = when {
      isPerClientReversedForwardedPort(port.configuration) -> state.reverseForwardPorts
      isExposedPort(port.configuration) -> state.exposedPorts
      else -> state.directForwardPorts
    }.find {
      // A row matches on its attached port's target number or on its remote port text parsed as an
      // integer; text "8080" matches a port with targetPortNumber 8080, while non-numeric text
      // parses to null and never matches.
      it.forwardedPortProperty.value?.targetPortNumber == port.targetPortNumber ||
      it.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
    }

    // The lookup result is logged on every call, with null fields when no row is found.
    logger.info("${decodeString(-1296449006, 1296445649, 132060357971274L.toInt())}${uiData?.name}" +
                "${decodeString(-1296449005, -1296458035, 132060357971274L.toInt())}${uiData?.forwardedPortProperty?.value}")

    return uiData
  }

  companion object {
    /**
     * Seven keys, cycled by character position in unpackStrings, so the character at position 7
     * uses the same key as the one at position 0.
     */
    private val SEGMENT_KEYS = intArrayOf(126, 39, 9, 1, 13, 71, 111)

    /**
     * Indexed by the low byte of an entry's first character to get the shift that decodeString
     * subtracts from both starting keys.
     */
    private val SUBSTITUTION = intArrayOf(
      227, 39, 159, 125, 68, 78, 31, 25, 27, 30,
      133, 153, 129, 89, 248, 58, 93, 178, 148, 10,
      86, 185, 244, 9, 238, 154, 113, 251, 209, 200,
      228, 121, 53, 184, 179, 0, 40, 157, 255, 60,
      112, 33, 70, 120, 2, 8, 193, 218, 215, 35,
      85, 84, 32, 115, 87, 111, 77, 94, 237, 117,
      134, 29, 72, 75, 57, 235, 223, 131, 241, 91,
      155, 239, 150, 3, 15, 101, 213, 41, 4, 175,
      201, 147, 54, 14, 79, 56, 107, 143, 21, 222,
      83, 183, 127, 146, 105, 249, 219, 186, 102, 69,
      119, 225, 82, 47, 110, 188, 66, 67, 207, 243,
      182, 74, 240, 246, 187, 132, 231, 232, 208, 216,
      252, 95, 204, 199, 48, 174, 13, 176, 202, 224,
      11, 195, 20, 52, 73, 165, 88, 116, 234, 206,
      162, 230, 81, 181, 50, 108, 172, 97, 229, 16,
      161, 138, 24, 64, 12, 38, 71, 170, 98, 164,
      137, 55, 124, 226, 210, 109, 136, 160, 192, 141,
      212, 99, 92, 122, 123, 37, 6, 49, 62, 242,
      96, 145, 26, 173, 177, 211, 135, 197, 158, 203,
      198, 103, 151, 28, 245, 5, 194, 46, 254, 189,
      191, 168, 100, 130, 214, 149, 128, 236, 205, 23,
      167, 139, 17, 142, 171, 7, 19, 166, 1, 18,
      196, 51, 163, 144, 126, 247, 253, 156, 76, 44,
      233, 80, 140, 59, 114, 180, 221, 90, 36, 34,
      220, 106, 43, 65, 63, 217, 190, 61, 42, 169,
      118, 152, 22, 45, 250, 104,
    )

    /**
     * The second unpackStrings call starts at the index returned by the first, so the two calls
     * fill one 13-slot table in order.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(13).also { table ->
      val next = unpackStrings("", 8, 35, table, 0)
      unpackStrings("", 13, 66, table, next)
    }

    /**
     * Holds decoded results in the same slots as encodedStrings, so each entry is decoded at most
     * once.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(13)

    private val logger = Logger.getInstance(Companion::class.java)

    // Splits a packed literal into length-prefixed segments and unmasks each one into the table.
    private fun unpackStrings(packed: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = 0
      while (true) {
        // Only the first segment's length is passed in; each later length is read from the single
        // character just before that segment.
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (seed xor SEGMENT_KEYS[j % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        offset += length
        // The segment ends the loop once it reaches the end of the literal; otherwise the length
        // character is read and then skipped.
        if (offset >= packed.length) return index
        length = packed[offset].code
        offset++
      }
    }

    // Decodes an entry of the string table, caching the result.
    private fun decodeString(index: Int, key: Int, salt: Int): String {
      // The result is masked to 16 bits and is used as an index into the 13-entry tables.
      val slot = (index xor salt xor 0xf52) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = key xor salt
      // The key for even positions is the low byte of key xor salt minus the shift, wrapped into
      // 0..255; a low byte of 10 with a shift of 30 gives -20 + 256 = 236.
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      // The key for odd positions is built the same way from the second byte.
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          // The key is rotated right by 3 within 8 bits (1 becomes 32) and mixed with the
          // just-decoded character, so each position depends on earlier output and decoding must
          // run from the start.
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The decoded string is interned and cached, so later calls return at the cache check.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
