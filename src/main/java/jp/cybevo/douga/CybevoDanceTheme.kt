/*
 * Wraps the given content in Material 3 using the stock dark color scheme, with default typography
 * and shapes.
 */
package jp.cybevo.douga

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's Material 3 theme. It is always dark, so the video stands out.
 */
@Composable
fun CybevoDanceTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
