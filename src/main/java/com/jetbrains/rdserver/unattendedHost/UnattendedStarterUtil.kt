/*
 * Prepares and starts an unattended remote-development host from command-line arguments. premain
 * runs first: it decides whether to override the new-UI setting for this session, records that
 * choice in a shared flag and turns on unattended mode. start later applies initial settings,
 * stores the new-UI value if premain changed it, parses the port (-p) and listen address (-l)
 * options, records restart arguments, starts the host and prints its direct link. Every log and
 * argument string comes from a table unpacked once at load time and decoded on demand by
 * decryptString.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rdserver.ports.FixedPortSpec
import com.jetbrains.rdserver.ports.PortSpec
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import kotlin.io.path.exists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

internal object UnattendedStarterUtil {
  // Per-position masks used while unpacking the string table
  private val SEGMENT_MASK = intArrayOf(32, 59, 104, 111, 122, 95, 98)

  // Substitution table selected by the first character of an encoded string
  private val STRING_KEY_TABLE = intArrayOf(
    11, 218, 116, 61, 230, 126, 99, 79, 227, 41,
    140, 71, 78, 0, 182, 89, 38, 222, 70, 35,
    26, 52, 172, 159, 248, 134, 228, 238, 105, 177,
    226, 244, 202, 200, 62, 206, 135, 175, 139, 181,
    231, 13, 114, 233, 169, 171, 234, 19, 194, 45,
    98, 115, 127, 31, 179, 195, 236, 111, 237, 209,
    197, 163, 147, 3, 47, 87, 37, 156, 136, 152,
    151, 138, 189, 183, 59, 166, 191, 63, 243, 81,
    82, 55, 42, 247, 94, 122, 73, 133, 211, 40,
    75, 113, 220, 66, 213, 12, 240, 123, 30, 229,
    15, 54, 219, 137, 144, 91, 6, 117, 108, 97,
    180, 39, 33, 10, 76, 88, 22, 103, 205, 68,
    167, 25, 92, 149, 214, 224, 67, 5, 201, 77,
    90, 7, 100, 132, 9, 118, 102, 188, 49, 4,
    46, 80, 153, 253, 158, 28, 148, 131, 196, 193,
    207, 93, 221, 85, 252, 208, 14, 165, 210, 65,
    44, 239, 43, 2, 212, 216, 142, 215, 16, 254,
    107, 24, 74, 190, 18, 204, 146, 245, 119, 20,
    235, 53, 1, 157, 168, 150, 199, 58, 249, 72,
    104, 251, 161, 64, 50, 121, 174, 106, 164, 186,
    36, 69, 95, 143, 109, 57, 242, 155, 86, 60,
    232, 184, 48, 217, 83, 17, 145, 250, 120, 246,
    84, 223, 101, 255, 154, 128, 185, 192, 173, 8,
    110, 141, 130, 241, 124, 225, 160, 162, 56, 198,
    187, 51, 129, 170, 34, 112, 23, 125, 178, 29,
    203, 21, 27, 96, 176, 32
  )

  /**
   * Holds the packed table entries, one per slot, filled by the init block; decryptString reads a
   * slot here the first time it is asked for it.
   */
  private val encryptedStrings = arrayOfNulls<String>(29)
  /**
   * Lazy cache of decoded entries, indexed the same as encryptedStrings, so each slot is decoded
   * at most once and later calls return the stored string.
   */
  private val decryptedStrings = arrayOfNulls<String>(29)

  init {
    // Unpacks the encoded string table from two packed segments
    var count = 0
    var packed = ""
    var packedLength = packed.length
    var segmentLength = 25
    var index = -1
    var segmentKey = 114
    var lastSegment = false
    // Each pass XORs one segment with segmentKey combined with a mask that repeats every 7
    // positions, then reads the character after the segment as the next segment's length. When the
    // first packed string runs out, a second one with its own key and starting length is
    // processed, and the loop ends once that is exhausted.
    while (true) {
      index++
      val chars = packed.substring(index, index + segmentLength).toCharArray()
      var pos = 0
      do {
        chars[pos] = (chars[pos].code xor (segmentKey xor SEGMENT_MASK[pos % 7])).toChar()
        pos++
      }
      while (pos < chars.size)
      encryptedStrings[count++] = String(chars).intern()
      index += segmentLength
      if (index < packedLength) {
        segmentLength = packed[index].code
        continue
      }
      if (lastSegment) {
        break
      }
      packed = ""
      packedLength = packed.length
      segmentLength = 4
      index = -1
      segmentKey = 49
      lastSegment = true
    }
  }

  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

  /**
   * Set only by premain and read by start, so premain must run before start for a changed new-UI
   * choice to be stored.
   */
  private var needsToStoreNewUiInStart = false

  internal fun premain() {
    val stringKey = 10134523434012L
    // The option value is read through a reflective call, and toBooleanWithNumerics turns it into
    // true, false or null; null means no explicit override.
    val newUiArguments = ReflectiveCalls.packArguments(decryptString(-1599401292, -1599384935, stringKey.toInt()))
    val newUiGetter = ReflectiveCalls.findMethod(6285190053580025110L, stringKey)
    val newUiOption = try {
      newUiGetter.invoke(null, *newUiArguments) as String?
    }
    catch (e: InvocationTargetException) {
      // Rethrows the exception the invoked method threw rather than the reflection wrapper, so
      // callers see the real cause.
      throw e.targetException
    }
    var overrideNewUi: Boolean? = UnattendedHostManager.toBooleanWithNumerics(newUiOption)
    if (overrideNewUi != null) {
      logger.info(decryptString(-1599401291, -1599393598, stringKey.toInt()) + overrideNewUi +
                  decryptString(-1599401290, -1599387572, stringKey.toInt()))
    }
    else {
      // Without an explicit value, the new UI is forced on only when this marker path under the
      // config directory does not exist.
      val oldConfigHasExisted = PathManager.getConfigDir().resolve(decryptString(-1599401289, -1599398565, stringKey.toInt())).exists()
      if (!oldConfigHasExisted) {
        logger.info(decryptString(-1599401295, -1599379205, stringKey.toInt()))
        overrideNewUi = true
      }
    }
    // The session override and the later store happen only when the chosen value differs from the
    // current UI mode.
    if (overrideNewUi != null && overrideNewUi != ExperimentalUI.isNewUI()) {
      NewUiValue.overrideNewUiForOneRemDevSession(overrideNewUi)
      needsToStoreNewUiInStart = true
    }

    UnattendedHostManager.getInstance().isUnattendedMode = true
  }

  private fun setupInitialConfiguration() {
    val stringKey = 77164376371955L
    logger.info(decryptString(993948765, -993944468, stringKey.toInt()))

    // The first reflective setter call runs only when trusting all projects is requested; the next
    // two calls always run. Each call looks the method up again and unwraps
    // InvocationTargetException the same way.
    if (UnattendedHostManager.shouldTrustAllProjects) {
      val trustArguments = ReflectiveCalls.packArguments(decryptString(993948764, 993940273, stringKey.toInt()),
                                                         decryptString(993948755, 993937453, stringKey.toInt()))
      val trustSetter = ReflectiveCalls.findMethod(4005082481923136260L, stringKey)
      try {
        trustSetter.invoke(null, *trustArguments)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    val firstArguments = ReflectiveCalls.packArguments(decryptString(993948754, 993933184, stringKey.toInt()),
                                                       decryptString(993948753, 993939636, stringKey.toInt()))
    val firstSetter = ReflectiveCalls.findMethod(4005082481923136260L, stringKey)
    try {
      firstSetter.invoke(null, *firstArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    val secondArguments = ReflectiveCalls.packArguments(decryptString(993948752, 993938951, stringKey.toInt()),
                                                        decryptString(993948759, 993929368, stringKey.toInt()))
    val secondSetter = ReflectiveCalls.findMethod(4005082481923136260L, stringKey)
    try {
      secondSetter.invoke(null, *secondArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()

    // With stopAtNonOption set to true, parsing stops at the first unrecognised token, so that
    // token and every token after it, including any later -p or -l, are returned unchanged.
    return parser.parse(options, args.toTypedArray(), true).args
  }

  internal suspend fun start(defaultPort: PortSpec, args: List<String>, overrideOptionSet: Options? = null) {
    val stringKey = 67945892360977L

    if (application.isHeadlessEnvironment) {
      IconManager.activate(null)
    }

    setupInitialConfiguration()

    CustomInstallPathHelper.checkPath()

    if (needsToStoreNewUiInStart) {
      // The value is written on the EDT with any modality, so a modal dialog that is open does not
      // delay it.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        NewUiValue.store(true)
      }
    }

    val parser = DefaultParser()
    val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
    // With the default option set, unknown tokens stop parsing instead of failing; a
    // caller-supplied option set is parsed strictly, so an unknown option throws a ParseException.
    val commandLine = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)
    // Override port from args
    val requestedPort = commandLine.getOptionValue('p')?.let { portStr -> FixedPortSpec(portStr.toInt()) } ?: defaultPort
    // Get listen address
    val listenArg = commandLine.getOptionValue('l')
    // getByName can resolve a host name and throws UnknownHostException if it cannot; with no -l,
    // null is passed on to initUnattendedMode.
    val listenAddress = if (listenArg != null) InetAddress.getByName(listenArg) else null

    // The arguments used for restarting IDE, if needed
    val cliArgsForRestart = mutableListOf(decryptString(-490244695, 490252429, stringKey.toInt()))
    // Restart arguments start with one fixed entry, then add the listen and port options only when
    // they were given, with the port kept as the original text; for example, -p 5990 adds a flag
    // and "5990".
    if (listenArg != null) {
      cliArgsForRestart.addAll(listOf(decryptString(-490244696, 490248010, stringKey.toInt()), listenArg))
    }
    commandLine.getOptionValue('p')?.let {
      cliArgsForRestart.addAll(listOf(decryptString(-490244693, 490249257, stringKey.toInt()), it))
    }
    Restarter.setMainAppArgs(cliArgsForRestart)

    // Start the host part of the remote development
    UnattendedHostManager.getInstance().initUnattendedMode(listenAddress, requestedPort)
    // Throws a NullPointerException if the manager returns no link after initialisation.
    val connectionLink = UnattendedHostManager.getInstance().remoteDevDirectLink()!!
    // Output direct link to stdout
    println(decryptString(-490244694, 490245582, stringKey.toInt()) + connectionLink)

    logger.info(decryptString(-490244691, -490258858, stringKey.toInt()) + connectionLink)
  }

  /**
   * Defines -p and -l, each taking one argument; both stripRemoteDevArguments and start use this
   * set unless start is given its own.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val stringKey = 36098794579309L
    return Options().apply {
      addOption(Option.builder("p").longOpt(decryptString(-405560365, -405551807, stringKey.toInt()))
                  .desc(decryptString(-405560366, 405542951, stringKey.toInt()))
                  .hasArg().argName(decryptString(-405560355, -405536793, stringKey.toInt()))
                  .build())
      addOption(Option.builder("l").longOpt(decryptString(-405560356, -405544499, stringKey.toInt()))
                  .desc(decryptString(-405560353, 405547275, stringKey.toInt()))
                  .hasArg().argName(decryptString(-405560354, -405545284, stringKey.toInt()))
                  .build())
    }
  }

  // Decodes an entry of the string table and caches the result
  private fun decryptString(id: Int, seed: Int, key: Int): String {
    // The slot is the low 16 bits of id, key and a constant XORed together, and it must land
    // inside the 29-entry tables or indexing fails.
    val slot = (id xor key xor 0x46a8) and 0xffff
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first stored character selects an offset from the table, which is subtracted from both
      // starting keys.
      val offset = STRING_KEY_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // Adding 256 keeps each key in 0..255; for example, a low byte of 10 with an offset of 30
      // gives -20, which becomes 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate rolling keys. After each character is decoded, its key
      // is rotated right by 3 within 8 bits and XORed with that decoded character, so key 1
      // becomes 32 before the XOR.
      for (pos in chars.indices) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
        }
        else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
        }
      }
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }
}
