// Stand-in for the IDE host's message dialogs: this host has no windows, so an error dialog is printed to stderr.
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String, title: String) = System.err.println("$title: $message")
}
