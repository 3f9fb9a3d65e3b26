/*
 * Builds the main screen as a Scaffold whose bottom tab bar and body share one remembered tab
 * selection and one remembered list of chat messages. The MutableState holders given to the
 * constructor are passed unchanged to MainContent, so its writes land in the same holders the
 * caller owns.
 */
package com.example.aiagent

import android.content.Context
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.io.File

internal class OnCreateContent(
    private val activity: MainActivity,
    private val isLoading: MutableState<Boolean>,
    private val workspace: MutableState<File?>,
    private val providers: MutableState<List<ProviderConfig>>,
    private val activeModelId: MutableState<String>,
    private val searchBaseUrlState: MutableState<String>,
    private val workspacePath: MutableState<String>,
    private val context: Context
) {
    @Composable
    fun Content() {
        // The holder itself, not just its value, goes to MainContent, so the bar and the body read
        // and write one selection.
        val selectedTabState = remember { mutableStateOf(MainActivityLiterals.selectedTabInitial) }
        var selectedTab by selectedTabState
        val tabs = listOf(
            MainActivityLiterals.tab0,
            MainActivityLiterals.tab1,
            MainActivityLiterals.tab2,
            MainActivityLiterals.tab3
        )
        // Kept by remember, so messages survive recomposition but are lost when Content leaves
        // composition.
        val messages =
            remember { mutableStateListOf<Message>() }//state list that holds the chat messages

        // The bar gets a getter and a setter lambda instead of a value, so it always reads the
        // current tab, and its writes recompose MainContent.
        Scaffold(bottomBar = {//bottom bar shows the tabs
            BottomTabBar(tabs, { selectedTab }, { selectedTab = it })//set its tabs and tab that selected
        })
        { padding ->//padding value use for header and footer avoid the content overlap on them

            MainContent(
                messages,
                activity,
                isLoading,
                workspace,
                selectedTabState,
                providers,
                activeModelId,
                searchBaseUrlState,
                workspacePath,
                context
            )(padding)

        }
    }

}
