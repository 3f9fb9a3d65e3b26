/*
 * Renders the main area of the app from shared Compose state that is passed in. Because the
 * composable reads each MutableState's value, it redraws whenever one of those values changes. It
 * picks what to show in a fixed order: a spinner while loading, then a prompt to choose a
 * workspace if none is set, and otherwise the screen for the selected tab. Each screen gets plain
 * values plus action objects, and each action is built from the activity and the state it relates
 * to.
 */
package com.example.aiagent

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * These state holders come in from the caller and are not created here, so the caller and this
 * class share the same instances.
 */
internal class MainContent(
    private val messages: SnapshotStateList<Message>,
    private val activity: MainActivity,
    private val isLoading: MutableState<Boolean>,
    private val workspace: MutableState<File?>,
    private val selectedTab: MutableState<Int>,
    private val providers: MutableState<List<ProviderConfig>>,
    private val activeModelId: MutableState<String>,
    private val searchBaseUrl: MutableState<String>,
    private val workspacePath: MutableState<String>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(Modifier.padding(padding)) {
            // This check comes first, so the spinner replaces both the prompt and the tabs while
            // loading is true, even if a workspace is already set.
            if (isLoading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (workspace.value == null) {
                // No workspace chosen yet: show a prompt with a button to pick one
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            MainActivityLiterals.titleText,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.height(MainActivityLiterals.firstSpacerDp.dp))
                        Text(
                            MainActivityLiterals.subtitleText,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(MainActivityLiterals.secondSpacerDp.dp))
                        Button(onClick = ChooseWorkspaceAction(activity)) {
                            Text(MainActivityLiterals.buttonText)
                        }
                    }
                }
            } else {
                // The tab index is compared with constants from MainActivityLiterals, and any
                // value that matches none of them falls to the empty else branch, which leaves the
                // area blank.
                when (selectedTab.value) {
                    MainActivityLiterals.chatTab -> {
                        ChatScreen(
                            providers.value,
                            activeModelId.value,
                            ModelSelectAction(activity, activeModelId),
                            messages,
                            searchBaseUrl.value
                        )
                    }
                    MainActivityLiterals.filesTab -> {
                        // A null workspace is routed to the prompt above, so this branch is
                        // reached only when a workspace is set.
                        FileScreen(
                            workspace.value!!,
                            messages
                        )
                    }
                    MainActivityLiterals.terminalTab -> {
                        TerminalScreen(
                            activity.dataStoreManager
                        )
                    }
                    MainActivityLiterals.settingsTab -> {
                        // WorkspaceAction is given both the path text and the workspace File
                        // state, so it is the one settings action tied to what decides whether the
                        // prompt or the tabs are shown.
                        SettingsScreen(
                            providers.value,
                            ProviderAction(activity, providers),
                            activeModelId.value,
                            ModelIdAction(activity, activeModelId),
                            workspacePath.value,
                            WorkspaceAction(activity, workspacePath, context, workspace),
                            ClearAction(activity),
                            SaveAction(activity, providers),
                            searchBaseUrl.value,
                            SearchUrlAction(activity, searchBaseUrl)
                        )
                    }
                    else -> {
                    }
                }
            }
        }
    }
}
