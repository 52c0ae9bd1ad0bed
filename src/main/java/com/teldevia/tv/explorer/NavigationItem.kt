package com.teldevia.tv.explorer

/**
 * One level of FileExplorerViewModel's navigation stack.
 */
data class NavigationItem(
    val id: String,
    val name: String
)
