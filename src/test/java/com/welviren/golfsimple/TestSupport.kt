package com.welviren.golfsimple

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.services.FirebaseSyncManager
import com.welviren.golfsimple.services.UserProfileManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await

/*
 * Shared test support: accounts made through the Auth and Firestore stand-ins by the app's own
 * profile code, rounds played through the store's own actions, and the store MainActivity uses.
 * The stand-ins keep their state for the whole test JVM, so each account gets a fresh e-mail.
 */

data class TestAccount(val uid: String, val email: String, val password: String, val friendCode: String)

private val accountCount = AtomicInteger()

/** Signs up a fresh e-mail account and sets up its profile as ProfileSetup does; it stays signed in. */
fun newAccount(name: String = "Test Player", city: String = "Springfield"): TestAccount = runBlocking {
    val auth = FirebaseAuth.getInstance()
    auth.signOut()
    val email = "player${accountCount.incrementAndGet()}-${System.nanoTime()}@example.com"
    val password = "secret123"
    val uid = auth.createUserWithEmailAndPassword(email, password).await().user.uid
    val code = FirebaseSyncManager().generateUniqueFriendCode(uid)
    UserProfileManager().createUserProfile(uid, name, city, code, email)
    TestAccount(uid, email, password, code)
}

/** Signs the stand-in in as [account] (after another account was used). */
fun signIn(account: TestAccount) = runBlocking {
    FirebaseAuth.getInstance().signOut()
    FirebaseAuth.getInstance().signInWithEmailAndPassword(account.email, account.password).await()
}

/** Par 72: 4 4 3 5 4 4 3 4 5 | 4 3 4 5 4 4 3 5 4. */
val testPars = listOf(4, 4, 3, 5, 4, 4, 3, 4, 5, 4, 3, 4, 5, 4, 4, 3, 5, 4)

/** An 18-hole course with one tee (rating 70.0, slope 125), built in code rather than read from the assets. */
fun testCourse(id: String = "TEST-1", name: String = "Test Links") = CourseDetail(
    id = id,
    courseName = name,
    location = CourseLocation(city = "Springfield", state = "ON", country = "Canada"),
    tees = TeeSets(male = listOf(
        TeeSet("Blue", 70.0, 125, testPars.mapIndexed { i, par -> HoleData(i + 1, par, 300 + 10 * i, i + 1) })
    ))
)

/** Plays a round on [course]'s first tee through the store: each of the first [holes] holes takes par + overPar(hole) strokes. */
fun AppDataStore.playRound(
    course: CourseDetail = testCourse(),
    format: RoundFormat = RoundFormat.EIGHTEEN,
    putts: Int = 2,
    holes: Int = 18,
    overPar: (Int) -> Int = { 1 }
) {
    startRound(course, course.tees!!.all.first(), format)
    activeRound.value!!.scores.take(holes).forEach { updateHoleScore(it.copy(strokes = it.par + overPar(it.hole), putts = putts)) }
    finishRound()
}

/** The AppDataStore that the activity's screens use. */
val AndroidComposeTestRule<*, out ComponentActivity>.store: AppDataStore
    get() = ViewModelProvider(activity)[AppDataStore::class.java]

/** Waits until [text] shows somewhere on screen. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
