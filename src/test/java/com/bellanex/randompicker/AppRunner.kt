/*
 * Reads steps from the file named by the calls property, skips blank lines and lines starting with
 * #, and runs each step against one AppHarness. Every call the app sends to Flutter is printed
 * through onSent as it happens. After each step the runner idles and prints every screen the
 * activity started and any change in requested orientation. At the end the activity is paused,
 * stopped and destroyed.
 */
package com.bellanex.randompicker

import com.google.gson.Gson
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command: starts the app and plays the Flutter side from the calls file that the
 * system property calls names (see the README for its steps), printing each answer, each call that
 * the app makes to Flutter, each event and each screen that the app opens. Its name keeps it out of
 * the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    private val gson = Gson()

    /**
     * Byte arrays print as their length; everything else prints as Gson JSON.
     */
    private fun show(value: Any?): String = if (value is ByteArray) "<${value.size} bytes>" else gson.toJson(value)

    @Test
    fun run() {
        val steps = File(System.getProperty("calls") ?: error("name a calls file: -Dcalls=<file>")).readLines()
        val app = AppHarness()
        println("started ${app.activity.application.javaClass.simpleName} and ${app.activity.javaClass.simpleName}")
        app.messenger.onSent = {
            println(if (it.method == null) "event ${it.channel}: ${show(it.value)}" else "to flutter ${it.channel} ${it.method} ${show(it.value)}")
        }
        var orientation = app.activity.requestedOrientation
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // limit 4 keeps a JSON argument with spaces whole: call ch m {"a": 1} gives call, ch,
            // m and the JSON.
            val words = line.split(Regex("\\s+"), limit = 4)
            // Steps are call, listen, view, permission, document and wait. permission denies
            // unless the word is grant, and keeps the rationale true unless the third word is
            // dont-ask-again. document takes cancel or a URI, and wait takes milliseconds, 2000 by
            // default.
            when (words[0]) {
                "call" -> {
                    // Gson reads the argument into maps, lists, strings, doubles or booleans.
                    val arguments = words.getOrNull(3)?.let { gson.fromJson(it, Any::class.java) }
                    val reply = app.call(words[1], words[2], arguments)
                    println(if (reply.kind == null) "no answer" else "answer ${reply.kind} ${show(reply.value)}")
                }
                "listen" -> app.messenger.listen(words[1])
                "view" -> {
                    // A view step's JSON starts at the third word, so the line is split again with
                    // limit 3.
                    val view = app.createView(words[1], gson.fromJson(line.split(Regex("\\s+"), limit = 3).getOrNull(2), Any::class.java))
                    println("view ${words[1]}: ${view.getView()?.javaClass?.simpleName}")
                }
                "permission" -> if (!app.answerPermission(words[1] == "grant", words.getOrNull(2) != "dont-ask-again")) println("no permission request")
                "document" -> if (!app.answerDocument(words[1].takeIf { it != "cancel" })) println("no create-document screen")
                "wait" -> app.waitUntil(words.getOrNull(1)?.toLong() ?: 2000)
                else -> println("unknown step")
            }
            app.idle()
            // The sequence stops at the first null, so every screen started during the step is
            // printed once.
            generateSequence { shadowOf(app.activity).nextStartedActivity }.forEach { println("opened ${it.action} ${it.data ?: ""}") }
            if (app.activity.requestedOrientation != orientation) {
                orientation = app.activity.requestedOrientation
                println("orientation $orientation")
            }
        }
        app.controller.pause().stop().destroy()
        println("stopped")
    }
}
