// Stand-in for the UI model's builders of controls.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.RichText
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import javax.swing.Icon

/** A text box whose text is [property]: each edits the other. */
fun textBox(property: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(property)

fun icon(lifetime: Lifetime, icon: IPropertyView<Icon>): BeIcon = BeIcon(icon)

fun label(text: String): BeLabel = BeLabel(text)

fun richText(text: RichText): BeRichText = BeRichText(text)

fun horizontalGrid(build: BeGrid.() -> Unit): BeGrid = BeGrid().apply(build)

fun BeGrid.setElement(control: BeControl) = element.set(control)

fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin = margin }

/** Runs [rule] on the text now and on each change of it, and publishes the result. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  text.advise(lifetime) { rule(it).let { result -> validationResult.set(ValidationResult(result.states, result.message)) } }
}
