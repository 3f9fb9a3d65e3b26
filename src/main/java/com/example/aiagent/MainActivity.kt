/*
 * Builds a Compose chat agent whose settings live in a Preferences DataStore named settings.
 * MainActivity keeps the app state as mutable states, fills them through load() and passes them to
 * OnCreateContent. The action factories update a state at once and write it through
 * DataStoreManager. ChatScreen posts the history to the chosen provider, FileScreen copies
 * workspace files into that history, and TerminalScreen runs shell commands in the stored
 * workspace folder.
 */
package com.example.aiagent

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.datastore.preferences.core.*
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  val dataStoreManager = DataStoreManager(this)
  val isLoading = mutableStateOf(true)
  val workspace = mutableStateOf<File?>(null)
  val providers = mutableStateOf(listOf<ProviderConfig>())
  val activeModelId = mutableStateOf("")
  val searchBaseUrl = mutableStateOf("")
  val workspacePath = mutableStateOf("")

  override fun onCreate(savedInstanceState: android.os.Bundle?) {
    super.onCreate(savedInstanceState)
    // Loading runs alongside the first composition, so isLoading is true until every state has
    // been read.
    lifecycleScope.launch { load() }
    setContent {
      MaterialTheme {
        OnCreateContent(this, isLoading, workspace, providers, activeModelId, searchBaseUrl, workspacePath, this).Content()
      }
    }
  }

  /**
   * Missing keys come back as empty strings, so a fresh install gets no providers, an empty model
   * and a null workspace.
   */
  suspend fun load() = with(dataStoreManager) {
    // Each non-blank line must hold the four tab-separated fields that SaveAction writes, in the
    // order name, URL, key, model.
    providers.value = get("providers").lines().filter { it != "" }
      .map { it.split("\t").let { (name, url, key, model) -> ProviderConfig(name, url, key, model) } }
    activeModelId.value = get("model")
    searchBaseUrl.value = get("search")
    workspacePath.value = get("workspace")
    // Only an existing directory becomes the workspace; an empty or stale path leaves it null.
    workspace.value = File(workspacePath.value).takeIf { it.isDirectory }
    isLoading.value = false
  }
}

object MainActivityLiterals {
  val titleText = "No workspace yet"
  val subtitleText = "The agent works in a folder."
  val buttonText = "Choose workspace"
  val firstSpacerDp = 8
  val secondSpacerDp = 16
  /**
   * The tab indices follow the order of the labels tab0 to tab3.
   */
  val chatTab = 0
  val filesTab = 1
  val terminalTab = 2
  val settingsTab = 3
  val selectedTabInitial = chatTab
  val tab0 = "Chat"
  val tab1 = "Files"
  val tab2 = "Terminal"
  val tab3 = "Settings"
}

data class Message(val role: String, val content: String)

data class ProviderConfig(val name: String, val baseUrl: String, val apiKey: String, val modelId: String)

private val Context.settings by androidx.datastore.preferences.preferencesDataStore("settings")

class DataStoreManager(val activity: MainActivity) {
  /**
   * Reads one snapshot of the store and returns an empty string when the key is absent.
   */
  suspend fun get(key: String) = activity.settings.data.first()[stringPreferencesKey(key)].orEmpty()

  /**
   * Returns the launched Job at once, so the write may finish after the caller has moved on.
   */
  fun set(key: String, value: String) =
    activity.lifecycleScope.launch { activity.settings.edit { it[stringPreferencesKey(key)] = value } }

  suspend fun clear() = activity.settings.edit { it.clear() }
}

/**
 * Creates the folder workspace under filesDir if needed, then stores it through WorkspaceAction,
 * which accepts it because it now exists.
 */
fun ChooseWorkspaceAction(activity: MainActivity) = {
  activity.run { WorkspaceAction(this, workspacePath, this, workspace)(File(filesDir, "workspace").apply { mkdirs() }.path) }
}

/**
 * Updates the shown value first and then persists it under key, which is model unless another key
 * is given.
 */
class ModelSelectAction(val activity: MainActivity, val state: MutableState<String>, val key: String = "model") : (String) -> Unit {
  override fun invoke(value: String) {
    state.value = value
    activity.dataStoreManager.set(key, value)
  }
}

typealias ModelIdAction = ModelSelectAction

fun SearchUrlAction(activity: MainActivity, state: MutableState<String>) = ModelSelectAction(activity, state, "search")

fun WorkspaceAction(activity: MainActivity, path: MutableState<String>, context: Context, workspace: MutableState<File?>) =
  { value: String ->
    path.value = value
    if (File(value).isDirectory) {
      workspace.value = File(value)
      activity.dataStoreManager.set("workspace", value)
    }
  }

/**
 * Returns the state's setter, so provider edits change only the state until SaveAction stores
 * them.
 */
fun ProviderAction(activity: MainActivity, state: MutableState<List<ProviderConfig>>) = state.component2()

fun SaveAction(activity: MainActivity, state: MutableState<List<ProviderConfig>>): () -> Unit = {
  activity.dataStoreManager.set("providers", state.value.joinToString("\n") { it.run { "$name\t$baseUrl\t$apiKey\t$modelId" } })
}

fun ClearAction(activity: MainActivity): () -> Unit = {
  activity.lifecycleScope.launch {
    activity.dataStoreManager.clear()
    // Reloading after clear resets every state to its empty value, and the workspace becomes null.
    activity.load()
  }
}

@Composable
fun BottomTabBar(tabs: List<String>, selectedTab: () -> Int, onSelect: (Int) -> Unit) = NavigationBar {
  tabs.forEachIndexed { index, tab -> NavigationBarItem(selectedTab() == index, { onSelect(index) }, {}, label = { Text(tab) }) }
}

@Composable
private fun Input(button: String, onSubmit: suspend (String) -> Unit) {
  var text by remember { mutableStateOf("") }
  val scope = rememberCoroutineScope()
  TextField(text, { text = it })
  Button({
    // Empty text is ignored; the launched coroutine keeps its own copy of the text, so clearing
    // the field afterwards does not affect it.
    if (text != "") text.let { scope.launch { onSubmit(it) } }
    text = ""
  }) { Text(button) }
}

@Composable
fun ChatScreen(providers: List<ProviderConfig>, model: String, onSelect: (String) -> Unit, messages: MutableList<Message>, searchBaseUrl: String) =
  Column(Modifier.verticalScroll(rememberScrollState())) {
    Row { providers.forEach { FilterChip(it.modelId == model, { onSelect(it.modelId) }, { Text(it.modelId) }) } }
    messages.forEach { Text("${it.role}: ${it.content}") }
    Input("Send") { query ->
      val history = messages.filter { it.role != "error" } + Message("user", query)
      messages += history.last()
      // Any failure, such as a missing provider, a network error or an unexpected reply, is caught
      // here and shown as an error message.
      messages += runCatching {
        withContext(Dispatchers.IO) {
          val provider = providers.find { it.modelId == model } ?: error("No provider for model '$model'")
          val search = listOf(searchBaseUrl).filter { it != "" }.map { Message("system", URL(it + URLEncoder.encode(query, "UTF-8")).readText()) }
          val body = mapOf("model" to model, "messages" to (history + search).map { mapOf("role" to it.role, "content" to it.content) })
          with(URL("${provider.baseUrl}/chat/completions").openConnection()) {
            doOutput = true
            setRequestProperty("Authorization", "Bearer ${provider.apiKey}")
            setRequestProperty("Content-Type", "application/json")
            outputStream.write(JSONObject(body).toString().toByteArray())
            // Reads choices[0].message.content from the reply.
            val choice = JSONObject(inputStream.reader().readText()).getJSONArray("choices").getJSONObject(0)
            Message("assistant", choice.getJSONObject("message").getString("content"))
          }
        }
      }.getOrElse { Message("error", "$it") }
    }
  }

@Composable
fun FileScreen(workspace: File, messages: MutableList<Message>) = Column {
  // Only plain files directly inside the workspace are listed, and a folder that cannot be read
  // shows nothing.
  workspace.listFiles().orEmpty().filter { it.isFile }.forEach {
    TextButton({ messages += Message("user", "${it.name}:\n${it.readText()}") }) { Text(it.name) }
  }
}

@Composable
fun TerminalScreen(dataStoreManager: DataStoreManager) = Column {
  var output by remember { mutableStateOf("") }
  Input("Run") { command ->
    val folder = File(dataStoreManager.get("workspace"))
    output = withContext(Dispatchers.IO) {
      // Error output is merged into the same stream, and each run replaces the previous output.
      ProcessBuilder("sh", "-c", command).directory(folder).redirectErrorStream(true).start().inputStream.reader().readText()
    }
  }
  Text(output)
}

@Composable
fun SettingsScreen(
  providers: List<ProviderConfig>, onProviders: (List<ProviderConfig>) -> Unit,
  model: String, onModel: (String) -> Unit,
  workspacePath: String, onWorkspace: (String) -> Unit,
  onClear: () -> Unit, onSave: () -> Unit,
  searchBaseUrl: String, onSearchUrl: (String) -> Unit,
) = Column(Modifier.verticalScroll(rememberScrollState())) {
  Row { Button(onSave) { Text("Save") }; Button(onClear) { Text("Clear") } }
  @Composable fun Field(label: String, value: String, onChange: (String) -> Unit) = TextField(value, onChange, label = { Text(label) })
  providers.forEachIndexed { index, it ->
    val set = { changed: ProviderConfig -> onProviders(providers.toMutableList().also { it[index] = changed }) }
    Field("Name", it.name) { name -> set(it.copy(name = name)) }
    Field("Base URL", it.baseUrl) { url -> set(it.copy(baseUrl = url)) }
    Field("API key", it.apiKey) { key -> set(it.copy(apiKey = key)) }
    Field("Model id", it.modelId) { id -> set(it.copy(modelId = id)) }
  }
  // Adds a blank provider that can then be filled in through its fields.
  Button({ onProviders(providers + ProviderConfig("", "", "", "")) }) { Text("Add provider") }
  Field("Model", model, onModel)
  Field("Workspace", workspacePath, onWorkspace)
  Field("Search URL", searchBaseUrl, onSearchUrl)
}
