package com.welviren.golfsimple.features.play

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.google.firebase.firestore.FirebaseFirestore
import com.welviren.golfsimple.TestAccount
import com.welviren.golfsimple.newAccount
import com.welviren.golfsimple.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.rules.ExternalResource

/* Steps the Play tests share: a signed-in account on the Play tab, a course search, a round start. */

typealias PlayRule = AndroidComposeTestRule<*, *>

/**
 * Signs a fresh account in before the activity starts (order it before the compose rule): an account
 * switched within one frame would leave the store on the account the previous test signed in.
 */
class FreshAccount : ExternalResource() {
    lateinit var account: TestAccount
    override fun before() {
        account = newAccount()
    }
}

/** Opens the Play tab. */
fun PlayRule.openPlayTab() {
    waitUntil(10_000) { onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("Play").performClick()
    waitForText("Custom Courses")
}

/** Types [query] into the course search and waits for a result that contains [result]. */
fun PlayRule.searchFor(query: String, result: String) {
    onNode(hasSetTextAction()).performTextInput(query)
    waitUntil(10_000) { onAllNodesWithText(result, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Opens the search result [result] and starts a round on its [tee] and [format] (the first when null). */
fun PlayRule.startRoundOn(query: String, result: String, tee: String? = null, format: String? = null) {
    searchFor(query, result)
    onNodeWithText(result, substring = true).performClick()
    waitUntil(10_000) { onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
    tee?.let { onNodeWithText(it).performClick() }
    format?.let { clickInList(it) }
    clickInList("Start Round")
    waitForText("Finish")
}

/** Scrolls the screen's list to [text] and clicks it. */
fun PlayRule.clickInList(text: String) {
    onNode(hasScrollAction()).performScrollToNode(hasText(text))
    onNodeWithText(text).performClick()
}

/** The Firestore stand-in's document [id] in [collection], or null when there is none. */
fun firestoreDoc(collection: String, id: String): Map<String, Any?>? = runBlocking {
    FirebaseFirestore.getInstance().collection(collection).document(id).get().await().data
}
