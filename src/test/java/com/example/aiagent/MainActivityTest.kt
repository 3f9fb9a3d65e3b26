/*
 * Runs the activity under Robolectric and drives its Compose screens by visible text. Launch
 * checks the screen shown when no workspace is set, and MainActivityTest adds flows that save
 * settings, recreate the activity, chat with a local stub server, open files and run commands.
 */
package com.example.aiagent

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.aiagent.MainActivityLiterals as L
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
open class Launch {
  @get:Rule val rule = createAndroidComposeRule<MainActivity>()

  /**
   * Waits up to five seconds for any node whose text contains the given string.
   */
  fun show(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().any() }

  fun click(text: String) = show(text).also { rule.onAllNodesWithText(text)[0].performClick() }

  @Test fun start() {
    listOf(L.titleText, L.subtitleText, L.buttonText).forEach(::show)
    println(rule.onRoot().printToString())
  }
}

class MainActivityTest : Launch() {
  /**
   * Clearing the store after each test stops saved settings from reaching the next one.
   */
  @After fun forget() = runBlocking<Unit> { rule.activity.dataStoreManager.clear() }

  private fun send(text: String, button: String = "Send") =
    rule.onNode(hasSetTextAction()).performTextReplacement(text).also { click(button) }

  @Test fun settingsAreKeptAndChatAsksTheProvider() {
    val stubs = ProcessBuilder("python3", "stubs/stubs.py").start()
    // The stub process prints its port as its first line.
    val url = "http://127.0.0.1:" + stubs.inputStream.bufferedReader().readLine()
    click(L.buttonText)
    click(L.tab3)
    click("Add provider")
    // /no is not a directory, so the workspace chosen earlier is kept.
    mapOf("Base URL" to url, "API key" to "k", "Model id" to "m", "Search URL" to "$url/search?q=", "Workspace" to "/no")
      .forEach { (label, text) -> rule.onNodeWithText(label).performTextReplacement(text) }
    rule.onNodeWithText("Save").performScrollTo().performClick()
    rule.waitUntil(5000) { runBlocking { rule.activity.dataStoreManager.get("providers") } != "" }
    rule.activityRule.scenario.recreate()
    send("hi")
    // No model is active after recreation, so the first send fails with a provider error.
    show("No provider")
    click("m")
    send("")
    send("Compose")
    // The reply is expected to carry the key, the earlier hi without its error, the new query and
    // the search text last.
    show("assistant: Bearer k read ['hi', 'Compose', 'Compose draws screens.']")
    stubs.destroy()
    send("hi")
    // Once the stub is gone, the connection error appears as a chat message.
    show("Connection refused")
    click(L.tab3)
    click("Clear")
    show(L.titleText)
  }

  @Test fun filesGoToChatAndTerminalRunsInWorkspace() {
    click(L.buttonText)
    File(rule.activity.workspace.value, "a").writeText("alpha")
    click(L.tab1)
    click("a")
    click(L.tab0)
    show("user: a:\nalpha")
    click(L.tab2)
    send("ls", "Run")
    show("a\n")
  }
}
