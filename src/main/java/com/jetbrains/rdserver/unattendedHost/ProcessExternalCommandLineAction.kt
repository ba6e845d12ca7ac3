/*
 * Handles a command-line request that names a dialog. invoke compares the requested name with
 * strings returned by decodeString. On a match it opens the plugin manager, opens the full
 * settings dialog, or passes an action id to starter; any other name shows an error and returns
 * exit code 1. The companion's init unpacks the encoded fragments into encodedStrings once, when
 * the class loads. decodeString then decodes one slot on first request and caches the result in
 * decodedStrings, so every call can rely on init having already run.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

/**
 * Opens the dialog named by [requestedDialog]; an unknown or missing name shows an error
 * and yields a [CliResult] with exit code 1.
 */
class ProcessExternalCommandLineAction(
  private val requestedDialog: String?,
  private val starter: ShowDialogStarter
) {

  /**
   * The branches are tested in order, and each test decodes its string on first use. A null
   * requestedDialog equals no branch string, so it falls through to the error path.
   */
  suspend fun invoke(): CliResult {
    when (requestedDialog) {
      decodeString(-313692541, 313701615, 313715463) -> {
        // serviceAsync is a suspending call, so this branch can suspend before the dialog opens.
        // The default project is used because no open project is required.
        val project = application.serviceAsync<ProjectManager>().getDefaultProject()
        val configurable = PluginManagerConfigurable()
        // The configurable is created fresh on each call, and finally releases its UI resources
        // even when editConfigurable throws.
        try {
          ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
        } finally {
          configurable.disposeUIResources()
        }
        return CliResult.OK
      }
      // The result is OK whatever starter does with the decoded action id, because nothing is read
      // back from invokeAction.
      decodeString(-313692544, -313702423, 313715463) -> { starter.invokeAction(decodeString(-313692539, -313693628, 313715463)); return CliResult.OK }
      decodeString(-313692543, 313694733, 313715463) -> { starter.invokeAction(decodeString(-313692534, -313705371, 313715463)); return CliResult.OK }
      decodeString(-313692542, 313717063, 313715463) -> {
        val project = application.serviceAsync<ProjectManager>().getDefaultProject()
        // Every configurable group gathered for the default project is spread into
        // showSettingsDialog as its vararg.
        val groups = ShowSettingsUtilImpl.getConfigurableGroups(project, true)
        ShowSettingsUtil.getInstance().showSettingsDialog(project, *groups)
        return CliResult.OK
      }
      decodeString(-313692538, 313689863, 313715463) -> { starter.invokeAction(decodeString(-313692533, 313702043, 313715463)); return CliResult.OK }
      else -> {
        // When requestedDialog is null, a decoded fallback string takes its place as the message
        // argument, so the bundle message is still formatted.
        val msg = CodeWithMeUnattendedHostBundle.message(decodeString(-313692536, 313716264, 313715463), requestedDialog ?: decodeString(-313692535, 313711027, 313715463))
        Messages.showErrorDialog(msg, CommonBundle.message(decodeString(-313692530, -313698518, 313715463)))
        // The result carries exit code 1 and the same text shown in the dialog, so the
        // command-line caller gets the reason too.
        return CliResult(1, msg)
      }
    }
  }

  companion object {
    // encoded string table and its lazily filled decoded counterpart
    private lateinit var encodedStrings: Array<String?>
    /**
     * Each slot stays null until decodeString fills it; the array is the same size as
     * encodedStrings, so a slot index valid for one is valid for the other.
     */
    private lateinit var decodedStrings: Array<String?>

    init {
      // At most 15 fragments fit here, and i advances once per fragment, so a longer blob would
      // make the store throw ArrayIndexOutOfBoundsException.
      val fragments = arrayOfNulls<String>(15)
      var fragment: String
      var encodedLength: Int
      var prev: String
      var key: Int
      var position: Int
      // two packed blobs; inside a blob every entry after the first is preceded by its length
      var lastBlob = false
      encodedLength = 8
      prev = ""
      key = 74
      position = -1
      var i = 0
      while (true) {
        // Starting from -1, the first pass reads from index 0. On later passes the increment steps
        // over the length character. For example, with length 8 the first entry covers indices 0
        // to 7, the next length is read at index 8, and the next entry starts at index 9.
        position++
        fragment = prev.substring(position, position + encodedLength)
        val charArray = fragment.toCharArray()
        for(j in charArray.indices) {
          //decoding algorithm
          val l = when(j % 7) {
            0 -> 16
            1 -> 77
            2 -> 121
            3 -> 109
            4 -> 73
            5 -> 122
            else -> 37
          }
          // The XOR key combines the blob's fixed key with a constant chosen by the character's
          // column modulo 7, so the constants repeat every seven characters.
          charArray[j] = (charArray[j].code xor (key xor l)).toChar()
        }
        fragments[i++] = String(charArray).intern()

        position += encodedLength
        // While characters remain in the blob, the character after the current entry gives the
        // next entry's length.
        if(position < prev.length) {
          encodedLength = prev[position].code
          continue
        }
        // When the first blob ends, the loop resets its state for the second blob, with length 2
        // and key 3. When the second blob ends, the loop exits.
        if(lastBlob) break
        lastBlob = true
        encodedLength = 2
        prev = ""
        key = 3
        position = -1
      }

      encodedStrings = fragments
      decodedStrings = arrayOfNulls(15)
    }

    /**
     * The slot is the low 16 bits of index xor magicSeed xor a constant, and it must land in
     * 0..14. remainder xor magicSeed supplies two key bytes. After the first call, the cached
     * string is returned, and interning makes equal results share one instance.
     */
    private fun decodeString(index: Int, remainder: Int, magicSeed: Int): String {
      val s = (index xor magicSeed xor 0xffff8585.toInt()) and 0xffff

      if(decodedStrings[s] == null) {
        val chars = encodedStrings[s]!!.toCharArray()

        // The low byte of the first encoded character selects a value from this table, and a low
        // byte of 255 reaches else. The chosen value is subtracted from both starting keys.
        val im = when(chars[0].code and 0xff) {
          0 -> 34
          1 -> 133
          2 -> 17
          3 -> 79
          4 -> 221
          5 -> 64
          6 -> 147
          7 -> 88
          8 -> 126
          9 -> 49
          10 -> 165
          11 -> 228
          12 -> 152
          13 -> 156
          14 -> 235
          15 -> 207
          16 -> 140
          17 -> 61
          18 -> 92
          19 -> 138
          20 -> 177
          21 -> 32
          22 -> 154
          23 -> 97
          24 -> 1
          25 -> 135
          26 -> 51
          27 -> 123
          28 -> 223
          29 -> 192
          30 -> 107
          31 -> 13
          32 -> 33
          33 -> 46
          34 -> 197
          35 -> 31
          36 -> 143
          37 -> 105
          38 -> 6
          39 -> 45
          40 -> 80
          41 -> 162
          42 -> 21
          43 -> 200
          44 -> 69
          45 -> 29
          46 -> 134
          47 -> 247
          48 -> 129
          49 -> 175
          50 -> 131
          51 -> 246
          52 -> 99
          53 -> 30
          54 -> 125
          55 -> 26
          56 -> 73
          57 -> 114
          58 -> 3
          59 -> 128
          60 -> 201
          61 -> 66
          62 -> 188
          63 -> 93
          64 -> 251
          65 -> 103
          66 -> 54
          67 -> 121
          68 -> 253
          69 -> 239
          70 -> 241
          71 -> 18
          72 -> 171
          73 -> 141
          74 -> 191
          75 -> 110
          76 -> 168
          77 -> 44
          78 -> 37
          79 -> 23
          80 -> 237
          81 -> 116
          82 -> 226
          83 -> 202
          84 -> 120
          85 -> 198
          86 -> 83
          87 -> 234
          88 -> 132
          89 -> 130
          90 -> 84
          91 -> 254
          92 -> 222
          93 -> 139
          94 -> 218
          95 -> 65
          96 -> 217
          97 -> 57
          98 -> 112
          99 -> 25
          100 -> 157
          101 -> 160
          102 -> 8
          103 -> 137
          104 -> 211
          105 -> 70
          106 -> 163
          107 -> 153
          108 -> 184
          109 -> 89
          110 -> 181
          111 -> 36
          112 -> 151
          113 -> 90
          114 -> 227
          115 -> 122
          116 -> 58
          117 -> 28
          118 -> 225
          119 -> 190
          120 -> 249
          121 -> 164
          122 -> 42
          123 -> 60
          124 -> 52
          125 -> 224
          126 -> 214
          127 -> 35
          128 -> 78
          129 -> 203
          130 -> 20
          131 -> 67
          132 -> 5
          133 -> 86
          134 -> 95
          135 -> 113
          136 -> 216
          137 -> 229
          138 -> 179
          139 -> 186
          140 -> 213
          141 -> 47
          142 -> 233
          143 -> 4
          144 -> 173
          145 -> 172
          146 -> 38
          147 -> 149
          148 -> 219
          149 -> 244
          150 -> 167
          151 -> 62
          152 -> 96
          153 -> 193
          154 -> 2
          155 -> 159
          156 -> 231
          157 -> 100
          158 -> 55
          159 -> 16
          160 -> 71
          161 -> 166
          162 -> 158
          163 -> 230
          164 -> 248
          165 -> 48
          166 -> 59
          167 -> 43
          168 -> 40
          169 -> 136
          170 -> 236
          171 -> 74
          172 -> 196
          173 -> 180
          174 -> 240
          175 -> 243
          176 -> 87
          177 -> 39
          178 -> 117
          179 -> 27
          180 -> 109
          181 -> 56
          182 -> 252
          183 -> 63
          184 -> 68
          185 -> 208
          186 -> 104
          187 -> 22
          188 -> 119
          189 -> 91
          190 -> 108
          191 -> 53
          192 -> 98
          193 -> 187
          194 -> 118
          195 -> 238
          196 -> 9
          197 -> 182
          198 -> 15
          199 -> 169
          200 -> 75
          201 -> 50
          202 -> 0
          203 -> 215
          204 -> 150
          205 -> 206
          206 -> 24
          207 -> 14
          208 -> 12
          209 -> 195
          210 -> 199
          211 -> 174
          212 -> 82
          213 -> 145
          214 -> 85
          215 -> 209
          216 -> 146
          217 -> 7
          218 -> 183
          219 -> 161
          220 -> 41
          221 -> 204
          222 -> 205
          223 -> 212
          224 -> 77
          225 -> 178
          226 -> 255
          227 -> 11
          228 -> 19
          229 -> 176
          230 -> 94
          231 -> 242
          232 -> 124
          233 -> 194
          234 -> 185
          235 -> 245
          236 -> 101
          237 -> 81
          238 -> 106
          239 -> 111
          240 -> 189
          241 -> 210
          242 -> 127
          243 -> 115
          244 -> 148
          245 -> 232
          246 -> 102
          247 -> 250
          248 -> 142
          249 -> 10
          250 -> 170
          251 -> 155
          252 -> 72
          253 -> 76
          254 -> 144
          else -> 220
        }

        val bit1 = im
        val bit2 = remainder xor magicSeed
        // Both starting keys wrap into 0..255. For example, a key byte of 10 with im 34 gives -24,
        // which becomes 232 after adding 256.
        var evenKey = (bit2 and 0xff) - bit1
        if(evenKey < 0) evenKey += 256
        // oddKey starts from the second byte of bit2, taken by masking to 16 bits and shifting
        // right 8.
        var oddKey = bit2 and 0xffff
        oddKey = oddKey ushr 8
        oddKey -= bit1
        if(oddKey < 0) oddKey += 256
        // Even and odd positions each use their own running key. After each character is decoded,
        // its key rotates left by 5 within 8 bits and is XORed with that decoded character.
        // Because each key depends on the earlier decoded characters of the same parity, an entry
        // can only be decoded whole, from its first character.
        for(pos in chars.indices) {
          if(pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            evenKey = ((evenKey shl 5) or (evenKey ushr 3)) xor chars[pos].code
            evenKey = evenKey and 0xff
          }
          else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = ((oddKey shl 5) or (oddKey ushr 3)) xor chars[pos].code
            oddKey = oddKey and 0xff
          }
        }

        // The decoded string is stored in the slot so that later calls skip the loop.
        decodedStrings[s] = String(chars).intern()
      }
      return decodedStrings[s]!!
    }
  }
}
