/*
 * Holds the reactive state behind one row of the port-forwarding table and builds that row's
 * controls. When a ForwardedPort is present, reset copies its target port, name and description
 * into properties, and edits to the name and description are written back to the port's
 * presentation. asLineInTable builds every cell and returns them in the order of the requested
 * columns. createLocalPortWithUrl swaps the local-port cell between an editable box, a link and an
 * error label as the status, the port or the read-only flag changes. Validators check port text
 * against the configured range and against ports already forwarded for the controller session, and
 * their results drive hasError.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.getApplication
import com.jetbrains.codeWithMe.model.getPortForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty

import javax.swing.Icon

import org.jetbrains.annotations.Nls

/**
 * Subclasses decide whether the local or the remote property is the target and which is the
 * counterpart, and they place the cells. The constructor lifetime bounds the init subscription and
 * the name and description write-back handlers.
 */
abstract class ForwardedPortUiData(val lifetime: Lifetime, forwardedPort: ForwardedPort? = null) {
  companion object {
    // XOR masks applied per character while unpacking the string tables
    private val stringXorKeys: IntArray = intArrayOf(74, 119, 85, 17, 7, 95, 61)
    private val bundleKeyXorKeys: IntArray = intArrayOf(12, 59, 48, 82, 83, 121, 74)

    // Byte substitution tables used when decoding a single table entry
    private val stringKeyTable: IntArray = intArrayOf(
      186, 255, 8, 65, 14, 179, 134, 151, 196, 199, 79, 105, 99, 232, 165, 238,
      24, 188, 225, 111, 37, 201, 110, 15, 58, 66, 89, 103, 247, 217, 115, 173,
      48, 160, 5, 84, 25, 183, 42, 208, 32, 187, 169, 149, 221, 19, 212, 72,
      206, 11, 96, 139, 81, 20, 40, 16, 161, 62, 57, 240, 215, 76, 114, 18,
      109, 228, 64, 75, 86, 70, 27, 2, 223, 153, 10, 142, 198, 178, 138, 146,
      242, 220, 4, 122, 162, 222, 121, 248, 156, 249, 3, 117, 171, 236, 209, 44,
      245, 234, 35, 82, 166, 144, 175, 251, 1, 150, 147, 231, 159, 214, 26, 211,
      29, 38, 200, 216, 140, 213, 31, 205, 43, 95, 51, 237, 170, 210, 104, 9,
      97, 195, 252, 239, 49, 154, 241, 67, 13, 87, 218, 124, 137, 136, 80, 133,
      71, 41, 55, 197, 192, 230, 106, 83, 250, 164, 28, 120, 189, 226, 73, 172,
      92, 123, 177, 102, 185, 94, 191, 127, 148, 23, 0, 63, 74, 204, 125, 244,
      194, 143, 98, 21, 180, 101, 243, 53, 116, 219, 176, 119, 131, 233, 108, 60,
      157, 54, 167, 34, 246, 254, 39, 77, 61, 129, 7, 128, 126, 30, 130, 235,
      36, 158, 59, 112, 168, 107, 135, 207, 118, 100, 47, 190, 69, 85, 253, 224,
      22, 91, 56, 141, 203, 33, 93, 50, 132, 163, 45, 184, 155, 113, 6, 12,
      193, 52, 152, 182, 90, 227, 202, 174, 229, 68, 46, 181, 17, 78, 88, 145)

    private val bundleKeyTable: IntArray = intArrayOf(
      240, 131, 194, 134, 72, 245, 23, 60, 158, 210, 197, 193, 155, 91, 113, 38,
      241, 207, 14, 9, 150, 151, 190, 25, 216, 22, 161, 211, 94, 234, 153, 5,
      140, 199, 49, 163, 230, 117, 74, 143, 251, 183, 236, 225, 164, 116, 66, 88,
      8, 243, 98, 15, 118, 124, 253, 30, 28, 221, 37, 55, 189, 47, 239, 178,
      27, 24, 249, 69, 79, 229, 232, 136, 228, 138, 1, 195, 238, 34, 226, 206,
      248, 135, 46, 220, 202, 48, 75, 96, 200, 84, 122, 175, 170, 159, 130, 203,
      165, 112, 247, 157, 244, 70, 162, 33, 167, 176, 56, 185, 10, 17, 77, 16,
      250, 235, 222, 160, 169, 171, 90, 212, 67, 42, 198, 141, 133, 142, 111, 102,
      119, 105, 53, 231, 233, 172, 227, 73, 50, 89, 125, 36, 187, 254, 184, 214,
      92, 121, 104, 146, 101, 180, 13, 19, 86, 196, 35, 137, 219, 82, 188, 218,
      128, 41, 12, 31, 29, 139, 109, 177, 59, 217, 144, 173, 83, 192, 26, 107,
      132, 255, 174, 85, 215, 223, 120, 115, 80, 21, 204, 95, 108, 51, 44, 32,
      110, 252, 148, 224, 127, 147, 43, 145, 103, 76, 39, 152, 45, 61, 71, 54,
      57, 129, 78, 191, 213, 93, 40, 97, 68, 87, 205, 242, 63, 149, 154, 168,
      2, 11, 106, 6, 100, 81, 179, 0, 208, 237, 201, 65, 4, 123, 246, 3,
      156, 166, 99, 20, 52, 126, 182, 18, 209, 7, 58, 181, 62, 114, 64, 186)

    /**
     * The second unpack call starts at the index returned by the first, so both runs of chunks
     * land one after another in the same 40-slot array.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(40).also {
      val next = unpackStrings("", 8, 2, stringXorKeys, it, 0)
      unpackStrings("", 12, 96, stringXorKeys, it, next)
    }
    /**
     * Per-slot cache filled by decode; a slot stays null until its first lookup.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(40)

    /**
     * Three bundle-key slots, filled by a single unpack run.
     */
    private val encodedBundleKeys: Array<String?> = arrayOfNulls<String>(3).also {
      unpackStrings("", 59, 94, bundleKeyXorKeys, it, 0)
    }
    private val decodedBundleKeys: Array<String?> = arrayOfNulls(3)

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    /**
     * errorIcon is the starting value in updatePortStatus and is kept whenever a Success status
     * arrives without a forwarded port.
     */
    private val errorIcon: Icon = AllIcons.General.BalloonError
    /**
     * Shown on success only when the port's presentation supplies no icon of its own.
     */
    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

    /** Splits [blob] into length-prefixed chunks, unmasks each one and stores it into [target] starting at [start]. */
    private fun unpackStrings(blob: String, firstLength: Int, mask: Int, xorKeys: IntArray, target: Array<String?>, start: Int): Int {
      // The blob holds chunks back to back, and every chunk after the first is preceded by one
      // character whose code is its length. firstLength gives the length of the first chunk, which
      // has no prefix.
      var index = start
      // Starting at -1 means the increment at the top of the loop lands on 0 for the first chunk
      // and steps over the length character for every later chunk.
      var position = -1
      var length = firstLength
      do {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // i % 7 cycles through the seven keys, so characters 0, 7 and 14 of a chunk share the
          // first key, and character 9 uses the third.
          chars[i] = (chars[i].code xor (mask xor xorKeys[i % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        position += length
        if (position < blob.length) {
          // The character right after a chunk is read as the length of the next one; the loop
          // stops once position reaches the end of the blob.
          length = blob[position].code
        }
      } while (position < blob.length)
      // Returns the first unused slot so that a following call can continue filling the same
      // array.
      return index
    }

    /** Decodes the table entry at [slot] once and caches the result. */
    private fun decode(encoded: Array<String?>, decoded: Array<String?>, keyTable: IntArray, slot: Int, key: Int): String {
      // The cache makes repeated lookups of the same slot free and always returns the same
      // interned instance.
      decoded[slot]?.let { return it }
      val chars = encoded[slot]!!.toCharArray()
      // The undecoded first character, masked to 0..255, selects the offset. This is read before
      // the loop overwrites chars[0].
      val offset = keyTable[chars[0].code and 0xFF]
      // The low byte of the key, minus the offset, seeds the key for even positions. Negative
      // values wrap into 0..255; for example, 10 - 30 = -20 becomes 236.
      var evenKey = (key and 0xFF) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      // The second byte of the key, minus the same offset and wrapped the same way, seeds the key
      // for odd positions.
      var oddKey = ((key and 0xFFFF) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key rotates right by 3 within 8 bits and is then XORed with the decoded character,
          // so each character's key depends on the previous decoded character of the same parity.
          // For example, a key of 1 rotates to 32 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xFF
        }
        else {
          // Odd positions keep a separate running key, updated by the same rotate-and-XOR rule.
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xFF
        }
      }
      return String(chars).intern().also { decoded[slot] = it }
    }

    /**
     * The caller's seed is XORed into both the slot and the key, and the slot is masked to 16
     * bits. A combination must land inside the 40-entry table, or the array access throws.
     */
    private fun decodeString(index: Int, key: Int, seed: Int): String =
      decode(encodedStrings, decodedStrings, stringKeyTable, (index xor seed xor 0xFFFFAC99.toInt()) and 0xFFFF, key xor seed)

    /**
     * Works the same way as decodeString, but uses its own constant, tables and three-entry
     * arrays.
     */
    private fun decodeBundleKey(index: Int, key: Int, seed: Int): String =
      decode(encodedBundleKeys, decodedBundleKeys, bundleKeyTable, (index xor seed xor 0x7E1E) and 0xFFFF, key xor seed)

    /**
     * Resolves a bundle key, then looks up its localized text. The error branch of
     * updatePortStatus and its starting defaults both use this text.
     */
    private fun getErrorTooltipMessage(): String {
      return SplitBackendBundle.message(
        decodeBundleKey(-1148828550 - (-231 and 0xFFFF), 1148828550 + (-12322 and 0xFFFF), 88423637793663L.toInt()))
    }

    private fun getForwardedStateTooltipMessage(): String {
      return SplitBackendBundle.message(
        decodeBundleKey(1764071130 + (-573 and 0xFFFF), 1764202200 - (-22065 and 0xFFFF), 91213984623234L.toInt()))
    }

    private fun getReadOnlyTooltipText(): String {
      return SplitBackendBundle.message(
        decodeBundleKey(2139324540 + (-30 and 0xFFFF), 2139455610 - (-7904 and 0xFFFF), 63370086907458L.toInt()))
    }

    /**
     * Used by both validators, advisePortValueUpdate and getValidPortNumberOrNull, so every port
     * check shares one range.
     */
    private fun isPortNumberValid(port: Int): Boolean {
      return port in PortForwardingConfiguration.getValidPortsRange()
    }
  }

  /**
   * On a change away from a non-null port, init calls reset. createLocalPortWithUrl also redraws
   * the local-port cell on every change.
   */
  val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)

  /**
   * Its status drives the local-port cell and reset. Its icon feeds the status column.
   */
  val statusProperty: PortForwardingStatusProperty = PortForwardingStatusProperty()

  /**
   * Kept as text so partial or invalid input typed into the remote box can be held and validated.
   */
  internal val remotePortValueProperty: Property<String> = Property("")

  /**
   * Bound to the local box while the status is Pending. For exposed ports it is overwritten with
   * the exposed URL.
   */
  @Nls
  internal val localPortValueProperty: Property<String> = Property("")

  /** Represents the name of the forwarded port */
  val nameProperty: IProperty<String> = Property("")

  /** If true, forwarding is not interactive, i.e. its name cannot be edited */
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)

  /**
   * Mirrored into presentation.description by updateDescriptionProperty while a port is set.
   */
  val descriptionProperty: IProperty<@Nls String> = Property("")

  // Each reset ends the name and description handlers of the one before
  private val nameLifetimes = SequentialLifetimes(lifetime)
  private val descriptionLifetimes = SequentialLifetimes(lifetime)

  /**
   * Flows into the status icon's tooltip in asLineInTable. The status, read-only and error paths
   * all overwrite it.
   */
  val tooltipProperty: Property<@Nls String> = Property("")

  /**
   * The remote box and each local box write to this one flag, so the most recent validation result
   * from either of them decides it.
   */
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)
  val hasError: IOptPropertyView<Boolean>
    get() = myHasError

  /**
   * Subclasses return one of remotePortValueProperty or localPortValueProperty. reset writes the
   * port's target number into the target, and an Assigned state writes the socket port into the
   * counterpart.
   */
  abstract fun getTargetPortValueProperty(): IProperty<String>
  abstract fun getCounterpartPortValueProperty(): IProperty<String>

  abstract fun getPortToForwardOrNull(): Int?
  abstract fun getPreferedServerSocketPortNumberOrNull(): Int?

  @get:Nls
  abstract val name: String

  @get:Nls
  abstract val targetPortPrefix: String

  @get:Nls
  abstract val counterpartPortPrefix: String

  abstract val isReadOnly: Boolean

  /**
   * Called last by reset, after the shared properties have been refreshed from the same port.
   */
  abstract fun onReset(forwardedPort: ForwardedPort)

  /**
   * Does nothing when no port is set. Otherwise it refreshes the target port, then the name and
   * description (each re-subscribing its write-back handler), then runs the subclass hook.
   */
  fun reset() {
    val forwardedPort = forwardedPortProperty.value ?: return
    updateTargetPortValueProperty(forwardedPort)
    updateNameProperty(forwardedPort)
    updateDescriptionProperty(forwardedPort)
    onReset(forwardedPort)
  }

  init {
    // adviseWithPrev gives no previous value on its first call, so this skips the initial
    // notification. reset runs only when the port changes away from a non-null one; a change from
    // null is left to the status handler in createLocalPortWithUrl.
    forwardedPortProperty.adviseWithPrev(lifetime) { previous, _ ->
      if (previous.asNullable != null) {
        reset()
      }
    }
  }

  /**
   * Builds every cell on each call, even for columns not requested. A null column set yields an
   * empty list; otherwise cells follow the set's iteration order, and the when covers every enum
   * value.
   */
  fun asLineInTable(lifetime: Lifetime, uiColumns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    val iconColumn = icon(lifetime, statusProperty.icon)
    tooltipProperty.flowInto(lifetime, iconColumn.tooltip)

    val nameTextBox = textBox(nameProperty, lifetime)

    // The prefix is lowercased and its first letter is titlecased, so "LOCAL PORT" becomes "Local
    // port". The counterpart prefix below stays fully lowercase.
    val targetPortTextColumn = richText(targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }
                                          .toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))

    val counterpartPortTextColumn = richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(
      BeMarginsBuilder.margin(20, 0, 20, 0))

    val arrowTextColumn = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))

    // The remote box is built first because the local cell's handlers disable it on success,
    // read-only and exposure.
    val remotePortCell = createRemotePortTextBox(lifetime, remotePortValueProperty)
    val localPortCell = createLocalPortWithUrl(lifetime, remotePortCell, nameTextBox)

    // Subclasses choose which of the two built cells fills the target column and which fills the
    // counterpart column.
    val targetPortValueColumn = getTargetPortControl(localPortCell, remotePortCell)

    val counterpartPortValueColumn = getCounterpartPortControl(localPortCell, remotePortCell)

    return uiColumns?.map { column ->
      when (column) {
        PortForwardingBackendControlCenterColumns.STATUS -> iconColumn
        PortForwardingBackendControlCenterColumns.NAME -> nameTextBox
        PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortTextColumn
        PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortValueColumn
        PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrowTextColumn
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortTextColumn
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortValueColumn
      }
    } ?: emptyList()
  }

  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  /**
   * Maps a socket state to a row status. Setting the status triggers the handler in
   * createLocalPortWithUrl, which resets the row and redraws the local-port cell.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val status = when (newState) {
      is ServerSocketPortState.Assigned -> {
        // Only an assigned socket knows its port. For example, Assigned with port 8081 writes
        // "8081" into the counterpart before the status becomes Success.
        getCounterpartPortValueProperty().set(newState.port.toString())
        PortForwardingStatus.Success
      }
      is ServerSocketPortState.NotAssigned -> {
        PortForwardingStatus.Pending
      }
      is ServerSocketPortState.FailedToAssign -> {
        // Keeps the failure reason in the status. The error branch of updatePortStatus still shows
        // only the generic error message.
        PortForwardingStatus.Error(newState.reason)
      }
    }
    statusProperty.status.set(status)
  }

  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    getTargetPortValueProperty().set(forwardedPort.getTargetPortNumber().toString())
  }

  private fun updateNameProperty(forwardedPort: ForwardedPort) {
    // A missing presentation name becomes an empty string so the text box always has a value.
    nameProperty.set(forwardedPort.presentation.name ?: "")
    // nameLifetimes.next() ends the previous handler, so name edits reach only the current port's
    // presentation and not a port that was replaced earlier.
    nameProperty.advise(lifetime = nameLifetimes.next()) { name ->
      forwardedPort.presentation.name = name
    }
  }

  private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
    descriptionProperty.set(forwardedPort.presentation.description ?: "")
    // Same pattern as the name: the previous port's description handler is terminated before the
    // new one is attached.
    descriptionProperty.advise(lifetime = descriptionLifetimes.next()) { description ->
      forwardedPort.presentation.description = description
    }
  }

  /**
   * Mirrors the source into the target only when the text parses and is in range; anything else
   * clears the target. For example, "abc" gives "", while "080" parses to 80 and is copied
   * unchanged as "080".
   */
  protected fun advisePortValueUpdate(lifetime: Lifetime, sourcePortProperty: IProperty<String>, portToUpdateProperty: IProperty<String>) {
    sourcePortProperty.advise(lifetime = lifetime) { port ->
      val portNumber = port.toIntOrNull()
      portToUpdateProperty.set(if (portNumber != null && isPortNumberValid(portNumber)) port else "")
    }
  }

  /**
   * Returns the parsed number only when it is in range, and null for non-numeric or out-of-range
   * text. The debug messages sit inside lambdas, so their text is decoded only when debug logging
   * is enabled.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val seed = 56366298799584L.toInt()
    val portNumber = portString.toIntOrNull()
    logger.debug { decodeString(851955000 + 25658, -851955000 - (-22518 and 0xFFFF), seed) + portNumber }

    if (portNumber == null) {
      logger.debug { decodeString(851955000 + 25661, 851955000 + 25580, seed) + portString }
      return null
    }

    val isValid = isPortNumberValid(portNumber)
    logger.debug {
      decodeString(851955000 + 25660, -851955000 - 22467, seed) + portString +
      decodeString(851955000 + 25663, -851955000 - 28234, seed) + isValid
    }
    if (!isValid) return null

    logger.debug { decodeString(851955000 + 25662, 851955000 + 26566, seed) + portNumber }
    return portNumber
  }

  private fun createLocalUrlLink(
    lifetime: Lifetime,
    forwardedPort: ForwardedPort,
    localPortValue: String,
    remotePortValue: String,
  ): BeLink {
    // In both branches the link text is the local port value. A per-client reversed port asks the
    // client to open the URL; any other port gets a link whose target is built from the remote
    // port.
    return if (forwardedPort.configuration.isPerClientReversedForwardedPort()) {
      createReversePortLocalUrlLink(lifetime = lifetime, localPortValue = localPortValue)
    } else {
      createDirectPortLocalUrlLink(lifetime = lifetime, localPortValue = localPortValue, remotePortValue = remotePortValue)
    }
  }

  private fun createDirectPortLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String): BeLink {
    // Builds the target from a decoded prefix followed by the remote port value.
    return link(localPortValue,
                lifetime,
                decodeString(472114140 - 14223, 472114140 - 5114, 115422478991556L.toInt()) + remotePortValue)
  }

  private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String): BeLink {
    return link(localPortValue,
                lifetime) {
      // Fires openUrlInBrowser on the controller session's port-forwarding model, so the client
      // opens a URL built from the local port value.
      getPortForwardingModel(getControllerSession(getApplication()).getProtocol())
        .openUrlInBrowser.fire(decodeString(-1935117480 - 29119, 1935117480 + 27025, 101157004881179L.toInt()) + localPortValue)
    }
  }

  private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox {
    // Attaches the remote validator and publishes each validation result to hasError.
    return textBox(portProperty, lifetime = lifetime).withValidationRule(lifetime, getRemotePortTextBoxValidator()).also { remotePortTextBox ->
      remotePortTextBox.validationResult.advise(lifetime) { result ->
        myHasError.set(result.state != ValidationStates.validationPassed)
      }
    }
  }

  protected fun createLocalPortWithUrl(lifetime: Lifetime, remotePortValueTextBox: BeTextBox, nameTextBox: BeTextBox): BeGrid =
    horizontalGrid {}.also { localPortWithUrlGrid ->
      statusProperty.status.advise(lifetime) { status ->
        reset()
        updatePortStatus(status, remotePortValueTextBox, localPortWithUrlGrid)
      }

      forwardedPortProperty.advise(lifetime) { forwardedPort ->
        if (forwardedPort != null && forwardedPort.configuration.isExposedPort()) {
          updateRowAsExposed(forwardedPort.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, localPortWithUrlGrid)
        }
        else {
          updatePortStatus(statusProperty.status.value, remotePortValueTextBox, localPortWithUrlGrid)
        }
      }

      // Each time the flag becomes true, the read-only layout replaces whatever the status or port
      // handlers last drew.
      isReadOnlyProperty.whenTrue(lifetime) {
        updateRowAsReadonly(remotePortValueTextBox, localPortWithUrlGrid, nameTextBox)
      }
    }

  /**
   * Two kinds of failure are reported: non-numeric text gets a plain message, and out-of-range
   * text gets a message that includes the number and the valid range.
   */
  protected fun validatePortString(portString: String): ValidationCheckResult {
    val seed = 92158446856297L.toInt()
    val portNumber = portString.toIntOrNull()

    if(portNumber == null)
      return ValidationCheckResult(
        message = SplitBackendBundle.message(decodeString(-1333637250 + (-2714 and 0xFFFF), 1333637250 - (-4655 and 0xFFFF), seed)),
        states = ValidationStates.validationError)

    return if (!isPortNumberValid(portNumber))
      ValidationCheckResult(
          message = PlatformSplitBundle.message(decodeString(-1333637250 + (-2713 and 0xFFFF), -1333637250 + (-4395 and 0xFFFF), seed),
                                                portNumber, PortForwardingConfiguration.getValidPortsRange().toString()),
          states = ValidationStates.validationError)
    else
      ValidationCheckResult(states = ValidationStates.validationPassed)
  }

  /**
   * Open so subclasses can replace it. After the blank exemption, the text must pass the shared
   * range check and must not match a port already forwarded on the frontend side.
   */
  open fun getLocalPortTextBoxValidator(): (String) -> ValidationCheckResult = fun(portString: String): ValidationCheckResult {
    val seed = 117251152758290L.toInt()
    if (portString.isBlank()) {
      // A blank port string passes validation
      return ValidationCheckResult(states = ValidationStates.validationPassed)
    }

    val validationResult = validatePortString(portString)
    if (validationResult.states != ValidationStates.validationPassed) return validationResult

    val portNumber = portString.toIntOrNull() ?: return ValidationCheckResult(
      message = SplitBackendBundle.message(decodeString(1454483790 - (-16732 and 0xFFFF), 1454483790 - (-18217 and 0xFFFF), seed)),
      states = ValidationStates.validationError)

    if (isFrontendPortAlreadyForwarded(portNumber)) return ValidationCheckResult(
      message = SplitBackendBundle.message(decodeString(1454483790 - (-16731 and 0xFFFF), -1454483790 + (-17166 and 0xFFFF), seed)),
      states = ValidationStates.validationError)

    return ValidationCheckResult(states = ValidationStates.validationPassed)
  }

  /**
   * There is no blank exemption here, so an empty remote port fails as non-numeric. toInt cannot
   * throw at this point because validatePortString has already confirmed the text parses.
   */
  open fun getRemotePortTextBoxValidator(): (String) -> ValidationCheckResult = fun(portString: String): ValidationCheckResult {
    val seed = 103794848636378L.toInt()
    val validationResult = validatePortString(portString)
    if (validationResult.states != ValidationStates.validationPassed) return validationResult

    return if (isBackendPortAlreadyForwarded(portString.toInt())) ValidationCheckResult(
      message = SplitBackendBundle.message(decodeString(1626054420 - (-4684 and 0xFFFF), -1626054420 + (-15600 and 0xFFFF), seed)),
      states = ValidationStates.validationError
    )
    else ValidationCheckResult(states = ValidationStates.validationPassed)
  }

  /**
   * Any forwarded port of the controller session that the filter matches for this number counts as
   * already forwarded on the backend.
   */
  private fun isBackendPortAlreadyForwarded(port: Int): Boolean =
    !ForwardedPortsFilter.filterBackendForwardedPorts(
      PerClientPortForwardingManager.getInstance(getControllerSession(getApplication())).ports, port).isEmpty()

  /**
   * Frontend counterpart of the backend check, run by the local-port validator on the same
   * session's port list.
   */
  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean =
    !ForwardedPortsFilter.filterFrontendForwardedPorts(
      PerClientPortForwardingManager.getInstance(getControllerSession(getApplication())).ports, port).isEmpty()

  private fun updatePortStatus(status: PortForwardingStatus, remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid) {
    // The error icon and tooltip are starting defaults. They remain when a Success status arrives
    // without a forwarded port.
    var icon: Icon = errorIcon
    var tooltip: @Nls String = getErrorTooltipMessage()

    val forwardedPort: ForwardedPort? = forwardedPortProperty.value
    val localPortValue: String = localPortValueProperty.value
    val remotePortValue: String = remotePortValueProperty.value

    when (status) {
      is PortForwardingStatus.Success -> {
        // Once forwarding succeeds, the remote port can no longer be edited.
        remotePortValueTextBox.enabled.set(false)

        if (forwardedPort != null) {
          localPortWithUrlGrid.setElement(
            createLocalUrlLink(lifetime, forwardedPort, localPortValue, remotePortValue)
          )

          // Presentation-supplied icon and tooltip take precedence over the generic success ones.
          icon = forwardedPort.presentation.icon ?: forwardedIcon
          tooltip = forwardedPort.presentation.tooltip ?: getForwardedStateTooltipMessage()
        }
        tooltipProperty.set(tooltip)
        statusProperty.icon.set(icon)
      }
      is PortForwardingStatus.Pending -> {
        icon = status.defaultIcon
        tooltip = status.getMessage(forwardedPort)

        // Pending shows an editable local-port box. Its validation results feed hasError just as
        // the remote box's do.
        localPortWithUrlGrid.setElement(textBox(localPortValueProperty, lifetime).withValidationRule(
          lifetime,
          getLocalPortTextBoxValidator()
        ).also { newLocalPortTextBox ->
          newLocalPortTextBox.validationResult.advise(lifetime) { result ->
            myHasError.set(result.state != ValidationStates.validationPassed)
          }
        })

        tooltipProperty.set(tooltip)
        statusProperty.icon.set(icon)
      }
      is PortForwardingStatus.Error -> {
        icon = errorIcon
        tooltip = getErrorTooltipMessage()

        // The label shows the generic error message, not the failure reason carried by the status.
        localPortWithUrlGrid.setElement(label(getErrorTooltipMessage()))

        tooltipProperty.set(tooltip)
        statusProperty.icon.set(icon)
      }
    }
  }

  private fun updateRowAsReadonly(
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid,
    nameTextBox: BeTextBox,
  ) {
    // The read-only tooltip replaces any status tooltip set before it.
    tooltipProperty.set(getReadOnlyTooltipText())
    val forwardedPort: ForwardedPort? = forwardedPortProperty.value

    if (forwardedPort != null) {
      localPortWithUrlGrid.setElement(
        createLocalUrlLink(lifetime, forwardedPort, localPortValueProperty.value, remotePortValueProperty.value)
      )
    }

    // Disables the remote box, the local cell and the name box, so no field in the row stays
    // editable.
    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  private fun updateRowAsExposed(
    portConfiguration: PortConfiguration.UrlExposure,
    remotePortValueTextBox: BeTextBox,
    localPortUrlGrid: BeGrid,
  ) {
    // The local property holds the URL instead of a port number, and the link uses the URL as both
    // its text and its target.
    localPortValueProperty.set(portConfiguration.exposedUrl)
    localPortUrlGrid.setElement(
      link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl)
    )

    // The name box stays enabled here, unlike in the read-only layout.
    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }
}
