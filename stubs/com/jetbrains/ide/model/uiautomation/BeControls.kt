// Stand-in for the UI model that the host sends to a client to draw: plain data objects.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Color
import javax.swing.Icon

open class BeControl {
  val enabled = Property(true)
  var margin: BeMargin? = null
}

class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

class BeGrid : BeControl() {
  val element = Property<BeControl?>(null)
}

class BeLink(val text: String, val url: String?, val action: (() -> Unit)?) : BeControl()

class BeLabel(val text: String) : BeControl()

class BeIcon(val icon: IPropertyView<Icon>) : BeControl() {
  val tooltip = Property<String?>(null)
}

class RichText(val text: String, val style: Int, val foreground: Color?)

class BeRichText(val text: RichText) : BeControl()

enum class ValidationStates { validationPassed, validationError }

data class ValidationResult(val state: ValidationStates, val message: String?)

class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult = Property(ValidationResult(ValidationStates.validationPassed, null))
}
