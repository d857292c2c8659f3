/*
 * Test helpers: signing in against the backend stand-in, starting MainActivity, and reading and
 * driving its Compose screen through the semantics tree.
 */
package com.oracle.opay_personal

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import com.oracle.opay_personal.utils.ApiHelper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Backend

/** Signs in through both steps of ApiHelper, reading the OTP that the backend sent by SMS. */
fun signIn(email: String, password: String, role: String): String = runBlocking {
    Backend.url
    assertTrue(ApiHelper.login(email, password, role).first)
    // The OTP is looked up by the phone of the user with this email, and getValue throws if no SMS
    // was recorded for that phone.
    val otp = Backend.sms.getValue(Backend.users.first { it.email == email }.phone)
    JSONObject(ApiHelper.verifyLogin(email, password, otp).second).getString("token")
}

/**
 * setup() takes the activity through create, start and resume, so the Compose content is already
 * set when this returns.
 */
fun launch(token: String): ActivityController<MainActivity> = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("token", token)
).setup()

class Screen(private val activity: Activity) {
    private fun nodes(): List<SemanticsNode> {
        fun find(view: View): ViewRootForTest? =
            view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // The search is depth-first from the decor view and takes the first Compose root it finds.
        // Merging is off, so each Text node, including a button's label, stays a separate node.
        return find(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    }

    // Both display texts and editable texts are collected, so a field's current content counts as
    // screen text alongside the labels.
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    // This is a substring match: for example, "ফোন: 01799999999" in the header makes both the full
    // row and the bare number count as present.
    fun has(text: String) = texts().any { text in it }

    /** The node nearest to the text with this label, at or above it, that holds the key. */
    fun node(label: String, key: SemanticsPropertyKey<*>): SemanticsNode {
        // Unlike has, the label must match a Text exactly. The search then climbs from that node
        // to the nearest ancestor holding the key, such as the Button around its label or the text
        // field around its floating label.
        var node: SemanticsNode? = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        } ?: throw AssertionError("no $label in ${texts()}")
        while (node != null && key !in node.config) node = node.parent
        return node!!
    }

    fun click(label: String) {
        // The action is invoked directly through semantics, not through a touch. settle() then
        // lets the click's recomposition and any launched work run.
        node(label, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun type(label: String, text: String) {
        node(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    /** Runs the main looper, frames and animations included, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        // The limit is 200 rounds, each running 50 ms of looper time and then sleeping 25 ms of
        // real time. That is up to 10 s of looper time and 5 s of real waiting for network replies
        // on other threads.
        repeat(200) {
            settle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out; the screen shows ${texts()}")
    }

    // The main looper is paused under Robolectric. Idling it for 50 ms advances its clock and runs
    // the tasks that fall due, frame callbacks included.
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}
