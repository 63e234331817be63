/*
 * Runs as the daily background work enqueued by MainActivity and speaks a morning greeting with
 * verdicts on yesterday's and today's exercise records. doWork creates its own SpeechManager,
 * queues two messages, blocks its thread while the engine starts and speaks, then shuts the engine
 * down and reports success.
 */
package net.zenbezo.letsdoit

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MorningCheckWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val speechManager = SpeechManager(applicationContext)

        // 昨日の日付を取得
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, -1)
        val dateKey = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)

        val stats = SharedRecordManager.getAllStats()
        val yesterdayStats = stats.optJSONObject(dateKey)
        
        // ① 挨拶と昨日のまとめ
        if (yesterdayStats != null && yesterdayStats.length() > 0) {
            speechManager.speak("おはようございます。昨日はバッチリ運動していましたね！")
        } else {
            speechManager.speak("おはようございます。昨日は運動の記録がありませんでした。")
        }

        // 今日の日付を取得
        val todayKey = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val todayStats = stats.optJSONObject(todayKey)

        // ② 今日の励まし
        if (todayStats != null && todayStats.length() > 0) {
            speechManager.speak("今日もしっかり運動を継続していきましょう！")
        } else {
            speechManager.speak("今日は少しだけ体を動かしてみませんか？")
        }

        // speak only queues text until TextToSpeech finishes initializing, so this wait covers
        // startup and playback; anything still playing after 10 seconds is stopped by shutdown.
        Thread.sleep(10000)
        
        speechManager.shutdown()
        return Result.success()
    }
}
