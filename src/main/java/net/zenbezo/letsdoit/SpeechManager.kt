/*
 * Wraps a TextToSpeech engine set to Japanese, buffering texts requested before initialization and
 * speaking them in order once onInit succeeds. speak and onInit are synchronized, so no request
 * can fall between the ready check and the flush.
 */
package net.zenbezo.letsdoit

import android.content.Context
import android.speech.tts.TextToSpeech

import java.util.Locale

class SpeechManager(context: Context) : TextToSpeech.OnInitListener {

    // Texts requested before the engine finished initializing
    private val pendingTexts = mutableListOf<String>()
    private var tts: TextToSpeech = TextToSpeech(context, this)
    private var isReady = false

    @Synchronized
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = tts.setLanguage(Locale.JAPANESE)
            // If init fails or Japanese is unavailable, isReady stays false and every later text
            // is only buffered, never spoken.
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                isReady = true
                for (text in pendingTexts) {
                    tts.speak(text, TextToSpeech.QUEUE_ADD, null, "LetsDoItID")
                }
                pendingTexts.clear()
            }
        }
    }

    @Synchronized
    fun speak(text: String) {
        if (isReady) {
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "LetsDoItID")
        } else {
            pendingTexts.add(text)
        }
    }

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }
}
