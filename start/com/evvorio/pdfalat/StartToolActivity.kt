package com.evvorio.pdfalat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.evvorio.pdfalat.stubs.StandInCard
import com.evvorio.pdfalat.stubs.StandInCcidReader
import com.evvorio.pdfalat.stubs.StandInTsa
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts ToolActivity under Robolectric, the app's host here, with the stand-in CCID reader and
 * its card (PIN 1234 and CARD_PERSON's eID values) attached and the stand-in TSA running, its URL
 * in the TSA URL field. -Dsteps lists, split by ';', what a user does on the screen: a button's or
 * switch's text clicks it, a choice's text selects it, "hint=value" types into the field with that
 * hint, and "Izaberi PDF=path" picks that file. The save dialog after signing is answered with
 * target/potpisan.pdf. Then it prints the texts on the screen and draws it into
 * target/tool-activity.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1800dp")
class StartToolActivity {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        seedMupCaCache(app)
        StandInCcidReader.attach(app, StandInCard(CARD_PIN, CARD_PERSON))
        val tsa = StandInTsa.start()
        val activity = Robolectric.buildActivity(ToolActivity::class.java).setup().get()
        val root = activity.window.decorView
        allViews(root).filterIsInstance<EditText>().first { it.hint == "TSA URL" }.setText(tsa.url)
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val label = step.substringBefore('=')
            val value = step.substringAfter('=', "")
            val views = allViews(root)
            val field = views.filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == label }
            val choice = views.filterIsInstance<Spinner>().firstNotNullOfOrNull { s ->
                (0 until s.adapter.count).firstOrNull { s.adapter.getItem(it) == step }?.let { s to it }
            }
            when {
                field != null -> field.setText(value)
                choice != null -> choice.first.setSelection(choice.second)
                else -> views.filterIsInstance<TextView>().firstOrNull { it.text.toString() == label }?.performClick()
                    ?: error("Nema na ekranu: $label")
            }
            settle(activity, root, value)
        }
        val lines = allViews(root).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
        println(lines.joinToString("\n"))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/tool-activity.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tsa.stop()
    }

    // Answers the document pickers and lets the background threads post to the main looper.
    private fun settle(activity: ToolActivity, root: View, pickedPath: String) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(activity).nextStartedActivityForResult
            if (started != null) {
                val file = if (started.intent.action == Intent.ACTION_CREATE_DOCUMENT) File("target/potpisan.pdf") else File(pickedPath)
                shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
            }
            if (allViews(root).filterIsInstance<TextView>().none { it.text.endsWith("…") }) break
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun allViews(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

    companion object {
        // The PIN that the stand-in card is given.
        const val CARD_PIN = "1234"

        // The values that the stand-in card's eID application is given, in Latin with diacritics and
        // in Cyrillic.
        val CARD_PERSON = StandInCard.EidValues(
            documentNumber = "009876543",
            issueDate = "10.05.2022",
            expiryDate = "10.05.2032",
            issuingAuthority = "PU Čačak",
            jmbg = "1505985730018",
            surname = "Petrović",
            givenName = "Đorđe",
            parentName = "Душан",
            sex = "M",
            placeOfBirth = "Niš",
            municipalityOfBirth = "Žabalj",
            stateOfBirth = "Srbija",
            dateOfBirth = "15.05.1985",
            state = "SRB",
            municipality = "Палилула",
            place = "Niš",
            street = "Kneginje Ljubice",
            houseNumber = "7",
            addressDate = "20.06.2022"
        )
    }
}
