package tv.lumen.browse

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.Destination
import tv.lumen.browse.data.LumenAnalytics
import tv.lumen.browse.data.UserLibrary

class MainActivity : FragmentActivity() {

    /**
     * Сплеш со спиннером по центру, лежащий ПОВЕРХ всего UI.
     * После dismissSplash() — removeView и обнуление ссылок.
     */
    private var layoutSplash: View? = null
    private var ivSplashLoading: ImageView? = null

    /**
     * ObjectAnimator бесконечно вертит спиннер и **не останавливается** сам.
     * Храним ссылку, чтобы гарантированно вызвать cancel() и clearAnimation()
     * как только сплеш уезжает.
     */
    private var splashAnimator: ObjectAnimator? = null

    /** Guard, чтобы не дёргать dismissSplash() дважды. */
    private var splashDismissing = false

    /** Момент остановки спиннера — от него отсчитывается задержка снятия сплеша. */
    private var splashFrozenAtMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent survives recreation, so a dev action also runs again whenever the activity is
        // recreated.
        handleDevIntent(intent)

        // Edge-to-edge is only turned on from API 29; a failure there is ignored.
        if (Build.VERSION.SDK_INT >= 29) {
            runCatching { enableEdgeToEdge() }
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Прятать системные панели; по свайпу они появляются временно.
        val winCtrl = WindowInsetsControllerCompat(window, window.decorView)
        winCtrl.hide(WindowInsetsCompat.Type.systemBars())
        winCtrl.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        val legacyRoot = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.parseColor("#121318"))
        }

        // Сплеш: разметка layout_splash со спиннером по центру. Поверх всех прочих views,
        // включая корень Compose.
        val splash = layoutInflater.inflate(
            R.layout.layout_splash,
            legacyRoot,
            /* attachToRoot = */ false,
        ).apply {
            // 32 dp converted to pixels.
            elevation = 32f * resources.displayMetrics.density // поверх всего прочего
        }
        legacyRoot.addView(splash)
        layoutSplash = splash
        val spinView = splash.findViewById<ImageView>(R.id.iv_splash_loading).also {
            ivSplashLoading = it
        }

        // Вращение спинера — ObjectAnimator по ROTATION. 1 секунда за полный оборот.
        setContentView(legacyRoot)
        spinView?.apply {
            // Аппаратный слой на время анимации; выключаем обратно, когда спиннер гасится.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Бесконечное вращение на 360° за секунду.
            val anim = ObjectAnimator.ofFloat(this, View.ROTATION, 360f, 0f).apply {
                duration = 1000L
                repeatCount = ObjectAnimator.INFINITE
                interpolator = LinearInterpolator()
            }
            anim.start()
            splashAnimator = anim
        }

        lifecycleScope.launch {
            val started = SystemClock.elapsedRealtime()
            CatalogRepository.prepareLaunchCheck()
            // Чтение дискового кэша и обновление новинок — на Dispatchers.IO.
            // Свежие данные ждём не дольше 1.2 с; при таймауте/ошибке Home всё
            // равно появится с тем, что загрузилось с диска.
            withContext(Dispatchers.IO) {
                CatalogRepository.hydrateFromDisk(applicationContext)
                // The refresh gets at most 1.2 s; on timeout or error the block yields null and
                // startup goes on with whatever hydrateFromDisk loaded.
                withTimeoutOrNull(1200L) {
                    runCatching { CatalogRepository.refreshNewReleasesOnSplash(applicationContext) }
                }
            }
            // Сплеш показывается минимум 800 мс.
            val elapsed = SystemClock.elapsedRealtime() - started
            // Keeps the splash up at least 800 ms from launch. If the disk read and refresh took
            // 300 ms, this waits another 500 ms; if they took 1.2 s or more, there is no wait.
            if (elapsed < 800L) {
                delay(800L - elapsed)
            }
            // Гасим анимацию спиннера перед стартом LumenApp.
            splashAnimator?.cancel()
            splashAnimator = null
            ivSplashLoading?.clearAnimation()
            ivSplashLoading?.setLayerType(View.LAYER_TYPE_NONE, null)
            splashFrozenAtMs = SystemClock.elapsedRealtime()

            // Если Home в кэше пуст — прогреваем каталог в фоне в app-scope.
            val homeReady = CatalogRepository.cachedPage(Destination.Home)
            if (homeReady == null || homeReady.rows.isEmpty()) {
                // Warm-up runs in the application scope so it is not cancelled if this activity is
                // destroyed; progress callbacks are ignored.
                LumenApplication.from(applicationContext).appScope.launch {
                    runCatching {
                        CatalogRepository.warmUp(applicationContext) { _, _ -> }
                    }
                }
            }
            LumenAnalytics.logScreen("home")
            val composeHost = ComposeView(this@MainActivity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
            // composeHost должен быть ниже splash по z в legacyRoot, чтобы не перекрывать
            // его при старте. Вставляем перед layoutSplash в иерархии.
            legacyRoot.addView(composeHost, 0)
            composeHost.setContent {
                LumenApp(
                    onSplashDismiss = { dismissSplash() },
                )
            }
        }
    }

    private fun dismissSplash() {
        // After detach the reference is null, so later calls return here.
        val sp = layoutSplash ?: return
        // onSplashDismiss may fire more than once, so only the first call gets through.
        if (splashDismissing) return
        if (sp.visibility != View.VISIBLE) return
        splashDismissing = true

        splashAnimator?.cancel()
        splashAnimator = null
        ivSplashLoading?.clearAnimation()
        ivSplashLoading?.setLayerType(View.LAYER_TYPE_NONE, null)

        // Сплеш снимается не раньше чем через 200 мс после остановки спиннера.
        val frozenFor = if (splashFrozenAtMs > 0L)
            SystemClock.elapsedRealtime() - splashFrozenAtMs else 0L
        // If the spinner froze 50 ms ago, detaching waits 150 ms more; past 200 ms it happens at
        // once. With no freeze time recorded, the full 200 ms is waited.
        val remaining = (200L - frozenFor).coerceAtLeast(0L)
        val detach = {
            sp.visibility = View.GONE
            (sp.parent as? ViewGroup)?.removeView(sp)
            layoutSplash = null
            ivSplashLoading = null
        }
        if (remaining == 0L) detach()
        else sp.postDelayed({ detach() }, remaining)
    }

    override fun onDestroy() {
        splashAnimator?.cancel()
        splashAnimator = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intent)
        handleDevIntent(intent)
    }

    /** Отладочные действия, переданные через intent-extra. */
    private fun handleDevIntent(intent: Intent?) {
        when (intent?.getStringExtra(EXTRA_DEV_ACTION)) {
            ACTION_CLEAR_MY_BOARD -> {
                UserLibrary.clearMyBoardData()
                CatalogRepository.refreshLibraryPages()
            }
            ACTION_CLEAR_CONTINUE -> {
                UserLibrary.clearContinueWatching()
                CatalogRepository.refreshLibraryPages()
            }
        }
    }

    companion object {
        const val EXTRA_DEV_ACTION = "lumen_dev_action"
        const val ACTION_CLEAR_MY_BOARD = "clear_my_board"
        const val ACTION_CLEAR_CONTINUE = "clear_continue"
    }
}
