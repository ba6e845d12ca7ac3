/*
 * Holds the reactive state of the port-forwarding tab: flags for saving, input errors and unsaved
 * changes, the selected port, three per-kind port lists and one combined list. Ports are routed
 * into the reverse, direct or exposed list by their runtime type. Every change to one of those
 * sublists rebuilds allForwardedPorts in the fixed order reverse, direct, exposed. Index-based
 * removal walks the lists in that same order, so an index into the combined list reaches the
 * matching sublist entry.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

data class PortForwardingTabState(
  var isSaving: Boolean = false,
  val hasPorts: Property<Boolean> = Property(false),

  val selectedPort: Property<ForwardedPortUiData?> = Property(null),

  val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),
  val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),
  val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),
  val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),

  val isRemote: Property<Boolean> = Property(false),

  val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
  var hasNoInputErrors: Property<Boolean> = Property(true),
) {

    /**
     * Treats index as a position in the concatenated sublists and subtracts each list's size until
     * it falls inside one. For example, with sizes 2, 3 and 1, index 4 becomes 2 after the reverse
     * list and removes directForwardPorts[2]. It returns null when index is at least the total
     * count.
     */
    fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
        var i = index
        for (list in allListsForForwardedPorts) {
            val size = list.size
            if (i < size) {
                return list.removeAt(i)
            }
            i -= size
        }
        return null
    }

    /**
     * The target list's subscription from init then rebuilds allForwardedPorts. A port of an
     * unhandled subtype throws from the type lookup.
     */
    fun addForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).add(portData)
    }

    /**
     * Adds the ports one at a time, so the combined list is rebuilt once per port rather than once
     * per batch.
     */
    fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
        for (portData in portsData) {
            addForwardedPort(portData)
        }
    }

    /**
     * Removes only from the list chosen by type. It is a no-op when the port is not there.
     */
    fun removeForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).remove(portData)
    }

    /**
     * Branches are tested top to bottom, so the first matching is-check decides the list.
     */
    private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> = portUiData.run {
        when {
            this is ForwardedReversePortUiData -> reverseForwardPorts
            this is ForwardedExposedPortUiData -> exposedPorts
            this is ForwardedDirectPortUiData -> directForwardPorts
            else -> {
                // error throws IllegalStateException with the decoded text followed by the port's
                // simple class name.
                error(StringTable.get(-739458514, -739456472, 39553093285380L.toInt()) + this.javaClass.simpleName)
            }
        }
    }

    /**
     * The order here must match updateAllForwardedPortsList for removeForwardedPortAt indices to
     * line up. It must also be declared above the init block, because property initializers and
     * init blocks run in textual order.
     */
    val allListsForForwardedPorts = listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

    /**
     * Updates the consolidated list [allForwardedPorts] whenever any of the sublists change.
     */
    private fun updateAllForwardedPortsList() {
        // Clearing first keeps the combined list from collecting duplicates. Each clear and add
        // raises its own change event to anyone watching allForwardedPorts.
        allForwardedPorts.clear()
        allForwardedPorts.addAll(reverseForwardPorts)
        allForwardedPorts.addAll(directForwardPorts)
        allForwardedPorts.addAll(exposedPorts)
    }

    init {
        for (list in allListsForForwardedPorts) {
            // The subscriptions use an eternal lifetime, so they are never removed and live as
            // long as this state object.
            list.advise(Lifetime.eternal) { updateAllForwardedPortsList() }
        }
    }

    /**
     * Holds this class's encoded message texts and decodes each one on first use.
     */
    private object StringTable {
        private val CHUNK_MASKS = intArrayOf(71, 86, 77, 78, 96, 126, 18)

        private val SHIFTS = intArrayOf(
            125, 194, 238, 206, 133, 28, 91, 95, 43, 71, 87, 212, 98, 16, 171, 181,
            45, 105, 213, 48, 139, 252, 178, 64, 215, 203, 246, 123, 42, 199, 11, 174,
            25, 175, 149, 92, 80, 3, 23, 6, 138, 65, 211, 251, 20, 167, 160, 237,
            140, 234, 202, 72, 195, 209, 249, 69, 96, 161, 15, 85, 137, 129, 75, 190,
            44, 157, 176, 63, 113, 76, 112, 110, 188, 159, 115, 154, 180, 86, 233, 153,
            228, 144, 39, 66, 208, 197, 33, 158, 58, 184, 231, 84, 127, 177, 120, 18,
            241, 146, 107, 4, 29, 121, 232, 169, 116, 216, 217, 38, 185, 204, 253, 67,
            14, 173, 102, 12, 221, 168, 54, 191, 226, 47, 117, 78, 132, 248, 36, 62,
            32, 79, 97, 130, 108, 230, 162, 142, 21, 5, 225, 57, 101, 124, 2, 70,
            24, 172, 214, 187, 179, 27, 224, 192, 170, 53, 118, 193, 218, 151, 94, 59,
            141, 81, 77, 254, 114, 52, 56, 100, 60, 243, 186, 55, 19, 219, 244, 41,
            182, 82, 198, 51, 73, 166, 229, 74, 37, 136, 40, 205, 30, 13, 255, 83,
            93, 227, 90, 31, 250, 239, 126, 236, 7, 235, 122, 104, 163, 109, 26, 201,
            128, 240, 89, 164, 103, 207, 165, 135, 35, 10, 106, 210, 22, 155, 46, 189,
            1, 200, 9, 17, 50, 247, 196, 49, 131, 99, 147, 68, 88, 245, 134, 145,
            119, 222, 223, 143, 220, 61, 150, 0, 152, 242, 183, 148, 156, 111, 8, 34,
        )

        private val encrypted: Array<String?> = arrayOfNulls(34)
        private val decrypted: Array<String?> = arrayOfNulls(34)

        /**
         * Splits data into chunks, reading each later chunk's length from the character just
         * before it. It XORs every character with key combined with CHUNK_MASKS, cycling every
         * seven positions, and stores the results in order in encrypted.
         */
        init {
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 8
            var position = -1
            var key = 103
            var lastBlock = false
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var j = 0
                do {
                    chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                encrypted[count++] = String(chars).intern()
                position += chunkLength
                if (position < dataLength) {
                    // each following chunk starts with its own length
                    chunkLength = data[position].code
                    continue
                }
                if (lastBlock) break
                data = ""
                dataLength = data.length
                chunkLength = 19
                position = -1
                key = 31
                lastBlock = true
            }
        }

        /**
         * Decodes lazily and caches the result in decrypted. The slot index is id and key XORed
         * with a constant and masked to 16 bits, so it must land in 0..33 or the array access
         * throws.
         */
        fun get(id: Int, seed: Int, key: Int): String {
            val index = (id xor key xor 0xfffff427.toInt()) and 0xffff
            if (decrypted[index] == null) {
                val chars = encrypted[index]!!.toCharArray()
                // The first encoded character picks a SHIFTS entry, which is subtracted from both
                // starting keys, wrapping below zero by adding 256.
                val shift = SHIFTS[chars[0].code and 0xff]
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys. After each character is
                // decoded, its key is rotated right by three bits within eight bits and XORed with
                // that decoded character.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                decrypted[index] = String(chars).intern()
            }
            return decrypted[index]!!
        }
    }
}
