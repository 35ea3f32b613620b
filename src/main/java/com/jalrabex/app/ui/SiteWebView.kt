package com.jalrabex.app.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** Сайт во встроенном WebView; сообщает о самом WebView и о том, есть ли куда вернуться. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SiteWebView(
    url: String,
    modifier: Modifier = Modifier,
    onWebViewCreated: (WebView) -> Unit,
    onCanGoBackChanged: (Boolean) -> Unit,
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                        onCanGoBackChanged(view.canGoBack())
                    }
                }
                loadUrl(url)
                onWebViewCreated(this)
            }
        },
    )
}
