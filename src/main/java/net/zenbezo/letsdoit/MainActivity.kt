/*
 * Shows whether the strech, step and brisk exercises were recorded today and yesterday, and speaks
 * a Japanese summary. onCreate binds the views, creates the SpeechManager, draws the display and
 * enqueues a daily morning check. onResume redraws from local stats, then syncs; success redraws
 * again before speaking, and failure speaks the old data. Display and speech both read
 * SharedRecordManager.getAllStats as a JSON object keyed by yyyy-MM-dd date strings.
 */
package net.zenbezo.letsdoit

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    private lateinit var tvDate: TextView
    private lateinit var tvStrechYesterday: TextView
    private lateinit var tvStrechToday: TextView
    private lateinit var tvStepYesterday: TextView
    private lateinit var tvStepToday: TextView
    private lateinit var tvBriskYesterday: TextView
    private lateinit var tvBriskToday: TextView
    private lateinit var btnStatusCheck: Button
    private lateinit var speechManager: SpeechManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.app_name)
        tvDate = findViewById(R.id.tvDate)
        tvStrechYesterday = findViewById(R.id.tvStrechYesterday)
        tvStrechToday = findViewById(R.id.tvStrechToday)
        tvStepYesterday = findViewById(R.id.tvStepYesterday)
        tvStepToday = findViewById(R.id.tvStepToday)
        tvBriskYesterday = findViewById(R.id.tvBriskYesterday)
        tvBriskToday = findViewById(R.id.tvBriskToday)
        btnStatusCheck = findViewById(R.id.btnStatusCheck)
        speechManager = SpeechManager(this)
        updateDisplay()
        scheduleMorningCheck()
        btnStatusCheck.setOnClickListener { announceAllStatus() }
    }

    private fun scheduleMorningCheck() {
        val workRequest = PeriodicWorkRequest.Builder(MorningCheckWorker::class.java, 24, TimeUnit.HOURS)
            .setInitialDelay(calculateInitialDelay(), TimeUnit.MILLISECONDS)
            .build()
        // KEEP leaves an already enqueued MorningCheck untouched, so later onCreate calls do not
        // reset its schedule or its initial delay.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("MorningCheck", ExistingPeriodicWorkPolicy.KEEP, workRequest)
    }

    /**
     * Returns the milliseconds from now until the next 08:00 local time. At 07:30 it returns
     * 1,800,000; at 09:00 today's 08:00 has passed, so it moves to tomorrow and returns 82,800,000
     * (23 hours). Milliseconds are not cleared, so the target sits within a second of 08:00.
     */
    private fun calculateInitialDelay(): Long {
        val calendar = Calendar.getInstance()
        val currentTime = calendar.timeInMillis
        calendar.set(Calendar.HOUR_OF_DAY, 8)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        // Using <= means a call at exactly 08:00 also rolls to tomorrow, so the delay is never
        // zero or negative.
        if (calendar.timeInMillis <= currentTime) {
            calendar.add(Calendar.DATE, 1)
        }
        return calendar.timeInMillis - currentTime
    }

    override fun onResume() {
        super.onResume()
        updateDisplay()
        // The cached data is drawn first so the screen is filled while the sync runs; speech waits
        // for the sync result, success or failure.
        SyncManager.syncAndRefresh(this, object : SyncManager.SyncCallback {
            override fun onSyncSuccess() {
                updateDisplay()
                announceAllStatus()
            }
            override fun onSyncFailure(error: String) {
                announceAllStatus()
            }
        })
    }

    /**
     * Speaks yesterday's verdict, then today's 3 seconds later. A day counts as exercised if its
     * JSON object has any key at all, unlike setStatus, which checks each value. Both records are
     * read now, so the delayed message reflects the stats at call time.
     */
    private fun announceAllStatus() {
        val stats = SharedRecordManager.getAllStats()
        // Keys use the same yyyy-MM-dd pattern as updateDisplay and MorningCheckWorker, so all
        // three look up the same entries.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, -1)
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)
        val todayRecord = stats.optJSONObject(today)
        val yesterdayRecord = stats.optJSONObject(yesterday)
        if (yesterdayRecord != null && yesterdayRecord.length() > 0) {
            speechManager.speak("昨日はバッチリ運動していましたね！")
        } else {
            speechManager.speak("昨日は運動の記録がありませんでした。")
        }
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            if (todayRecord != null && todayRecord.length() > 0) {
                speechManager.speak("今日はすでに運動していますね。その調子で頑張りましょう！")
            } else {
                speechManager.speak("今日はまだ運動の記録がありません。少しだけ体を動かしてみませんか？")
            }
        }, 3000)
    }

    /**
     * A missing day makes the safe call yield null, and a missing key makes optString yield an
     * empty string; setStatus shows both as not done.
     */
    private fun updateDisplay() {
        val format = SimpleDateFormat("yyyy年M月d日 (E)", Locale.JAPANESE)
        tvDate.text = format.format(Date())
        val stats = SharedRecordManager.getAllStats()
        val today = stats.optJSONObject(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, -1)
        val yesterday = stats.optJSONObject(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time))
        setStatus(tvStrechYesterday, yesterday?.optString("strech"), "昨日")
        setStatus(tvStrechToday, today?.optString("strech"), "今日")
        setStatus(tvStepYesterday, yesterday?.optString("step"), "昨日")
        setStatus(tvStepToday, today?.optString("step"), "今日")
        setStatus(tvBriskYesterday, yesterday?.optString("brisk"), "昨日")
        setStatus(tvBriskToday, today?.optString("brisk"), "今日")
    }

    /**
     * A value counts as done only if it is non-null, non-empty and not the literal 未実施; any other
     * text turns the label green.
     */
    private fun setStatus(view: TextView, value: String?, prefix: String) {
        if (value != null && value != "未実施" && value.isNotEmpty()) {
            view.text = "$prefix: 実施済み"
            view.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))
        } else {
            view.text = "$prefix: 未実施"
            view.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
        }
    }

    override fun onDestroy() {
        speechManager.shutdown()
        super.onDestroy()
    }
}
