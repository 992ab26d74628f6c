/*
 * Provides a private lazy-list item that pairs a caller-built shelf with a label.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays out a labelled shelf followed by a fixed-height spacer inside a column.
@Composable
private fun LazyItemScope.ArtistShelfItem(label: String, content: LazyListScope.() -> Unit) {
    // Column stacks its children in call order, so the label sits above the shelf.
    Column {
        Label(label)
        // The caller's builder is passed on unchanged.
        Shelf(content = content)
        // The trailing gap separates this item from the next one in the list.
        Spacer(Modifier.height(22.dp))
    }
}
