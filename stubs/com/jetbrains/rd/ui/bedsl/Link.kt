// Stand-in for the UI model's builders of links: to a URL, or to an action.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun link(text: String, lifetime: Lifetime, url: String): BeLink = BeLink(text, url, null)

fun link(text: String, lifetime: Lifetime, action: () -> Unit): BeLink = BeLink(text, null, action)
