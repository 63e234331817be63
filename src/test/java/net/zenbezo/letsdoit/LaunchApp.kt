package net.zenbezo.letsdoit

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import java.time.Duration
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Starts LetsDoIt under Robolectric, its host here, and prints what it shows and says (README:
 * "Start"). Not named like a test, so `mvn test` leaves it alone.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun start() {
        val (activity, tts) = launchMainActivity()
        waitUntil { tts.spokenTextList.size >= 2 }
        println("title: " + activity.supportActionBar?.title)
        listOf(R.id.tvDate).plus(STATUS_VIEWS).forEach { println(activity.findViewById<TextView>(it).text) }
        tts.spokenTextList.forEach { println("speaks: $it") }
        activity.findViewById<Button>(R.id.btnStatusCheck).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        tts.spokenTextList.drop(2).forEach { println("btnStatusCheck speaks: $it") }
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("MorningCheck").get()
        println("MorningCheck: " + work.map { it.state })
    }
}

val STATUS_VIEWS = listOf(R.id.tvStrechYesterday, R.id.tvStrechToday, R.id.tvStepYesterday,
    R.id.tvStepToday, R.id.tvBriskYesterday, R.id.tvBriskToday)

/** The host's part: WorkManager's startup provider, a Japanese TTS engine that finished its init. */
fun launchMainActivity(): Pair<MainActivity, ShadowTextToSpeech> {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "net.zenbezo.letsdoit.androidx-startup")
    ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return activity to initLastTts()
}

/** The TTS engine created last finishes its init, as a device's engine would. */
fun initLastTts(): ShadowTextToSpeech =
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }

/** Runs the main looper until [done], for what other threads (sync, worker) post to it. */
fun waitUntil(done: () -> Boolean) {
    repeat(200) {
        if (done()) return
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
