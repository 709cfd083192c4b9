/*
 * Adapts a per-item span function to the index-based form that lazy grids use. For example, index
 * 2 calls span with the same scope and items[2].
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a list index to the grid span of the item at that index. */
class TemplateLibraryItemSpanAt<T>(
    private val span: Function2<LazyGridItemSpanScope, T, GridItemSpan>,
    private val items: List<T>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    public override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, items[index])
}
